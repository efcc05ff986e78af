/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. The last loaded or expanded playlist is
 * kept in a static field that EXPAND and SAVE read, so neither has anything to act on until a LOAD
 * succeeds or setCurrentPlaylist is called. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, and the static status helpers read the stored copy
 * without a running service. A CANCEL intent is acted on in onStartCommand on the main thread.
 * There it sets a flag and cancels the loader and expander, which the worker thread checks after
 * its current step.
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

public class Radio197029_PlaylistManager extends IntentService {
	/**
	 * A new loader is assigned for every load or save, and onStartCommand and onDestroy read it
	 * from the main thread, so it is volatile for cross-thread visibility.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * A new expander is created for each EXPAND request, and cancel() may be called on it from the
	 * main thread while expand runs.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a CANCEL intent sets this, and nothing clears it, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError and PLAYLIST_NOT_LOADED send this status's name, so setStatus must run before
	 * those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The field is static, so it outlives service instances between requests; LOAD and EXPAND
	 * replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Sets max age 0, which makes loadPlaylist skip its age check; the 86400000 ms default in
	 * onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197029.PlaylistManager.action.LOAD", null, 
				context, Radio197029_PlaylistManager.class);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null after setting STALE, NOT_FOUND or ERROR_LOADING; a cancelled load returns null
	 * and leaves the status at LOADING, and onHandleIntent then turns it into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// This is taken before load, so the time spent reading the file does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, diff is
				// 90000000 > maxAge, so STALE; a timestamp later than now gives diff < 0, also
				// STALE; maxAge 0 or less never marks anything stale.
				final long diff = now - loader.timestamp;
				if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				final Playlist loadedPlaylist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				return loadedPlaylist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	} 
	
	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = wrapper.getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio197029.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pref.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Every action and broadcast string in this class starts with this prefix; the extra keys do
	 * not.
	 */
	public static String getActionPrefix() {
		return "com.seltetra.radios.de.elsalvador.Radio197029.PlaylistManager.";
	}

	/**
	 * Sets the playlist that later EXPAND and SAVE requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio197029_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * On success, commits SAVED and broadcasts PLAYLIST_SAVED with the file name; a null playlist,
	 * a null or empty name, or an IOException ends in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					// broadcast PLAYLIST_SAVED intent
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio197029.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit() writes before it returns, so readStatus called afterwards from any component sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences pref = getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio197029.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * Carries the current status name, plus the file name and playlist id when they are not null;
	 * callers set the failure status first so the extra matches it.
	 */
	private void broadcastError(String fileName, String playlistId) {
		// broadcast ERROR intent
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio197029.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These helpers read the stored status, so any component can use them without a reference to
	 * the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = Radio197029_PlaylistManager.readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = Radio197029_PlaylistManager.readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Radio197029_PlaylistManager() {
        super("Radio197029_PlaylistManager");
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast the worker thread sends goes through this instance, so it must exist
		// before the first intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel loader just in case
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// cancel expander just in case
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.Radio197029.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String fileName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
            	// The default applies only when the extra is missing, since createLoadIntent
            	// always sets 0.
            	final long maxAge = intent.getLongExtra(
            			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            			86400000L);
            	if (fileName == null || "".equals(fileName)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            		return;
            	}
            	final Playlist playlist = loadPlaylist(fileName, maxAge);
            	// This is checked after loading, so a CANCEL that arrives during the load
            	// overrides any result; expander may still hold one from an earlier EXPAND in this
            	// instance.
            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(fileName, null);
            		return;
            	}
            	if (playlist != null) {
            		// broadcast playlist loaded intent
            		if (playlist != null) {
            			// The status stays FRESH from loadPlaylist, and currentPlaylist is set
            			// before sendBroadcast, so receivers already see the new playlist.
            			AudioService.onPlaylistLoaded(playlist);
            			final Intent broadcastIntent = new Intent();
            			broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio197029.PlaylistManager.broadcast.PLAYLIST_LOADED");
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			Radio197029_PlaylistManager.currentPlaylist = playlist;
            			broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
            			broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            			broadcastManager.sendBroadcast(broadcastIntent);
            		}
            	} else {
            		// broadcast playlist not loaded intent
            		final Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio197029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
            		// ERROR_LOADING.
            		broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
            		broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", fileName);
            		broadcastManager.sendBroadcast(broadcastIntent);
            	}
            } else if ("com.seltetra.radios.de.elsalvador.Radio197029.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one
            	// it ends in ERROR_EXPANDING and an ERROR broadcast with neither a file name nor
            	// an id.
            	final Playlist playlistToExpand = Radio197029_PlaylistManager.currentPlaylist;
            	if (playlistToExpand != null) {
            		final String playlistId = playlistToExpand.id;
            		final Playlist expandedPlaylist;
            		// The four resource ids default to 0, and getStringArray throws
            		// Resources.NotFoundException for an id that names no array, so the sender
            		// must supply all four.
            		final int files = intent.getIntExtra(
            				"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0);
            		final int titles = intent.getIntExtra(
            				"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0);
            		final int descriptions = intent.getIntExtra(
            				"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		final int trackTypes = intent.getIntExtra(
            				"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		final String fileNameForSaving = intent.getStringExtra(
            				"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
            		// An empty file name turns saving off; a null name with SAVE_AFTER_EXPANDING
            		// true still calls savePlaylist, which then reports ERROR_SAVING.
            		final boolean saveAfter = ("".equals(fileNameForSaving) ? false : intent.getBooleanExtra(
            				"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
            				false));
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistToExpand.id);
            			expandedPlaylist = null;
            			return;
            		} else {
            			if (playlistToExpand != null) {
            				final Resources resources = getResources();
            				if (resources != null) {
            					expander = new Playlist.PlaylistExpander(playlistToExpand.id, 
            							playlistToExpand.name);
            					expander.ownerClassName = playlistToExpand.ownerClassName;
            					if (expander != null) {
            						final String[] playlistFiles = resources.getStringArray(files);
            						final String[] titlesToSet = resources.getStringArray(titles);
            						final String[] descriptionsToSet = resources.getStringArray(descriptions);
            						final String[] trackTypesToSet = resources.getStringArray(trackTypes);
            						// The expander is kept in a field while expand runs, so
            						// onStartCommand can cancel it from the main thread.
            						final Playlist.PlaylistExpander currentExpander = expander;
            						expandedPlaylist = currentExpander.expand(playlistFiles, titlesToSet, descriptionsToSet, 
            								trackTypesToSet).build();
            					} else {
            						expandedPlaylist = null;
            					}
            				} else {
            					expandedPlaylist = null;
            				}
            			} else {
            				expandedPlaylist = null;
            			}
            		}
            		// A cancel during expand overrides even a returned playlist, and
            		// currentPlaylist is left unchanged.
            		if (expander != null && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            			return;
            		}
            		if (expandedPlaylist != null) {
            			setStatus(PlaylistStatus.EXPANDED);
            			AudioService.onPlaylistExpanded(expandedPlaylist);
            			// broadcast playlist expanded intent
            			if (expandedPlaylist != null) {
            				final Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio197029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				Radio197029_PlaylistManager.currentPlaylist = expandedPlaylist;
            				broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", 
            						expandedPlaylist.id);
            				broadcastManager.sendBroadcast(broadcastIntent);
            			}
            			// Saving starts after the EXPANDED broadcast, so receivers get
            			// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save ERROR.
            			if (saveAfter) {
            				savePlaylist(expandedPlaylist, fileNameForSaving);
            			}
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
            			return;
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if ("com.seltetra.radios.de.elsalvador.Radio197029.PlaylistManager.action.SAVE".equals(action)) {
            	// Saves whatever currentPlaylist holds at this moment; if it holds none,
            	// savePlaylist reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final String fileName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
            	final Playlist playlistToSave = Radio197029_PlaylistManager.currentPlaylist;
            	savePlaylist(playlistToSave, fileName);
            } else if ("com.seltetra.radios.de.elsalvador.Radio197029.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.seltetra.radios.de.elsalvador.Radio197029.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats its own cancel checks.
				stopSelf();
			}
		}
		// The CANCEL intent still goes to super, which queues it for onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
