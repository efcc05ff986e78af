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
 * Handles loading, expanding and saving playlists.
 *
 */
public class Radio83060_PlaylistManager extends IntentService {
  /**
   * Actions, broadcasts and the preferences file are keyed on PACKAGE, while extras use
   * EXTRA_BASE. Senders and receivers must use these exact strings.
   */
  private static final String PACKAGE = "com.seltetra.radios.de.elsalvador.Radio83060.PlaylistManager";
  private static final String EXTRA_BASE = "com.seltetra.radios.de.elsalvador.PlaylistManager";
  static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
  static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
  private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
  static final String ACTION_LOAD = PACKAGE + ".action.LOAD";

  /**
   * These are suffixes only. The full broadcast action is PACKAGE + suffix, as sent below.
   */
  static final String BROADCAST_PLAYLIST_LOADED = ".broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = ".broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = ".broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_ERROR = ".broadcast.ERROR";
  static final String BROADCAST_PLAYLIST_SAVED = ".broadcast.PLAYLIST_SAVED";

  /**
   * The status is shared through this preferences file so that other components can read it with
   * readStatus().
   */
  public static final String PREF_NAME = PACKAGE;
  static final String PREF_STATUS = "STATUS";

  static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
  static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
  static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
  static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";

  /**
   * This field is static, so the playlist outlives each service instance and is shared with
   * callers of setCurrentPlaylist/getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because onStartCommand runs on the main thread while onHandleIntent
   * runs on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;

  /**
   * Creates a new {@link Radio83060_PlaylistManager} instance.
   */
  public Radio83060_PlaylistManager() {
    super("Radio83060_PlaylistManager");
  }

  /**
   * Gets an intent to load a playlist from file.
   * 
   * @param context The calling {@link Context}.
   * @param filename The file name of the playlist to load.
   * @return The requested {@link Intent}.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent result = new Intent(ACTION_LOAD, null, context, Radio83060_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    // 0 disables the age check. Without this extra, onHandleIntent falls back to a one-day maximum
    // age.
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return result;
  }

  /**
   * Gets the current status.
   * 
   * @return One of the {@link PlaylistStatus} values.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME,
        Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
      // Get the status from shared preferences
      String statusStr = sharedPreferences.getString(PREF_STATUS,
          PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException if the stored name is not a current constant, so
      // renaming a PlaylistStatus constant breaks previously stored values.
      result = PlaylistStatus.valueOf(statusStr);
    }
    return result;
  }

  /**
   * Gets the default prefix for the various actions.
   * 
   * @return The default prefix string.
   */
  public static String getActionPrefix() {
    return PACKAGE + ".";
  }

  /**
   * Sets the playlist that subsequent expand and save actions work on.
   * 
   * @param playlist The playlist to use.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Gets the playlist that was most recently loaded or expanded.
   * 
   * @return The most recent playlist, or null if none has been loaded/expanded yet.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Indicates whether the status is {@link PlaylistStatus#EXPANDING}.
   * 
   * @param context The calling {@link ContextWrapper}.
   * @return true if the status is {@link PlaylistStatus#EXPANDING}, false otherwise.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Indicates whether the status is {@link PlaylistStatus#LOADING} or
   * {@link PlaylistStatus#EXPANDING}.
   * 
   * @param context The calling {@link ContextWrapper}.
   * @return true if the status is {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}
   *         , false otherwise.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus statusVal = readStatus(context);
    return statusVal == PlaylistStatus.LOADING || statusVal == PlaylistStatus.EXPANDING;
  }

  /**
   * Indicates whether the status is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}
   * .
   * 
   * @param context The calling {@link ContextWrapper}.
   * @return true if the status is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING},
   *         false otherwise.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus statusVal = readStatus(context);
    return statusVal == PlaylistStatus.SAVING || statusVal == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Get an instance of the broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Loads a playlist from the specified file.
   * 
   * @param filename The file name of the playlist to load.
   * @param maxAgeMillisecs The maximum age in milliseconds of loaded playlists before they're
   *          regenerated.
   * @return A {@link Playlist} object that was read from the specified file, or null in case of an
   *         error.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    // Instantiate a PlaylistLoader for loading the playlist from file
    loader = new Playlist.PlaylistLoader();
    Playlist result = null;
    if (loader != null) {

      try {
        // Get the current time for checking the playlist age if necessary
        long now = System.currentTimeMillis();

        // Try to read the playlist file
        loader.load(this, filename);
  
        // If the loader was cancelled without an exception, the result stays null and the status
        // stays LOADING. If it failed, the status becomes ERROR_LOADING.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Playlist was loaded
  
          // maxAgeMillisecs == 0 means don't check expiration date
          long ageMillisecs = now - loader.timestamp;
          // Example: maxAge 86,400,000 and age 90,000,000 gives STALE. A timestamp in the future
          // (negative age) is also stale.
          if ((maxAgeMillisecs > 0) && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            // Invalid age or older than the maximum age
            setStatus(PlaylistStatus.STALE);
            // Returning null makes onHandleIntent broadcast PLAYLIST_NOT_LOADED with status STALE.
            return result;
          } else {
            result = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // This catch must stay before IOException, because FileNotFoundException is its subclass.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Writes a new playlist to the specified file.
   * 
   * @param playlist The playlist to write.
   * @param filename The file name of the playlist file.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    // A null playlist or a null/empty filename falls through to ERROR_SAVING.
    if (playlist != null && filename != null && !"".equals(filename)) {
      // Initialize a new playlist loader
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        // Write the playlist
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        // Broadcast that the playlist was saved
        Intent response = new Intent();
        response.setAction(PACKAGE + BROADCAST_PLAYLIST_SAVED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(response);
        // This return skips the error path below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // No valid playlist or IOException encountered
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Broadcasts an error together with the current status.
   * 
   * @param filename The file name involved, or null.
   * @param playlistId The ID of the playlist involved, or null.
   */
  private void broadcastError(String filename, String playlistId) {
    // Send an intent with information about the error
    Intent response = new Intent();
    response.setAction(PACKAGE + BROADCAST_ERROR);
    response.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is read when sending, so callers must call setStatus before broadcastError.
    response.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      response.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(response);
  }

  @Override
  public void onDestroy() {

    // Abort any ongoing operations
    if (status != PlaylistStatus.SAVING) {

      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    // Follow standard life cycle
    super.onDestroy();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onHandleIntent(final Intent intent) {

    // A null intent is ignored.
    if (intent != null) {

      final String action = intent.getAction();

      // Decide which action to perform
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);

        // Get the maximum age of the playlist. Default is 1 day.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

        // Don't load from blank filename
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Load the playlist from file
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

        // Don't do anything if cancelled
        if (cancelled || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {

          if (playlist != null) {
            AudioService.onPlaylistLoaded(playlist);
            Intent response = new Intent();
            response.setAction(PACKAGE + BROADCAST_PLAYLIST_LOADED);
            response.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before the broadcast, so receivers calling
            // getCurrentPlaylist() already see it.
            currentPlaylist = playlist;
            response.putExtra(EXTRA_FILENAME, filename);
            response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(response);
          }
          return;
        }

        // Send an intent with information about the error
        Intent response = new Intent();
        response.setAction(PACKAGE + BROADCAST_PLAYLIST_NOT_LOADED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        response.putExtra(EXTRA_STATUS, status.name());
        response.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(response);
        return;

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Get the current playlist so we can use parameters
        Playlist currentPlaylist = getCurrentPlaylist();
        if (currentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The ID is captured before expanding, for the error broadcasts that follow.
        final String currentPlaylistId = currentPlaylist.id;

        // Read parameters from the intent
        int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only an empty filename disables saving. A null filename passes this check, and
        // savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // Create the expanded playlist
        Playlist playlist = null;

        // Don't do anything if canceled
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        } else if (currentPlaylist == null) {
          // Send error
          playlist = null;
        } else {

          // Get the resources
          Resources resources = getResources();
          if (resources != null) {

            // Instantiate an expander for this purpose
            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
            expander.ownerClassName = currentPlaylist.ownerClassName;
            if (expander != null) {
              // Read the resource arrays
              String[] filenames = resources.getStringArray(filesResourceId);
              String[] titles = resources.getStringArray(titlesResourceId);
              String[] descriptions = resources.getStringArray(descriptionsResourceId);
              String[] trackTypes = resources.getStringArray(trackTypesResourceId);

              // Copy the settings of the current playlist to the expander


              // Now generate the expanded playlist from the resource arrays
              playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
            }
          }
        }

        // A cancel during expand() wins over any playlist it produced.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylistId);
          return;
        }

        // Check if we generated a new playlist
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          // This receives the expanded playlist, and runs before the static field is replaced.
          AudioService.onPlaylistExpanded(playlist);

          // Store and broadcast the expanded playlist
          if (playlist != null) {
            Intent response = new Intent();
            response.setAction(PACKAGE + BROADCAST_PLAYLIST_EXPANDED);
            response.addCategory(Intent.CATEGORY_DEFAULT);
            Radio83060_PlaylistManager.currentPlaylist = playlist;
            response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(response);
          }

          // Save the expanded playlist
          if (saveAfterExpanding) {
            // Saving runs after the EXPANDED broadcast, so the status moves on to SAVING, then
            // SAVED or ERROR_SAVING.
            savePlaylist(playlist, filename);
          }
        } else {

          // Send an intent with information about the error
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, currentPlaylistId);

        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // Get the current playlist
        Playlist currentPlaylist = getCurrentPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no current playlist, this broadcasts an error with ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread right away, so a cancel takes effect while onHandleIntent is
    // still busy with earlier work.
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
    // super queues every intent, including CANCEL, for onHandleIntent. CANCEL does nothing there.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Sets the current status both internally and for apps using {@link #readStatus(ContextWrapper)}
   * to find out the current status.
   * 
   * @param val A {@link PlaylistStatus} value.
   */
  private void setStatus(PlaylistStatus val) {
    // Save the status
    this.status = val;

    // Save the status in the shared preferences so other services can check
    SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, val.name());
        // commit() writes synchronously, so the status is stored before any broadcast that
        // follows.
        editor.commit();
      }
    }
  }

}
