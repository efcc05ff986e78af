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
import com.seltetra.radios.de.elsalvador.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads, expands and saves playlists and reports the results
 * through local broadcasts. Its last status is kept in the shared preferences.
 */
public class Radio89272_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * The volatile fields are written by onStartCommand on the main thread and read by
	 * onHandleIntent on the worker thread, and the other way round.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * The current playlist, shared with other classes.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio89272_PlaylistManager() {
		super("Radio89272_PlaylistManager");
	}

	/**
	 * Returns the prefix of this service's action names.
	 */
	public static String getActionPrefix() {
		// Actions and broadcasts use this prefix; the extras use
		// "com.seltetra.radios.de.elsalvador.PlaylistManager.extra." instead.
		return "com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.";
	}
	
	/**
	 * Gets the current playlist, if there is one, or null.
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the current playlist.
	 */
	/* package */ static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Creates an Intent for this service that loads the given playlist
	 * file without an age limit.
	 * @param context
	 * @param playlistFilename
	 * @return 
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent retval = new Intent("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.action.LOAD", 
									null, context, Radio89272_PlaylistManager.class);
		
		retval.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", playlistFilename);
		
		// Zero turns the age check off, because loadPlaylist only checks when maxAge is positive.
		// Without this extra the default is one day.
		retval.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		
		return retval;
	}

	/**
	 * Loads a playlist from the given file. Returns null if the file is
	 * missing, older than maxAge (when maxAge is positive), cancelled or
	 * unreadable.
	 * @param filename
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Age is measured from the start of the load. Example: timestamp 1,000 and start
		// 86,402,000 give an age of 86,401,000, which is over one day, so the file is STALE.
		long timeAtStartOfLoad = System.currentTimeMillis();
		Playlist retval = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				loader.load(this, filename);
				// When the loader fails without throwing, the status becomes ERROR_LOADING. A
				// cancel leaves it at whatever the caller set, which is LOADING for action.LOAD.
				if (loader.isCancelled() || loader.hasFailed()) {
					retval = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = (timeAtStartOfLoad - loader.timestamp);
					// A negative age, from a file timestamp later than the start, also counts as
					// stale when a limit is set.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						retval = null;
					} else {
						retval =  loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				retval = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				retval = null;
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retval;
	}
	

	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", 
							filename);
					broadcastManager.sendBroadcast(i);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				} 
			}
		}
	}

	/**
	 * Returns the last status stored in the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager", Context.MODE_PRIVATE);
		// setStatus stores status.name(), so the stored string maps back through valueOf.
		if (prefs != null && prefs.contains("STATUS")) {
			retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns. The
	 * field is what the broadcasts report.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers must call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", 
				status.name());
		if (filename != null) {
			i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", 
					filename);
		}
		if (playlistId != null) {
			i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * onDestroy runs when the queue drains or after stopSelf from CANCEL. A save is not
	 * interrupted, but the expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// A running load is cancelled unless a save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Process the following actions:
	 * 	action.LOAD (calls loadPlaylist)
	 *  action.EXPAND (expands the current playlist, optionally saving it)
	 *  action.SAVE (calls savePlaylist)
	 *  action.CANCEL (handled in onStartCommand)
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction(); 
			if ("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(
						"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra(
						"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); // 86400000 = 1 day
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins even when a playlist came back. loadPlaylist may already
					// have set FRESH, but currentPlaylist is not replaced and AudioService is not
					// told.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							AudioService.onPlaylistLoaded(playlist);
							Intent i = new Intent();
							i.setAction("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
									filename);
							i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							currentPlaylist = playlist;
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent i = new Intent();
						i.setAction("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS",
								status.name());
						i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
								filename);
						broadcastManager.sendBroadcast(i);
					} 
				} else {
					// A missing or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} 

			} else if ("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				String playlistId = null;
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					playlistId = playlist.id;
					// All four array ids must be supplied. getStringArray throws
					// Resources.NotFoundException for the default 0.
					final int filesResId = intent.getIntExtra(
							"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveToFilename = intent.getStringExtra(
							"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
					boolean saveAfterwards = false;
					// If the filename is missing and saving is requested, savePlaylist reports
					// ERROR_SAVING.
					if (!"".equals(saveToFilename)) {
						saveAfterwards = intent.getBooleanExtra(
								"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
					
						Resources resources = getResources();
						if (resources != null) {
						
							// The expander is stored in the field before building, so CANCEL or
							// onDestroy can stop it mid-expansion.
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.ownerClassName = playlist.ownerClassName;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						} 
					}
					
					// A cancelled expansion never replaces currentPlaylist, even if build()
					// returned a result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist. currentPlaylist becomes
							// the expanded one just below.
							AudioService.onPlaylistExpanded(expanded);

							if (expanded != null) {
								Intent i = new Intent();
								i.setAction("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID",
										expanded.id);
								currentPlaylist = expanded;
								broadcastManager.sendBroadcast(i);
							}
							// The save runs after the EXPANDED broadcast, so the final status is
							// SAVED or ERROR_SAVING.
							if (saveAfterwards) {
								savePlaylist(expanded, saveToFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING for a null playlist or empty
				// name.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(
						"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME"));
			
			} else if ("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.action.CANCEL".equals(action)) {
				// processed elsewhere
			}
		}
	}
	
	/**
	 * Handles action.CANCEL as soon as it arrives, before queued intents
	 * are processed.
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.Radio89272.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag stays set for this instance, so any LOAD or EXPAND still handled
				// afterwards reports as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy repeats these cancellations.
				stopSelf();
			}
		}
		// super still queues the intent, and onHandleIntent does nothing with CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
