/*
 * Runs playlist work on a background worker thread, taking one queued intent at a time: LOAD reads
 * a playlist file, EXPAND fills the current playlist from string-array resources, and SAVE writes
 * the current playlist to a file. Each step writes its progress to a shared-preferences status, so
 * other components can call the static status queries without holding a reference to the service.
 * Results go out as local broadcasts under the action prefix. The static current playlist links
 * the steps: EXPAND and SAVE both work on whatever LOAD or setCurrentPlaylist last stored. CANCEL
 * is handled in onStartCommand on the main thread, which sets flags that the worker thread checks.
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

public class Radio83050_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it is shared by every instance and outlives a destroyed service while the process
	 * lives.
	 */
	private static Playlist currentPlaylist = null;	
	
	/**
	 * Mirrors the persisted status written by setStatus. Error and not-loaded broadcasts report
	 * the name of this field.
	 */
	volatile private PlaylistStatus status;
	
	/**
	 * The only assignment here sets this to true, so once a CANCEL arrives it stays set for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
	 * these objects while the worker thread may be using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	
	
	public Radio83050_PlaylistManager() {
		super("Radio83050_PlaylistManager");
		
		this.status = PlaylistStatus.UNKNOWN;		
	}

	
	/**
	 * Prefix for every action and broadcast name. For example, the load action is this prefix
	 * followed by "action.LOAD".
	 */
	static public String getActionPrefix() {
		return "com.seltetra.radios.de.elsalvador.Radio83050.PlaylistManager.";
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand both queries
	 * return true.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);

		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);

		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return Radio83050_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio83050_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted value rather than the instance field. It returns UNKNOWN until setStatus
	 * has written a status at least once. The preferences file name must match the one in
	 * setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		String statusName = null;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio83050.PlaylistManager", MODE_PRIVATE);

		if (prefs != null  &&  prefs.contains("STATUS"))
		{
			statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;			
	}

	
	/**
	 * Stores a max age of 0, which loadPlaylist treats as no age limit. A load intent without this
	 * extra falls back to 86400000 ms, which is 24 hours.
	 */
	static Intent createLoadIntent(Context context, final String fileName) {

		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio83050_PlaylistManager.class);							
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	

	/**
	 * Load the specified playlist - if it is not older than the specified maximum age
	 */
	private Playlist loadPlaylist(final String fileName, long maxAgeMsecs) {
	    // Replaces any earlier loader, so a later cancel reaches the load that is running now.
	    playlistLoader = new Playlist.PlaylistLoader();

	    Playlist playlist = null;
	    
		if (playlistLoader != null) try {	    	

	        // The time is taken before loading, so the load time itself does not count toward the
	        // age.
	        long now = System.currentTimeMillis();

			playlistLoader.load(this, fileName);

			// If cancelled or failed - discard any loaded playlist
			if (playlistLoader.isCancelled()  ||  playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

	        // For example, if the timestamp is 1000 ms before now and the max age is 86400000, the
	        // playlist is fresh. A timestamp later than now gives a negative age and is treated as
	        // stale. A max age of 0 or less skips the check.
	        long age = now - playlistLoader.timestamp;
	        
			// If too old - don't load the playlist
	        if (maxAgeMsecs > 0 && (age < 0l || age > maxAgeMsecs))
	        {
				setStatus(PlaylistStatus.STALE);
	        
				return null;
			}
	    	
	    	playlist = playlistLoader.createPlaylist(this);
	    	
			setStatus(PlaylistStatus.FRESH);
	    }
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
	    catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		// A null return leaves the status explaining why: STALE, NOT_FOUND or ERROR_LOADING.
		return playlist;
	}
	
	
	public void onCreate() {

		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
		
	
	/**
	 * Runs on the worker thread and handles only one intent at a time. Any action not listed falls
	 * through and does nothing.
	 */
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		
		final String action = intent.getAction();

		
		if (("" + getActionPrefix() + "action.LOAD").equals(action)) {
			
			// Set first, so isLoading reports true during the whole load.
			setStatus(PlaylistStatus.LOADING);

			String fileName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
			long maxAgeMillisecs = intent.getLongExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			if (fileName == null || "".equals(fileName)) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);

				// A null file name is left out of the error broadcast, but an empty one is
				// included.
				broadcastError(fileName, null);				
				return;
			}
			
			Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
			
			// If cancelled - discard any loaded playlist
			if (this.cancelled 
				|| (this.playlistLoader != null  &&  this.playlistLoader.isCancelled())
				|| (this.playlistExpander != null  &&  this.playlistExpander.isCancelled())) {

				// A cancel from any of the three sources overrides the result, and any loaded
				// playlist is thrown away.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
			else {
				if (playlist != null) {
					
					if (playlist != null) {
					    // The audio service is notified before the current playlist is replaced
					    // and before the broadcast goes out.
					    AudioService.onPlaylistLoaded(playlist);
					    Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    
					    // Indicate that the playlist has been loaded
					    this.currentPlaylist = playlist;
	
						broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
					    broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					    
					    this.broadcastManager.sendBroadcast(broadcastIntent);					    
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers can read the status, such as STALE or NOT_FOUND, to tell why
					// nothing was loaded.
					broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", this.status.name());
					broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);

					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			
		} 
		else if (("" + getActionPrefix() + "action.EXPAND").equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			final Playlist playlist = this.currentPlaylist;
					
			if (playlist != null) {
				
				final String playlistId = playlist.id;
				// Each resource id defaults to 0 when its extra is absent.
				final int titleResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int audioResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0);
				final int trackTypeResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String playlistFileName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
				// Saving needs a non-empty file name and the flag set to true. A null file name
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean savePlaylistAfterExpanding = "".equals(playlistFileName) == false  &&  intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);


				Playlist expandedPlaylist = null;
								
				// A cancel that arrived before this point stops the work before any resources are
				// read.
				if (this.cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
				
					if (playlist != null) {
						
						Resources resources = this.getResources();
						
						if (resources != null) {
							// The expander copies the id, name and owner class from the current
							// playlist.
							this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							this.playlistExpander.ownerClassName = playlist.ownerClassName;
							
							if (this.playlistExpander != null) {
								// Load the specified string arrays
								final String[] titles = resources.getStringArray(titleResId);

								final String[] descriptions = resources.getStringArray(descResId);

								final String[] audioFiles = resources.getStringArray(audioResId);

								final String[] trackTypes = resources.getStringArray(trackTypeResId);								
								
								// Copy the locations from the playlist

								expandedPlaylist = this.playlistExpander.expand(audioFiles, titles, descriptions, trackTypes).build();
							}							
						}
					}
				}
				
				// If cancelled - discard any loaded playlist
				if (this.playlistExpander != null  &&  this.playlistExpander.isCancelled()) {
					
					// A cancel during expand() throws the result away, even if it was built.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (expandedPlaylist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
						    Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    
						    // Indicate that the playlist has been expanded
						    this.currentPlaylist = expandedPlaylist;
	
						    broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						    
						    this.broadcastManager.sendBroadcast(broadcastIntent);					    
						}
					
						// If instructed - save the expanded playlist
						if (savePlaylistAfterExpanding) {
							// This runs after the expanded broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, playlistFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				// With no current playlist, the error carries neither a file name nor a playlist
				// id.
				broadcastError(null, null);							
			}
			
		}
		else if (("" + getActionPrefix() + "action.SAVE").equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);

			String fileName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
						
			// Saves the shared current playlist. If none has been loaded or set, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(this.currentPlaylist, fileName);
		}
		else if (("" + getActionPrefix() + "action.CANCEL").equals(action)) {
		
			// Nothing to do - this is handled by onStartCommand
		}
	}
	
	
	public void onDestroy() {

		// While the status is SAVING, the loader's state is left alone so the write is not marked
		// cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			
			// Cancel loading if needed - unless saving is in progress
			if (this.playlistLoader != null  &&  (this.playlistLoader.isLoading()  ||  this.playlistLoader.isSaving())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		// Cancel expanding if needed
		if (this.playlistExpander != null  &&  (this.playlistExpander.isPending()  ||  this.playlistExpander.isRunning())) {
			// An expander that is pending or running is cancelled, so its result is thrown away by
			// the checks in onHandleIntent.
			this.playlistExpander.cancel();
		}

		
		// Call parent method
		super.onDestroy();
	}


	/**
	 * Rejects a null playlist or an empty file name. Otherwise it wraps the playlist in a loader
	 * that does the writing. On success it reports SAVED and a PLAYLIST_SAVED broadcast; an
	 * IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		if (playlist == null  ||  fileName == null  ||  "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(fileName, null);
			return;									
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Stored in the field so that CANCEL and onDestroy can reach the save that is running.
		this.playlistLoader= new Playlist.PlaylistLoader(playlist);
		if (this.playlistLoader == null) {
			return;
		}

		try {
			this.playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
			
			this.broadcastManager.sendBroadcast(broadcastIntent);
			return;	    	
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(fileName, null);
	}
	

	/**
	 * commit() writes synchronously on the worker thread, so readStatus in other components sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio83050.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * Reports the current status field, so callers must call setStatus before this. Null arguments
	 * are left out of the broadcast.
	 */
	private void broadcastError(String fileName, String playlistId) {
		
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", this.status.name());

		if (fileName != null)
			broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);

		if (playlistId != null)
			broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	


	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect even while the
	 * worker is busy. The CANCEL intent is still passed to super and queued, where onHandleIntent
	 * ignores it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		
		final String action = intent.getAction();

		if (("" + getActionPrefix() + "action.CANCEL").equals(action)) {
			this.cancelled = true;
			
			// Cancel loading if needed
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			// Cancel expanding if needed
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			
			// Asks the service to stop, which leads to onDestroy once the queue is done and
			// cancels any expander still pending.
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
