/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static isExpanding/readStatus queries work without a service
 * instance. Results go to AudioService and out as local broadcasts carrying the file name,
 * playlist id or status name. The static currentPlaylist is shared state: a load sets it, an
 * expand reads it and replaces it with the expanded playlist, and a save writes it out. A CANCEL
 * intent is acted on in onStartCommand on the main thread, so it can stop work already running on
 * the worker thread.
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

public class Radio249190_PlaylistManager extends IntentService
{
	static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives the service and is shared by every instance and by the static
	 * accessors below.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager = null;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread.
	 */
	private volatile boolean cancelled = false;

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both isLoadingOrExpanding and isSavingOrExpanding report true while EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// a maximum age of 0 means the saved playlist never counts as stale
	static Intent createLoadIntent(Context context, String file) {
		Intent intent = new Intent(Radio249190_PlaylistManager.ACTION_LOAD, null,
				context, Radio249190_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio249190_PlaylistManager() {
		// The string names the IntentService worker thread.
		super("Radio249190" + "_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here because onHandleIntent only runs after earlier queued
		// intents finish, which would be too late to stop them.
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio249190_PlaylistManager.ACTION_CANCEL.equals(action)) {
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
		// The CANCEL intent is still queued by the superclass, but onHandleIntent does nothing for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (Radio249190_PlaylistManager.ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	
        	String file = intent.getStringExtra(Radio249190_PlaylistManager.EXTRA_FILENAME);
        	
        	// Without the extra, a saved playlist older than DEFAULT_MAX_AGE_MILLISECS (24 hours)
        	// is treated as stale.
        	long maxAgeMillisecs = intent.getLongExtra(
        			Radio249190_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
        			Radio249190_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
        	if (file != null && !"".equals(file)) {
        		Playlist p = loadPlaylist(file, maxAgeMillisecs);
        	
	    		// If the loader was cancelled, loadPlaylist leaves p null and the status at
	    		// LOADING, so this check is what turns that case into CANCELLED_LOADING.
	    		if (cancelled || (loader != null && loader.isCancelled()) 
	    				|| (expander != null && expander.isCancelled())) {
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(file, null);
	    		} else {
	    			if (p != null) {
	    				// AudioService gets the playlist before currentPlaylist changes and before
	    				// receivers hear of it.
	    				AudioService.onPlaylistLoaded(p);
	    				Intent bi = new Intent();
	    	        	bi.setAction(Radio249190_PlaylistManager.ACTION_PLAYLIST_LOADED);
	    	        	bi.addCategory(Intent.CATEGORY_DEFAULT);
	    	        	currentPlaylist = p;
	    	        	bi.putExtra(EXTRA_FILENAME, file);
	    	        	bi.putExtra(EXTRA_PLAYLIST_ID, p.id);
	    	        	broadcastManager.sendBroadcast(bi);
	    			} else {
	    				Intent bi = new Intent();
	    	        	bi.setAction(Radio249190_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
	    	        	bi.addCategory(Intent.CATEGORY_DEFAULT);
	    	        	// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
	    	        	// ERROR_LOADING.
	    	        	bi.putExtra(EXTRA_STATUS, status.name());
	    	        	bi.putExtra(EXTRA_FILENAME, file);
	    	        	broadcastManager.sendBroadcast(bi);
	    			}
	    		}
        	} else {
        		// A null or empty file name ends as ERROR_LOADING without touching the loader.
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(file, null);
        	}
        } else if (Radio249190_PlaylistManager.ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	
        	// Works on a snapshot of the static playlist, so a later reassignment of
        	// currentPlaylist does not affect this expansion.
        	Playlist p = currentPlaylist;
        	if (p != null) {
                String playlistId = p.id;
        	
	        	// Each id defaults to 0, which is never a valid resource id; getStringArray then
	        	// throws Resources.NotFoundException, so callers must supply all four.
	        	int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String file = intent.getStringExtra(Radio249190_PlaylistManager.EXTRA_FILENAME);
	        	// A missing file name gives null, which is not equal to "", so save can be true;
	        	// savePlaylist then rejects the null name and reports ERROR_SAVING.
	        	boolean save = !"".equals(file) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        	
	        	Playlist expanded;
	    		// A cancel that arrived before expansion began stops here and reports the playlist
	    		// id.
	    		if (cancelled) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, p.id);
	    			expanded = null;
	    			return;
	    		} else if (p != null) {
					Resources r = getResources();
					if (r != null) {
						// The new expander is stored in the field so onStartCommand and onDestroy
						// can cancel it while expand runs.
						this.expander = new Playlist.PlaylistExpander(p.id, p.name);
						this.expander.ownerClassName = p.ownerClassName;
						if (expander != null) {
							String[] files = r.getStringArray(filesRes);
							String[] titles = r.getStringArray(titlesRes);
							String[] descriptions = r.getStringArray(descriptionsRes);
							String[] types = r.getStringArray(typesRes);
							expander.info = p.info;
							expanded = expander.expand(files, titles, descriptions, types)
								.build();
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}
				} else {
					expanded = null;
				}
	        	
	    		// check for cancellation only after expanding so the status can be set
	    		if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						// currentPlaylist switches to it just below.
						AudioService.onPlaylistExpanded(expanded);
	
						if (expanded != null) {
							Intent bi = new Intent();
							bi.setAction(Radio249190_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							bi.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(bi);
						}
						
						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, file);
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
        } else if (Radio249190_PlaylistManager.ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Saves whatever currentPlaylist holds at this moment; a null playlist or file name
        	// leads to ERROR_SAVING.
        	savePlaylist(getCurrentPlaylist(),
					intent.getStringExtra(Radio249190_PlaylistManager.EXTRA_FILENAME));
        } else if (Radio249190_PlaylistManager.ACTION_CANCEL.equals(action)) {
        	// cancelling is handled in onStartCommand
        }
    }

	// as soon as we start saving flag this status in prefs
	private void savePlaylist(Playlist p, String file) {

		if ((p == null || file == null) || "".equals(file)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy now sees this saving loader; its SAVING
			// check keeps it from being cancelled.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, file);
					setStatus(PlaylistStatus.SAVED);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(file, null);
				}
			}

			// SAVED is checked through the field because an IOException has already reported
			// ERROR_SAVING through broadcastError.
			if (status == PlaylistStatus.SAVED) {
				Intent bi = new Intent();
				bi.setAction(Radio249190_PlaylistManager.ACTION_PLAYLIST_SAVED);
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				bi.putExtra(EXTRA_FILENAME, file);
				broadcastManager.sendBroadcast(bi);
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads and is fresh enough; otherwise it returns null
	 * and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMillisecs) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before loading, so a slow load does not add to the measured age.
				long now = System.currentTimeMillis();
				loader.load(this, file);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a file stamped 10 hours ago gives 36,000,000 ms, within the default
					// 86,400,000 ms, so it is FRESH; a timestamp in the future gives a negative
					// age and counts as STALE unless maxAgeMillisecs is 0 or less.
					long ageInMillis = now - loader.timestamp;
					if (maxAgeMillisecs <= 0 || 
							(ageInMillis >= 0 && ageInMillis <= maxAgeMillisecs)) {
						p = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						p = null;
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				p = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				p = null;
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Sends the current status name with the file name and playlist id, each added only when not
	 * null.
	 */
	private void broadcastError(String file, String id) {
		Intent bi = new Intent();
		bi.setAction(Radio249190_PlaylistManager.ACTION_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());
		if (file != null) {
			bi.putExtra(Radio249190_PlaylistManager.EXTRA_FILENAME, file);
		}
		if (id != null) {
			bi.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(bi);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences p = getSharedPreferences(
				Radio249190_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the last status persisted by setStatus, or UNKNOWN if none has been stored; the stored
	 * value stays after the service is destroyed.
	 */
	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences p = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (p != null) {
			if (p.contains(KEY_STATUS)) {
				retval = PlaylistStatus.valueOf(
					p.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return retval;
	}

	@Override
	public void onDestroy() {
		// don't cancel the loader while saving
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// Only a running or pending expander is cancelled; a finished one is left alone.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * 24 hours: 1000 ms × 60 × 60 × 24 = 86,400,000 ms.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	private static final String PREFS_NAME =
			"com.seltetra.radios.de.elsalvador.Radio249190.PlaylistManager";

	/**
	 * Shared prefix for every action and broadcast name below, so they cannot clash with other
	 * apps' actions.
	 */
	public static String getActionPrefix() {
		return "com.seltetra.radios.de.elsalvador.Radio249190.PlaylistManager.";
	}

	public static final String ACTION_LOAD = getActionPrefix()
			+ "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix()
			+ "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = getActionPrefix()
			+ "broadcast.ERROR";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Extra keys use their own prefix, distinct from the action prefix.
	 */
	static final String EXTRA_FILENAME =
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS =
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID =
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID =
			"com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";
}
