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
 * This class loads a playlist file, notifies the AudioService about
 * the Playlist, expands the Playlist and saves the Playlist to a file
 */
public class Radio135463_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread in onDestroy,
	 * hence volatile. Every broadcast reports this value as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread while onHandleIntent reads it on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by loadPlaylist and by savePlaylist, so during a save it holds the saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The last status is stored here so the static readers below can see it without a service
	 * instance.
	 */
	private static final String PREFERENCES = "com.seltetra.radios.de.elsalvador.Radio135463.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio135463.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Replaced only after a successful load or expand. The expand and save actions both read it as
	 * their input.
	 */
	private static Playlist currentPlaylist;

	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * static accessor for the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Creates the Intent for loading a playlist file
	 * @param fileName the file name
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent =
				new Intent(ACTION_LOAD, null, context,
						Radio135463_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// 0 disables the age check, because loadPlaylist checks the age only when the maximum is
		// above 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no stale check
		return intent;
	}

	/**
	 * static accessor for the status of the IntentService
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// Without the key the result is UNKNOWN. A stored string that is no PlaylistStatus name
		// makes valueOf throw.
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			status =
					PlaylistStatus.valueOf(prefs.getString(
							STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * static accessor for the status of the IntentService
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * static accessor for the status of the IntentService
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * static accessor for the status of the IntentService
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	public Radio135463_PlaylistManager() {
		super("Radio135463_PlaylistManager");
	}

	/**
	 * saves the current status of the IntentService to preferences,
	 * for static access
	 * @param status PlaylistStatus enum
	 */
	private void saveStatus(PlaylistStatus status) {
		// The field is set first, so a broadcast built afterwards carries this status even if the
		// preferences cannot be written.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new status.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * An Intent for ACTION_CANCEL is handled here at once, before the queued
	 * Intents, so that a running load or expand can be cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean isCancel = false;
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because IntentService queues intents. A queued cancel would
			// only run after the blocking load or expand had finished.
			isCancel = ACTION_CANCEL.equals(action);
			if (isCancel) {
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
		// The cancel intent is still queued like any other, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Cancels a running load or expand before the service is destroyed
	 */
	@Override
	public void onDestroy() {
		// During SAVING the loader is the saving instance from savePlaylist, so it is left to
		// finish.
		if ((status != PlaylistStatus.SAVING) && // do not interrupt a save
				(loader != null) &&
						((loader.isPending()) ||
								(loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) &&
				((expander.isPending()) ||
						(expander.isRunning()))) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * The IntentService dispatcher for the load, expand, save and cancel actions
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				saveStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the maximum age is one day: 1000 * 60 * 60 * 24 = 86,400,000
				// ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
				Playlist playlist = null;
				// A null or empty name ends with ERROR_LOADING and an error broadcast, and nothing
				// is loaded.
				if ((fileName != null) && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillisecs); // blocks while loading;
				}
				else {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				boolean loadOrExpandCancelled = ((loader != null) &&
						(loader.isCancelled())) ||
						((this.expander != null) &&
								(this.expander.isCancelled()));

				if (cancelled || loadOrExpandCancelled) {
					saveStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				else {
					if (playlist != null) {
						if (playlist != null) {
							AudioService.onPlaylistLoaded(playlist);
							Intent outboundIntent = new Intent();
							outboundIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							outboundIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is set before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							outboundIntent.putExtra(EXTRA_FILENAME, fileName);
							outboundIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(outboundIntent);
						}
						return;
					}
					else {
						// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, or left
						// LOADING after a cancel, and that status is sent here.
						Intent outboundIntent = new Intent();
						outboundIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						outboundIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outboundIntent.putExtra(EXTRA_STATUS, status.name());
						outboundIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(outboundIntent);
						return;
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a playlist loaded earlier. Without one it ends with
				// ERROR_EXPANDING and no playlist id.
				Playlist playlistStub = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlistStub != null) {
					final String playlistId = playlistStub.id;
					expandPlaylist:
					{

						// All four ids are required. 0 is no valid resource id, so a missing extra
						// makes getStringArray throw.
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

						String fileName = intent.getStringExtra(EXTRA_FILENAME);
						// A null name passes this check, and savePlaylist then rejects it with
						// ERROR_SAVING.
						boolean saveAfterExpanding =
								(!"".equals(fileName)) &&
										(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

						if (cancelled) {
							saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistStub.id);
							return;
						}
						else if (playlistStub != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field before the blocking expand, so
								// onStartCommand and onDestroy can cancel it.
								expander = new Playlist.PlaylistExpander(playlistStub.id, playlistStub.title);

								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									expander.creator = playlistStub.creator;
									expander.info = playlistStub.info;
									expander.annotation = playlistStub.annotation;
									expander.image = playlistStub.image;
									expander.ownerClassName = playlistStub.ownerClassName;

									expandedPlaylist =
											expander.expand(files, titles, descriptions, trackTypes)
													.build(); // blocks while expanding;
								}
							}
						}

						// Cancellation is checked before the null result, so a cancelled expand
						// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
						if ((expander != null) && expander.isCancelled()) {
							saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}

						if (expandedPlaylist == null) {
							// Leaves the labelled block for the ERROR_EXPANDING path below it.
							break expandPlaylist;
						}

						saveStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, which becomes
						// currentPlaylist just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							// update current playlist
							Intent outboundIntent = new Intent();
							outboundIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							outboundIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							outboundIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(outboundIntent);
						}

						// The status then moves on from EXPANDED to SAVING, and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
						return;
					} // end expandPlaylist:

					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// there is no current Playlist:
				// record the error and send a result broadcast
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				saveStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// A null current playlist or a missing name ends with ERROR_SAVING and an error
				// broadcast.
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// already handled in onStartCommand()
			}
		}
	}

	/**
	 * loads a playlist file
	 * @param fileName the name of the file
	 * @param maxAgeMillisecs the maximum age of the file.  If the file is older than this,
	 * the status is set to STALE and no playlist is returned.
	 * @return Playlist
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long timestamp = System.currentTimeMillis();
				loader.load(this, fileName); // blocks while loading
				// On a cancel the status stays LOADING; a failed load sets ERROR_LOADING.
				if (loader.isCancelled() ||
						(loader.hasFailed())) {
					if (loader.hasFailed()) {
						saveStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist; // loader was cancelled or interrupted
				}
				// Age is measured from when the load started, and a negative age counts as stale.
				// Example: with a maximum of 86,400,000, a file written 25 hours earlier has an
				// age of 90,000,000, so it is STALE.
				long age = timestamp - loader.timestamp;
				if ((maxAgeMillisecs > 0) &&
						((age < 0) ||
						(age > maxAgeMillisecs))) {
					saveStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);

				saveStatus(PlaylistStatus.FRESH);

			}
			catch (FileNotFoundException e) {
				// No broadcast is sent here. The caller sends NOT_LOADED with this status.
				saveStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the playlist to a file
	 * @param playlist the Playlist
	 * @param fileName the name of the file
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		saveStatus(PlaylistStatus.SAVING);

		// This replaces the field, which is why onDestroy checks for SAVING before cancelling the
		// loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, fileName); // blocks while saving
				saveStatus(PlaylistStatus.SAVED);
				Intent outboundIntent = new Intent();
				outboundIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				outboundIntent.addCategory(Intent.CATEGORY_DEFAULT);
				outboundIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(outboundIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Broadcasts an error message
	 * @param fileName the name of the file
	 * @param playlistId the Id of the Playlist
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent outboundIntent = new Intent();
		outboundIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		outboundIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outboundIntent.putExtra(EXTRA_STATUS, status.name());
		// The extras are added only when non-null, so receivers must allow for them to be absent.
		if (fileName != null) {
			outboundIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			outboundIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(outboundIntent);
	}

}
