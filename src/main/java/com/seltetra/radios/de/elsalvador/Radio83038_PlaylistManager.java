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
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Results go out as local broadcasts, and every status change is also written to shared
 * preferences so other components can read it with readStatus().
 */
public class Radio83038_PlaylistManager extends IntentService {

	/**
	 * An extra passed to the IntentService via an intent, and sent with the broadcasts:
	 * the filename of the playlist to be loaded or saved.
	 */
	public static final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
	/**
	 * An extra passed to the IntentService via an intent:
	 * whether to save a playlist after expanding it.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * An extra sent with the broadcasts:
	 * the ID of the playlist which was loaded or expanded.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * An extra sent with the broadcasts:
	 * the STATUS as String of the playlist loading/expanding/saving
	 * which has failed (has had problems), or was canceled.
	 */
	public static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
	/**
	 * An extra passed to the IntentService via an intent:
	 * the maximum age of a cached playlist, in milliseconds.
	 * If the age of the saved playlist is greater than this
	 * then loading of a playlist will fail with the status STALE.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * An extra passed to the IntentService via an intent:
	 * the ID number of the string-array resource containing
	 * the 'file' entries to be added to the playlist.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * An extra passed to the IntentService via an intent:
	 * the ID number of the string-array resource containing
	 * the track (media) titles to be added to the playlist.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * An extra passed to the IntentService via an intent:
	 * the ID number of the string-array resource containing
	 * the track (media) descriptions to be added to the playlist.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * An extra passed to the IntentService via an intent:
	 * the ID number of the string-array resource containing
	 * the track (media) types to be added to the playlist.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * An action (intent filter) passed to the IntentService via an intent:
	 * indicates to load a playlist.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * An action (intent filter) passed to the IntentService via an intent:
	 * indicates to expand an un-expanded playlist.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/**
	 * An action (intent filter) passed to the IntentService via an intent:
	 * indicates to save a playlist.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/**
	 * An action (intent filter) passed to the IntentService via an intent:
	 * indicates to cancel the playlist-loading or -expanding task.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Indicates that the playlist was loaded successfully.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Indicates that the playlist was expanded successfully and the
	 * expanded playlist is not null.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Indicates that the playlist was saved successfully.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Indicates that the playlist was not loaded successfully and the
	 * loaded playlist is therefore null.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Indicates that an error occurred while loading, saving or expanding the playlist,
	 * or that the task was cancelled.
	 */
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Volatile because onDestroy() reads it on the main thread while onHandleIntent() writes it on
	 * the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//Set once a cancellation has been requested.
	private volatile boolean cancelled;
	/**
	 * Both fields are volatile because onStartCommand() cancels them on the main thread while the
	 * worker thread uses them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * A static reference to the currently loaded/expanded playlist,
	 * which is owned by this service.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Radio83038_PlaylistManager() {
		super("Radio83038_PlaylistManager");

	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

	}//onCreate
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {

		//---Halt any load or expansion task
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
				&& (this.loader.isRunning() || this.loader.isPending())) {
			// A loader that is saving is not cancelled, so a save already under way can finish.
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
		
	}//onDestroy

	/**
	 * Returns UNKNOWN if no status has ever been stored. valueOf() throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				"com.seltetra.radios.de.elsalvador.Radio83038.PlaylistManager", Context.MODE_PRIVATE);
		if((prefs != null) && prefs.contains("STATUS")) {
			rv = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		
		return rv;
		
	}//readStatus

	/**
	 * Builds an Intent that notifies this service to load a playlist.
	 * @param context A Context; probably a GUI object.
	 * @param filename The filename of the playlist to be loaded.
	 * @return A new intent which can be passed to startService().
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent loadItent = new Intent(ACTION_LOAD, null, context,
				Radio83038_PlaylistManager.class);
		loadItent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist(), so the one-day default
		// in onHandleIntent() never applies to intents built here.
		loadItent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadItent;
			
	}//createLoadIntent

	/**
	 * Called from static initializers, so it must not depend on instance state.
	 */
	public static String getActionPrefix() {

		return "com.seltetra.radios.de.elsalvador.Radio83038.PlaylistManager.";

	}//getActionPrefix

	static Playlist getCurrentPlaylist() {

		return Radio83038_PlaylistManager.currentPlaylist;

	}//getCurrentPlaylist

	static boolean isExpanding(ContextWrapper context) {
	
		// These checks read the persisted status, so they also work from components that hold no
		// reference to this service.
		return (Radio83038_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
		
	}//isExpanding

	static boolean isLoading(ContextWrapper context) {
		
		PlaylistStatus status = Radio83038_PlaylistManager.readStatus(context);
		
		// EXPANDING counts as loading here and as saving in isSaving(), because an expansion can
		// end in a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

	}//isLoading

	static boolean isSaving(ContextWrapper context) {
		
		PlaylistStatus status = Radio83038_PlaylistManager.readStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

	}//isSaving

	static void setCurrentPlaylist(Playlist playlist) {

		Radio83038_PlaylistManager.currentPlaylist = playlist;

	}//setCurrentPlaylist

	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent is ignored.
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				
				// Set before the filename check so that the error broadcast reports ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is used only when the extra is absent: 86400000 ms = 24 h.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				
				//---A filename is required!
				if ((filename == null) || "".equals(filename)) {
					
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, (String)null);

				} else {
	
					//---Load the playlist, checking for cancellation
					Playlist pl = this.loadPlaylist(filename, maxAge);
					// Checked after loading because a cancel arrives through onStartCommand()
					// while loadPlaylist() is still running.
					if (this.cancelled || 
							((this.loader != null) && this.loader.isCancelled()) || //---if the loader was cancelled
							((this.expander != null) && this.expander.isCancelled())) {
						
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, (String)null);
						
					} else {
					
						// A null playlist carries whatever status loadPlaylist() left: STALE,
						// NOT_FOUND or ERROR_LOADING.
						if (pl != null) {
							
							//---Broadcast the playlist-loaded
							//event and any UI-controlling Activity will
							//need to register a BroadcastReceiver
							if (pl != null) {
			
								AudioService.onPlaylistLoaded(pl);
								Intent i = new Intent();
									i.setAction(Radio83038_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
									i.addCategory(Intent.CATEGORY_DEFAULT);	
								//---Share the playlist through the static field
								Radio83038_PlaylistManager.setCurrentPlaylist(pl);
									i.putExtra(Radio83038_PlaylistManager.EXTRA_FILENAME, filename);
									i.putExtra(Radio83038_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);
				
								// Sent after currentPlaylist is set, so receivers that call
								// getCurrentPlaylist() see the new playlist.
								this.broadcastManager.sendBroadcast(i);
							}
						} else {

							//---Broadcast the playlist-not-loaded event
							Intent i = new Intent();
								i.setAction(Radio83038_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								i.putExtra(Radio83038_PlaylistManager.EXTRA_STATUS, this.status.name());
								i.putExtra(Radio83038_PlaylistManager.EXTRA_FILENAME, filename);

							this.broadcastManager.sendBroadcast(i);
						}
					}//else not cancelled
					
				}//else filename not null
				
			} else if (ACTION_EXPAND.equals(action)) {

				this.setStatus(PlaylistStatus.EXPANDING);

				//---Get the unexpanded (loaded), original playlist object,
				//   from the shared playlist object
				Playlist originalPlaylist = Radio83038_PlaylistManager.getCurrentPlaylist();
				// Expansion needs a playlist that was loaded earlier.
				if (originalPlaylist == null) {

					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError((String)null, (String)null);
					return;

				}
				// The id is kept because currentPlaylist is replaced by the expanded playlist
				// further down.
				String originalPlaylistId = originalPlaylist.id;
				
				// A missing extra gives 0, and getStringArray() throws Resources.NotFoundException
				// for an id that does not exist. All four extras must name string-array resources.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. savePlaylist() then rejects it and broadcasts
				// ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist pl = null;
				
				// The flag stays true once it is set, so every later LOAD or EXPAND handled by
				// this instance also ends as cancelled.
				if (this.cancelled) {
					
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError((String)null, originalPlaylist.id);
					return;
					
				} else {
					
					if (originalPlaylist != null) {

						Resources res = this.getResources();
						if (res != null) {

							// Stored in the field before expand() runs, so onStartCommand() can
							// cancel it in the middle of an expansion.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								//---Get the string resource arrays
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								
								expander.annotation = originalPlaylist.annotation;
								expander.creator = originalPlaylist.creator;
								expander.image = originalPlaylist.image;
								expander.ownerClassName = originalPlaylist.ownerClassName;
								
								pl = expander
	
										//---This is where the playlist is expanded
										.expand(files, titles, descriptions, trackTypes)
										.build();
										
							}
							
						}//resources are available

					}//playlist from which to expand is available
					
				}//else not cancelled
								
				// Checked after expand() because a cancel can arrive while it runs.
				if ((expander != null) && expander.isCancelled()) {
					
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError((String)null, originalPlaylistId);
					
				} else {
					
					if (pl != null) {
						
						this.setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(pl);
						
						//---Broadcast the playlist-expanded
						//event and any UI-controlling Activity will
						//need to register a BroadcastReceiver
						if (pl != null) {

							Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);	
							//---Share the playlist through the static field
							Radio83038_PlaylistManager.setCurrentPlaylist(pl);
								i.putExtra(Radio83038_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);
			
							this.broadcastManager.sendBroadcast(i);
						}
						
						// The save runs after the expanded broadcast, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							
							//---Save the expanded playlist
							this.savePlaylist(pl, filename);
							
						}//if saveAfterExpanding
						
					} else {

						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError((String)null, originalPlaylistId);
						
					}//else pl == null
					
				}//else not cancelled
				
			} else if (ACTION_SAVE.equals(action)) {
				
				this.setStatus(PlaylistStatus.SAVING);

				//---Get the current, expanded playlist
				Playlist pl = Radio83038_PlaylistManager.getCurrentPlaylist();
				// A null current playlist or an empty filename results in ERROR_SAVING.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				this.savePlaylist(pl, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				//---Cancellation is handled in onStartCommand()
			}

		}//intent != null

	}//onHandleIntent

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	 	// Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 	// instead of waiting behind the running task.
	 	if (intent != null) {
			
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				
				this.cancelled = true;
				
				//---Halt any ongoing loading or playlist-expanding task
				if(this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(this.expander != null) {
					this.expander.cancel();
				}
				
				this.stopSelf();
				
			}//if cancelling

		}//if intent != null

		// The super call queues the intent, CANCEL included, for onHandleIntent(), which does
		// nothing with CANCEL.
		return super.onStartCommand(intent, flags, startId);
		
	}//onStartCommand

	/**
	 * The status is read when this is called, so setStatus() must be called first. A null filename
	 * or id is left out of the broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent i = new Intent();
			i.setAction(Radio83038_PlaylistManager.BROADCAST_ERROR);
			i.addCategory(Intent.CATEGORY_DEFAULT);	
		i.putExtra(Radio83038_PlaylistManager.EXTRA_STATUS, this.status.name());
		if(filename != null)
			i.putExtra(Radio83038_PlaylistManager.EXTRA_FILENAME, filename);
		if(playlistId != null)
			i.putExtra(Radio83038_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

		this.broadcastManager.sendBroadcast(i);
		
	}//broadcastError

	/**
	 * Returns null on any failure. Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING (also when the
	 * loader failed), but leaves the status unchanged if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
	
		Playlist pl = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			
			try {
				
				// Taken before load() so the age is measured from the time of the request.
				final long nowInMilliseconds = System.currentTimeMillis();
				
				//---This is where the playlist is loaded
				loader.load(this, filename);
				
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed())
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					return pl;
				}
				
				final long ageInMilliseconds = nowInMilliseconds - loader.timestamp;

				// A max age of 0 or less skips the check. A timestamp in the future gives a
				// negative age and counts as stale. Example: maxAge 86400000 and a save 25 h ago
				// gives an age of 90000000, which is STALE.
				if ((maxAge > 0) && ((ageInMilliseconds < 0) || (ageInMilliseconds > maxAge))) {

					this.setStatus(PlaylistStatus.STALE);

				} else {

					pl = loader.createPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
						
				}//else not stale
				
			} catch (FileNotFoundException e) {

				// FileNotFoundException extends IOException, so this catch must stay before the
				// IOException one.
				this.setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();

				this.setStatus(PlaylistStatus.ERROR_LOADING);
				
			}//try-catch
		
		}//if loader != null
	
		return pl;
		
	}//loadPlaylist

	/**
	 * A null playlist, or a null or empty filename, skips the save and broadcasts ERROR_SAVING.
	 */
	private void savePlaylist(Playlist pl, String filename) {
	
		if ((pl != null) && (filename != null) && !"".equals(filename)) {

			//---Save the playlist to the given file
			this.setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field. onDestroy() does not cancel it while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			
			if (loader != null) {

				try {
					loader.save(this, filename);

					this.setStatus(PlaylistStatus.SAVED);
					
					//---Broadcast the playlist-saved
					//event and any UI-controlling Activity will
					//need to register a BroadcastReceiver
					Intent i = new Intent();
						i.setAction(Radio83038_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
						i.addCategory(Intent.CATEGORY_DEFAULT);	
						i.putExtra(Radio83038_PlaylistManager.EXTRA_FILENAME, filename);

					this.broadcastManager.sendBroadcast(i);

					// Returning here skips the ERROR_SAVING broadcast below.
					return;
		
				} catch (IOException e) {
					e.printStackTrace();
				}//try-catch
				
			}//if loader != null


		}//if not null
		
		//---Broadcast an ERROR_SAVING event
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, (String)null);

	}//savePlaylist

	/**
	 * Updates the field and the preferences together.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences(
				"com.seltetra.radios.de.elsalvador.Radio83038.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
	
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus() sees the new value as soon as this
				// returns.
				editor.commit();
			}
			
		}//if prefs
		
	}//setStatus

}//Radio83038_PlaylistManager
