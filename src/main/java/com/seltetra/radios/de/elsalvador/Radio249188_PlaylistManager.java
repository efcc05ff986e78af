/*
 * Runs playlist loading, expansion and saving as an IntentService, so each LOAD, EXPAND or SAVE
 * request runs in turn on one worker thread. Each step of a request goes through setStatus, which
 * keeps the status in memory and also writes it to shared preferences; the static readers then let
 * any component check progress without binding to the service. Results and errors go out as local
 * broadcasts tagged with the filename or playlist id. A static playlist links the requests: a
 * successful load or expansion stores it, and a later EXPAND uses it as its template or a SAVE
 * writes it. A CANCEL request is acted on in onStartCommand rather than waiting in the queue, so
 * it can flag work that is already running.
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

/**
 * Loads, expands and saves playlists in a background thread using an IntentService.
 */
public class Radio249188_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio249188.PlaylistManager";

    private static final String ACTION_PREFIX = PREFS_NAME + ".";

    private static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * LOAD reads a stored playlist, EXPAND builds one from string-array resources, and SAVE writes
     * the held playlist to a file.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";    

    /** Creates the intent that loads a playlist. */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio249188_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist from this
        // intent is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String STATUS = "STATUS";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class sets it back to false, so once CANCEL arrives, any later LOAD or
     * EXPAND handled by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and each save, so cancellation always targets the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance while the process lives. The loaded and
     * expanded broadcasts set it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
    	Radio249188_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }

    /**
     * In-memory copy of the last status, used for the EXTRA_STATUS value in broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Returns true if playlist is expanding. */
    static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted value, so it can still report EXPANDING after the service has
		// stopped, until setStatus writes a new status.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /** Reads the status stored in the shared preferences file. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
        	// The stored string must be an enum constant name, because valueOf throws for any
        	// other text. setStatus only ever writes status.name(), so the values round-trip.
        	status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /** Returns true if state is LOADING or EXPANDING. */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /** Returns true if state is SAVING or EXPANDING. */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Radio249188_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio249188_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the file is not abandoned halfway. Only loads,
        // or saves started when the status was not SAVING, are marked cancelled.
        if (status != PlaylistStatus.SAVING) {
        	if (loader != null && (loader.isLoading() || loader.isSaving())) {
        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from a default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 default applies only when the extra is absent. Intents from
                // createLoadIntent always carry 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Loading may finish after a CANCEL has flagged the loader or the service, so
                    // the result is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    } else {
	            		// A null playlist means stale, not found, failed, or cancelled inside the
	            		// loader. The not-loaded broadcast carries whichever status loadPlaylist
	            		// left.
	            		if (playlist != null) {
		            		broadcastPlaylistLoaded(playlist, filename);
	            		} else {
		                    broadcastPlaylistNotLoaded(filename);
	            		}
	                    return;
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Playlist template
            	Playlist template = loadedPlaylist;
            	String templateId = null;
            	Playlist playlist = null;
            	int filesResId = 0;
            	int titlesResId = 0;
            	int descriptionsResId = 0;
            	int trackTypesResId = 0;
            	// Resource ids default to 0 when the extras are missing. getStringArray needs
            	// valid array ids, so EXPAND callers must supply all four.
            	String expandFilename = "";
            	boolean saveAfterExpanding = false;
            	if (template != null) {
            		templateId = template.id;
                	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	expandFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving can still be
                    // requested. savePlaylist then rejects the null name with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(expandFilename) &&
                    		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            		if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, template.id);
            			return;
            		} else if (template != null) {
	        			Resources resources = getResources();
	        			if (resources != null) {
	            			expander = new Playlist.PlaylistExpander(template.id, template.title);
	        				if (expander != null) {
	        					String[] files = resources.getStringArray(filesResId);
			    				String[] titles = resources.getStringArray(titlesResId);
			    				String[] descriptions = resources.getStringArray(descriptionsResId);
					            String[] trackTypes = resources.getStringArray(trackTypesResId);
					            // The expanded playlist takes its metadata from the template, and
					            // only its tracks come from the resource arrays.
					            expander.creator = template.creator;
					            expander.image = template.image;
					            expander.annotation = template.annotation;
					            expander.info = template.info;
					            expander.ownerClassName = template.ownerClassName;
	            				playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	        				}
	        			}
        			}
        			// onStartCommand may have called expander.cancel() while expand ran on this
        			// thread, so the finished result is dropped.
        			if ((expander != null && expander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, templateId);
            			return;
            		}
            		if (playlist != null) {
    	            	setStatus(PlaylistStatus.EXPANDED);
	                	// The audio service gets the playlist before the broadcast. The broadcast
	                	// then replaces loadedPlaylist, and an optional save follows, moving the
	                	// status on to SAVING and then SAVED or ERROR_SAVING.
	                	AudioService.onPlaylistExpanded(playlist);
		            	broadcastPlaylistExpanded(playlist, templateId);
		            	if (saveAfterExpanding) {
		            		savePlaylist(playlist, expandFilename);
		            	}
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
			            broadcastError(null, templateId);
            		}
	            	return;
            	}
            	// Reached only when no playlist was loaded to serve as a template.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, null);
	            return;
            } else if (ACTION_SAVE.equals(action)) {
        		// SAVE always writes the currently held playlist. The intent supplies only the
        		// target filename.
        		Playlist playlist = loadedPlaylist;
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            	return;
            } else if (ACTION_CANCEL.equals(action)) {
            	return;
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread even while onHandleIntent is busy, which is why the flags
		// are set here instead of in the queued handler. The intent is still passed to super, and
		// the queued copy does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
			if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
	            expander.cancel();
			}
            stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// The time is taken before loading, so age is measured from when the request
        		// started.
        		long currentTimeMillis = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (!loader.isCancelled() && !loader.hasFailed()) {
		            // For example, with maxAgeMillisecs 3600000 and a timestamp 7200000 ms old,
		            // the age exceeds the limit and the result is STALE. A negative age, meaning a
		            // timestamp in the future, also counts as stale whenever a limit is set.
		            long playlistAge = (currentTimeMillis - loader.timestamp);
		            if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
		            	setStatus(PlaylistStatus.STALE);
			            return null;
		            } else {
		            	Playlist playlist = loader.createPlaylist(this);
		            	status = PlaylistStatus.FRESH;
		            	setStatus(status);
						return playlist;
		            }
        		} else if (loader.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
	        } catch (FileNotFoundException e) {
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
			return;
		}
    	setStatus(PlaylistStatus.SAVING);
    	// Wrapping the playlist in a new loader replaces the loader field, so onDestroy and CANCEL
    	// act on this save.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null) {
    		return;
    	}
    	try {
			loader.save(this, filename);
        	setStatus(PlaylistStatus.SAVED);
		    broadcastPlaylistSaved(filename);
        	return;
		} catch (IOException e) {
			e.printStackTrace();
		} 
    	// Reached only when save threw an IOException.
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so readStatus elsewhere sees the new status before
                // the broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null) {
			return;
		}
		// The audio service is told first, and loadedPlaylist is set before sending, so receivers
		// calling getLoadedPlaylist get this playlist.
		AudioService.onPlaylistLoaded(playlist);
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why the load gave no playlist, for example STALE or
        // NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

    private void broadcastPlaylistExpanded(Playlist playlist, String templateId) { 
    	if (playlist == null) {
			return;
		}
		final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) { 
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist id are added only when known, so receivers must allow either to be
        // missing.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
