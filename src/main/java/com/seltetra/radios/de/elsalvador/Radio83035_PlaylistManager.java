/*
 * Runs playlist loading, expanding and saving as queued intents on an IntentService worker thread.
 * Progress is kept as a PlaylistStatus in private SharedPreferences, so static helpers can read it
 * outside a service instance, and results go out as local broadcasts. LOAD reads a file through
 * PlaylistLoader and rejects it when older than the given max age. EXPAND builds a new playlist
 * from the static current playlist plus four string-array resources, and may save it afterwards.
 * CANCEL is handled in onStartCommand, which flags the instance and cancels the active loader or
 * expander.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.seltetra.radios.de.elsalvador.Playlist.PlaylistExpander;
import com.seltetra.radios.de.elsalvador.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/** 服务 */
public class Radio83035_PlaylistManager extends IntentService {


	private static final String ACTION_LOAD = "com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.action.LOAD";
	private static final String PARAM_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;



	/**
	 * Static, so it outlives service instances; successful LOAD and EXPAND replace it, and SAVE
	 * writes whatever it holds.
	 */
	private static Playlist currentPlaylist;

	/**
	 * volatile because onHandleIntent assigns it on the worker thread while onStartCommand and
	 * onDestroy read it on the main thread to cancel it.
	 */
	private volatile PlaylistLoader loader;


	public Radio83035_PlaylistManager() {

		super("Radio83035_PlaylistManager");

	}

	/**
	 * Sets max age 0, which makes loadPlaylist skip the staleness check; without that extra the
	 * handler defaults to 86400000 ms, which is 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent i = new Intent(ACTION_LOAD, null, context, Radio83035_PlaylistManager.class);
		i.putExtra(PARAM_FILENAME, filename);
		i.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return i;

	}



	//获取当前状态。状态保存在 SharedPreferences 中，可在服务实例之外读取。
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager", Context.MODE_PRIVATE);

		if (settings != null) {

			if (settings.contains("STATUS")) {

				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

			}

		}

		return (status);

	}

	/** 是否正在加载或展开播放列表。 */
	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

	}

	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);

	}

	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		// EXPANDING counts here as well as in isLoading, so both report true while an expand runs.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

	}

	@Override
	public void onCreate() {
		super.onCreate();


		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);


	}

	@Override
	public void onDestroy() {


		// A running save is left alone; only a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {


			if ((loader != null) && (loader.isPending() || loader.isRunning())) {

				loader.state=PlaylistLoader.LoadState.CANCELLED;

			}

		}


		if ((this.expander != null) && (expander.isPending() || expander.isRunning())) {

			expander.cancel();

		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// Set before the filename is checked, so an empty name briefly reports LOADING
				// before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(PARAM_FILENAME);
				long maxAge = intent.getLongExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if ((filename != null) && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAge);

					// Any of three signals routes to CANCELLED_LOADING even if a playlist was
					// read: the instance flag, the loader, or an expander left cancelled by an
					// earlier EXPAND.
					if ((!cancelled) && (((loader == null) || !loader.isCancelled())) && ((expander == null) || !expander.isCancelled())) {



						if (playlist != null) {

							if (playlist != null) {

								AudioService.onPlaylistLoaded(playlist);
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the broadcast, so receivers calling
								// getCurrentPlaylist see the new playlist; the status stays FRESH
								// from loadPlaylist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(Radio83035_PlaylistManager.EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(Radio83035_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcastIntent);

							}


						} else {



							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so receivers can tell why nothing loaded.
							broadcastIntent.putExtra(Radio83035_PlaylistManager.EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(Radio83035_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);



						}

					} else {



						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					}

				} else {



					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);


				}


			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expands whatever the last LOAD or EXPAND stored; with none, it fails with
				// ERROR_EXPANDING and no filename or id.
				Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;

				if (playlist != null) {

					String playlistId = playlist.id;
					int filesArrayID = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayID = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayID = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesArrayID = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
					// With no filename extra, getStringExtra gives null and "".equals(null) is
					// false, so the flag follows SAVE_AFTER_EXPANDING alone; savePlaylist then
					// rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);

						return;

					} else if (playlist != null) {

						Resources resources = getResources();

						if (resources != null) {

							// Kept in the field so onStartCommand can cancel it from the main
							// thread while expand runs.
							expander = new PlaylistExpander(playlist.id, playlist.name);

							if (expander != null) {

								String[] filesArray = resources.getStringArray(filesArrayID);
								String[] titlesArray = resources.getStringArray(titlesArrayID);
								String[] descriptionsArray = resources.getStringArray(descriptionsArrayID);
								String[] typesArray = resources.getStringArray(typesArrayID);

								// The expander is built from id and name only, so the remaining
								// metadata is copied across before expanding.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.image = playlist.image;
								expander.ownerClassName = playlist.ownerClassName;

								expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, typesArray).build();

							}

						}

					}

					// Checked after expand because a cancel can arrive during it; returning here
					// sends no EXPANDED broadcast.
					if ((expander != null) && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

						return;

					}

					if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(Radio83035_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);

						}

						if (saveAfterExpanding) {

							savePlaylist(expandedPlaylist, filename);

						}

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;

				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// savePlaylist sets SAVING again and rejects a null playlist or filename with
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				//CANCEL 在 onStartCommand() 中处理。



			}

		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
		// waits behind queued work, so the cancel reaches a load or expand in progress. The flag
		// is never cleared, so later LOAD or EXPAND intents handled by this instance report
		// cancellation.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {

			//Flag set true, onHandleIntent() receive this flag and REALLY CANCEL.

			this.cancelled = true;

			if (this.loader != null) {

				loader.state=PlaylistLoader.LoadState.CANCELLED;

			}

			if (this.expander != null) {

				expander.cancel();

			}

			stopSelf();

		}

		// The CANCEL intent is still queued and reaches onHandleIntent, which does nothing with
		// it.
		return (super.onStartCommand(intent, flags, startId));

	}




	/**
	 * Returns null on cancel, failure, staleness or a missing file, each leaving its status (a
	 * cancel leaves LOADING); only an accepted file yields a playlist, with status FRESH.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {

		Playlist playlist = null;


		this.loader = new PlaylistLoader();


		if (loader != null) {


			try {

				long now = System.currentTimeMillis(), lastModified = 0;

				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {

					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}

					return (playlist);

				}

				lastModified = loader.timestamp;

				long ageMillis = now - lastModified;

				// With maxAge 86400000 and a timestamp 172800000 ms old, age exceeds the limit and
				// the result is STALE; a future timestamp gives a negative age, also STALE; maxAge
				// 0 or less disables the check.
				if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis))) {

					setStatus(PlaylistStatus.STALE);

					return (playlist);

				}

				playlist = loader.createPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

			} catch (FileNotFoundException fnfe) {

				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ioe) {

				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}

		}

		return (playlist);

	}

	/**
	 * Replaces the loader field with one wrapping the playlist, so a cancel during the save marks
	 * this loader. Success broadcasts PLAYLIST_SAVED with the filename; an IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist == null) || (filename == null) || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;

		}

		setStatus(PlaylistStatus.SAVING);

		this.loader = new PlaylistLoader(playlist);

		if (loader == null) {

			return;

		}

		try {


			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.broadcast.PLAYLIST_SAVED");

			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(broadcastIntent);

			// Skips the error path below, which only an IOException reaches.
			return;

		} catch (IOException ioe) {

			ioe.printStackTrace();

		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}


	static final private String ACTION_EXPAND = "com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.action.EXPAND";
	static final private String ACTION_SAVE = "com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.action.SAVE";
	static final private String ACTION_CANCEL = "com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.action.CANCEL";


	/**
	 * Every action and broadcast name in this class starts with this string; the extra keys do
	 * not.
	 */
	public static String getActionPrefix() {

		return ("com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.");

	}

	static public final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
	static public final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
	static public final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";



	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;

	}

	private void setStatus(PlaylistStatus newStatus) {

		this.status = newStatus;

		SharedPreferences settings = getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager", Context.MODE_PRIVATE);

		if (settings != null) {

			SharedPreferences.Editor e = settings.edit();

			if (e != null) {

				e.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows, and readStatus() already reads it.
				e.commit();

			}

		}

	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;

	}


	/**
	 * Sends the status field as it stands, so each caller sets the error status first; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.broadcast.ERROR");

		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {

			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		}

		if (playlistId != null) {

			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		}

		broadcastManager.sendBroadcast(broadcastIntent);

	}

}
