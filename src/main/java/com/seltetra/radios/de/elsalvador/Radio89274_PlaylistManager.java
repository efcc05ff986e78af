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
 * Handles LOAD, EXPAND, SAVE and CANCEL intents one at a time on a worker thread. Each step's
 * status is written to shared preferences so the static helpers can read it, and results go out as
 * local broadcasts whose action is ACTION_PREFIX plus a broadcast name.
 */
public class Radio89274_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio89274.PlaylistManager";
	private static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio89274.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String NOTIF_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String NOTIF_ERROR = "broadcast.ERROR";
	private static final String NOTIF_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String NOTIF_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String NOTIF_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_PREFIX = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86400000.
	 */
	private static final long ONE_DAY_IN_MILLISECONDS = 86400000L;

	public Radio89274_PlaylistManager() {
		super("Radio89274_PlaylistManager");
	} // end ctor
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * This is static so the playlist outlives this service instance, which stops itself once its
	 * queue is empty; getLastPlaylist and later intents read it.
	 */
	private static Playlist lastPlaylist;

	static Intent createLoadIntent(Context context, String filename) { // Create a LOAD intent with a maximum age of 0, which disables the age check.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio89274_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	} // end createLoadIntent

	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) { // Load the playlist in the specified file if it is younger than the specified maximum age; return null upon error.
		this.loader = new PlaylistLoader(); // Create a loader on which to invoke loadFile.
		if (this.loader == null)
			return null;
		Playlist playlist = null;
		try {
			// The time is taken before loading, so load time is not added to the age.
			final long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				if (this.loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING); // A cancel leaves the status as it was.
				return null;
			} // cancelled or failed
			final long ageMilliseconds = now - this.loader.timestamp;
			// With a max age of one day, a file stamped 25 hours ago has age 90000000 > 86400000
			// and is stale. A timestamp in the future gives a negative age and is also stale.
			if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE); // A stale playlist is not returned to the caller.
				return null;
			} // stale
			playlist = this.loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		} catch (final FileNotFoundException exception) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException exception) {
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} // end catch
		return playlist;
	} // end loadPlaylist

	/**
	 * A missing key gives UNKNOWN. A stored string that is not a PlaylistStatus name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			final String statusString = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			returnStatus = PlaylistStatus.valueOf(statusString);
		} // end if settings are loaded
		return returnStatus;
	} // end readStatus

	public static String getActionPrefix() { // Get the prefix for this class's intent actions and broadcasts.
		return ACTION_PREFIX;
	} // getActionPrefix

	static void setLastPlaylist(final Playlist playlist) { // Allow the last playlist to be set without loading it through this service.
		lastPlaylist = playlist;
	} // end setLastPlaylist

	private void savePlaylist(final Playlist playlist, final String filename) { // Save the playlist to the specified filename; broadcast an error upon failure.
		if (playlist == null || filename == null || "".equals(filename)) { // Nothing to save or nowhere to save it.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} // end if the filename is blank or null
		// SAVING must be set before the loader field is reused for saving, because onDestroy skips
		// cancelling the loader while the status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		this.loader = new PlaylistLoader(playlist);
		if (this.loader == null)
			return;
		try {
			this.loader.save(this, filename);
		} catch (final IOException exception) {
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} // end catch
		setStatus(PlaylistStatus.SAVED);
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + NOTIF_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	} // end savePlaylist

	private void setStatus(final PlaylistStatus status) { // Save the current status of the playlist to shared preferences so that it can be read through readStatus.
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor prefs = settings.edit();
			if (prefs != null) {
				prefs.putString(PREF_STATUS, status.name());
				// commit is synchronous, so readStatus sees the new status as soon as this
				// returns.
				prefs.commit();
			} // end if
		} // end if settings is not null
	} // end setStatus

	private void broadcastError(final String filename, final String id) { // Broadcast an error intent to indicate the current status, filename, and playlist ID, if any.
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + NOTIF_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the status first, so this extra carries the reason for the failure.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		this.broadcastManager.sendBroadcast(intent);
	} // end broadcastError

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	} // end getLastPlaylist

	static boolean isExpanding(final ContextWrapper context) { // Returns whether the playlist is being expanded.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	} // end isExpanding

	static boolean isLoadingOrExpanding(final ContextWrapper context) { // Returns whether the playlist is currently being loaded or expanded.
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	} // end isLoadingOrExpanding

	static boolean isSavingOrExpanding(final ContextWrapper context) { // Returns whether the playlist is currently being saved or expanded.
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	} // end isSavingOrExpanding

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so none can be sent before
		// onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	} // end onCreate

	@Override
	public void onDestroy() { // If a loader or expander is still active, cancel it so it does not keep running after the service is destroyed.
		// A save in progress is left to finish rather than being marked cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
			this.loader.state = LoadState.CANCELLED; // Set to canceled to stop it.
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		super.onDestroy();
	} // end onDestroy

	@Override
	protected void onHandleIntent(final Intent intent) { // This method runs on a background thread, so it does not need to use an AsyncTask.
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECONDS); // Use the specified maximum age, or one day if not specified.
			if (filename == null || "".equals(filename)) { // Return an error when no filename is given.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} // end if the filename is blank or null
			final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// Cancellation is checked before the null result, so a cancelled load reports
			// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
			if (cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING); // Record and broadcast the cancellation.
				broadcastError(filename, null);
				return;
			} // end if loading or expanding was cancelled
			if (playlist == null) { // Notify any interested party that the loading failed.
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(ACTION_PREFIX + NOTIF_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(notLoadedIntent);
				return;
			} // end if the playlist failed to load
			if (playlist != null) {
				AudioService.onPlaylistLoaded(playlist);
				final Intent loadedIntent = new Intent();
				loadedIntent.setAction(ACTION_PREFIX + NOTIF_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// lastPlaylist is set before the broadcast, so receivers calling getLastPlaylist
				// get the new playlist.
				lastPlaylist = playlist;
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				this.broadcastManager.sendBroadcast(loadedIntent);
			} // end if a playlist was loaded
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = lastPlaylist; // Work on the playlist that was current when expanding started.
			if (playlist == null) { // Nothing to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} // end if there is no last playlist
			final String id = playlist.id;
			int expandedFilesResID = 0;
			int expandedTitlesResID = 0;
			int expandedDescriptionsResID = 0;
			int expandedTrackTypesResID = 0;
			Playlist expandedPlaylist = null;
			// All four IDs are expected. 0 is never a valid resource ID, and getStringArray throws
			// Resources.NotFoundException for it.
			expandedFilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			expandedTitlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			expandedDescriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			expandedTrackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filenameAfterExpanding = intent.getStringExtra(EXTRA_FILENAME);
			// A save needs the flag and a non-empty filename. A null filename passes this test,
			// but savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filenameAfterExpanding) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// A cancel that arrived through onStartCommand before this point skips the expansion
			// entirely.
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING); // Broadcast the cancellation and warn that the playlist was not expanded.
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					this.expander = new PlaylistExpander(playlist.id, playlist.title);
					if (this.expander != null) { // Get the expanded file, title, description and track type arrays.
						final String[] expandedFiles = resources.getStringArray(expandedFilesResID);
						final String[] expandedTitles = resources.getStringArray(expandedTitlesResID);
						final String[] expandedDescriptions = resources.getStringArray(expandedDescriptionsResID);
						final String[] expandedTrackTypes = resources.getStringArray(expandedTrackTypesResID);
						this.expander.description = playlist.description;
						this.expander.author = playlist.author;
						this.expander.category = playlist.category;
						this.expander.imageUrl = playlist.imageUrl;
						this.expander.ownerClassName = playlist.ownerClassName;
						expandedPlaylist = this.expander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
					} // end if the expander was created
				} // end if resources are not null
			} // end if there is a playlist to expand
			// A cancel during expand is checked before the result is used, so the result is
			// neither published nor saved.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING); // Record and broadcast the cancellation.
				broadcastError(null, id);
				return;
			} // if expand was cancelled
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist); // Notify the audio service before broadcasting and saving the expanded playlist.
				if (expandedPlaylist != null) {
					final Intent expandedPlaylistIntent = new Intent();
					expandedPlaylistIntent.setAction(ACTION_PREFIX + NOTIF_PLAYLIST_EXPANDED);
					expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// lastPlaylist is replaced before broadcasting, so receivers and a later SAVE
					// use the expanded playlist.
					lastPlaylist = expandedPlaylist;
					expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(expandedPlaylistIntent);
				} // end if an expanded playlist was returned
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filenameAfterExpanding);
			} else { // no expanded playlist was returned
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			} // end if expandedPlaylist is null
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again. It turns this into ERROR_SAVING when there is no
			// last playlist or the filename is null or blank.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(lastPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) { // Cancellation is handled in onStartCommand, not here, so do not trigger an error for a cancel action.
		} // handle other intent actions
	} // onHandleIntent

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) { // Handle cancellation here, since onHandleIntent processes intents one at a time and a queued cancel would arrive too late.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread while onHandleIntent may still be working; the volatile
			// fields make the flag and the cancel visible to it.
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = LoadState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			// The cancel intent is still passed to super below and queued, and the CANCEL branch
			// in onHandleIntent ignores it.
			stopSelf();
		} // end if the cancel action was received
		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	} // end onStartCommand
} // end class PlaylistManager
