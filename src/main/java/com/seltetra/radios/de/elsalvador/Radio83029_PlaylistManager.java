/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. Progress is kept in a status field and also persisted in
 * SharedPreferences, so the static helpers can query it without a service instance. A load reads a
 * file through Playlist.PlaylistLoader and rejects data older than a maximum age when that age is
 * positive. A successful load is stored in the static currentPlaylist, which expand and save then
 * take as their source. A cancel request arrives through onStartCommand on the main thread and
 * sets volatile flags that the worker checks after loading or expanding.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio83029_PlaylistManager extends IntentService {

	/**
	 * Broadcast actions use this prefix; the extra prefix below lacks the "Radio83029." segment,
	 * so the two strings are not interchangeable.
	 */
	private static final String BASE_ACTION_PREFIX
			= "com.seltetra.radios.de.elsalvador.Radio83029.PlaylistManager.";
	private static final String BASE_EXTRA_PREFIX
			= "com.seltetra.radios.de.elsalvador.PlaylistManager.";
	private static final String SETTINGS_NAME
			= "com.seltetra.radios.de.elsalvador.Radio83029.PlaylistManager";
	/**
	 * The value stored under this key is a PlaylistStatus constant name, written by setStatus and
	 * parsed back by readStatus with valueOf.
	 */
	private static final String SETTINGS_KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = BASE_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = BASE_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = BASE_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = BASE_ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME
			= BASE_EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS
			= BASE_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID
			= BASE_EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			BASE_EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			BASE_EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			BASE_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			BASE_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			BASE_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS_OBJECT
			= BASE_EXTRA_PREFIX + "extra.STATUS";

    /**
     * Static, so it outlives any one service instance; load and expand replace it, while expand
     * and save read it as their source.
     */
    private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
	 * the write visible there. No code here ever sets it back to false.
	 */
	private volatile boolean cancelled;

	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BASE_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BASE_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BASE_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BASE_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_ERROR = BASE_ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Volatile because onDestroy and onStartCommand read and cancel these from the main thread
	 * while the worker assigns them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio83029_PlaylistManager() {
		super("Radio83029_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any readable file is accepted;
	 * the one-day default in onHandleIntent applies only when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio83029_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading starts, and loader.timestamp is compared
				// against it.
				long fileModified = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read sets no status here, so LOADING stays persisted and null is
				// returned; a failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = fileModified - loader.timestamp;
					// Example with a one-day limit (86,400,000 ms): now 100,000,000 and file
					// timestamp 10,000,000 give an age of 90,000,000, which is over the limit, so
					// the result is STALE and null is returned. A negative age, meaning a
					// timestamp in the future, is also treated as stale.
					if ((maxAgeMilliSecs > 0) && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(SETTINGS_NAME,
				MODE_PRIVATE);
		if (settings != null && settings.contains(SETTINGS_KEY_STATUS)) {
            String statusname = settings.getString(SETTINGS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusname);
		}
		return status;

	}

	/**
	 * Lets receivers build the full broadcast action strings from the shared prefix.
	 */
	public static String getActionPrefix() {
		return BASE_ACTION_PREFIX;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without writing
	 * anything. An IOException falls through to the same error path after the try block.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast that the playlist was saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}

	/**
	 * The field is updated before persisting, so broadcastError sees the new value. commit()
	 * writes synchronously, so readStatus in another component sees the change once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
                editor.putString(SETTINGS_KEY_STATUS, status.name());
                editor.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which failure occurred; the filename and id extras are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String requestedId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS_OBJECT, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (requestedId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, requestedId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/**
	 * These checks read the persisted status rather than the field, so they work from any
	 * ContextWrapper, even with no service running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**************************************************************************
	 * android.app.Service method overrides
	 *************************************************************************/
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager. onCreate runs before onStartCommand and
		// onHandleIntent, so it is set by the time they need it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save also runs through the loader, so a save in progress is skipped here and left to
		// finish. Cancelling is done by setting the loader state directly.
		if (status != PlaylistStatus.SAVING && loader != null &&  (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**************************************************************************
	 * android.app.IntentService method overrides
	 *************************************************************************/
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day when the extra is missing.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			Playlist playlist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Any of the three cancel signals wins over a successful read: the loaded playlist is
			// dropped and CANCELLED_LOADING is broadcast.
			if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				// AudioService is notified before currentPlaylist is replaced and before the
				// loaded broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
				// Broadcast that the playlist was loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				// Broadcast that the playlist was not loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS_OBJECT, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String sourcePlaylistId = source.id;
			// Each id defaults to 0, which is not a valid resource id, so getStringArray below
			// would throw; all four extras must be supplied.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving. A null filename passes this test, because
			// "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist playlist = null;
			Resources resources = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else if (source != null && (resources = getResources())!= null &&
						(this.expander = new Playlist.PlaylistExpander(source.id, source.name)) != null) {
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);
				this.expander.source = source.source;
				this.expander.category = source.category;
				this.expander.description = source.description;
				this.expander.ownerClassName = source.ownerClassName;
				playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
			}
			// Checked after expand returns, so a cancel that lands during expansion discards the
			// built playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
                // Notified with the expanded playlist, before currentPlaylist is replaced by it.
                AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					// Broadcast that the playlist was expanded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs after the expanded broadcast, so the status moves EXPANDED, then
				// SAVING, then SAVED or ERROR_SAVING, and listeners see the expanded broadcast
				// first.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds at this moment, which is null if nothing has
			// been loaded or expanded yet.
			setStatus(PlaylistStatus.SAVING);
            Playlist source = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(source, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Ignore
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel can
		// reach the loader or expander while onHandleIntent is still busy. The cancel intent is
		// still passed to super, and the worker later treats it as a no-op.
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

}
