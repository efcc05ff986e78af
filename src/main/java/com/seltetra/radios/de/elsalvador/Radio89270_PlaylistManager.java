/*
 * Loads a playlist file, expands the current playlist from string-array resources and saves a
 * playlist, each as an intent handled one at a time on the IntentService worker thread. Every step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll it through readStatus and its helpers. Outcomes go out as local broadcasts carrying the
 * filename, the playlist id or the status name. A successful load or expand stores the result in a
 * static field shared with getCurrentPlaylist and passes it to AudioService. Cancel intents act in
 * onStartCommand on the main thread by flagging the in-flight loader or expander.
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

public class Radio89270_PlaylistManager extends IntentService {

  /**
   * Action names are built from this prefix, which getActionPrefix exposes to other classes.
   */
  private static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio89270.PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  private static final String EXTRA_FILENAME = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
   * registered in this app see them.
   */
  protected static final String BROADCAST_PREFIX = "com.seltetra.radios.de.elsalvador.Radio89270.PlaylistManager.broadcast.";

  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  /**
   * setStatus stores the status name under PREF_STATUS in this preferences file, and readStatus
   * reads it back.
   */
  private static final String PREFS_NAME = "com.seltetra.radios.de.elsalvador.Radio89270.PlaylistManager";

  private static final String PREF_STATUS = "STATUS";

  /**
   * Static, so it outlives any one service instance; ACTION_SAVE and ACTION_EXPAND work on
   * whatever it holds when they run.
   */
  private static Playlist lastPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only onStartCommand sets this, and nothing in this class clears it, so later intents handled
   * by the same instance also see it as true.
   */
  private volatile boolean cancelled;
  /**
   * Shared by loading and saving: savePlaylist replaces it with a loader wrapping the playlist to
   * write.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;

  /**
   * A maximum age of 0 makes loadPlaylist accept a file of any age; without this extra
   * onHandleIntent falls back to 86400000 ms, one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio89270_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist() {
    return lastPlaylist;
  }

  /**
   * These helpers read the persisted status, not the instance field, so callers need no reference
   * to the running service.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns UNKNOWN when the preferences or the key are absent; a stored string that is not a
   * constant name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    lastPlaylist = playlist;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  public Radio89270_PlaylistManager() {
    super("Radio89270_PlaylistManager");
  }

  /**
   * Sends the current status name, so callers set the error status first; filename and id are
   * added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns null on cancel, failure, a missing file, an I/O error or a stale file. In the last
   * four cases the status says why; a cancelled load leaves it at LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before load runs, so the age is measured from when loading started.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled()) {
          // load was cancelled
          return playlist;
        }
        if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }
        // Example: timestamp 1000 and now 5000 give age 4000, which a maximum of 86400000 accepts
        // and a maximum of 3000 marks STALE; a negative age, from a timestamp after now, is
        // rejected whenever the maximum is positive.
        long playlistAgeMillisecs = now - loader.timestamp;
        // a non-positive maximum age accepts a playlist of any age
        if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
          playlist = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        } else {
          setStatus(PlaylistStatus.STALE);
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

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast sent by this class uses this manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader holds the playlist being written, so it is not marked cancelled
    // then.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isPending() || loader.isRunning()) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      Playlist playlist = null;
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set before the filename check, so a null or empty filename shows LOADING briefly and
        // then ends as ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // A cancelled load returns null with status still LOADING; this check turns it, or any
          // earlier cancel, into CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlist != null) {
            if (playlist != null) {
              // lastPlaylist is assigned before the broadcast is sent, so receivers calling
              // getCurrentPlaylist get the new playlist; the status stays FRESH.
              AudioService.onPlaylistLoaded(playlist);
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              lastPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          return;
        }
        // Reached only for a null or empty filename.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Works from a snapshot of the shared playlist; with none loaded the expand ends as
        // ERROR_EXPANDING with no id in the broadcast.
        final Playlist current = lastPlaylist;
        if (current != null) {
          String playlistId = current.id;
          int filesResId = 0;
          int titlesResId = 0;
          int descriptionsResId = 0;
          int trackTypesResId = 0;
          boolean saveAfterExpanding = false;
          String saveFilename = null;
          // All four array ids must be supplied: a missing one stays 0, and getStringArray throws
          // Resources.NotFoundException for it.
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          saveFilename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check, so saving can be requested with no filename;
          // savePlaylist then reports ERROR_SAVING.
          if (!"".equals(saveFilename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          } else if (current != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander gets the id and title, then the shuffle, repeat and owner settings of
              // current, so the built playlist keeps them.
              expander = new Playlist.PlaylistExpander(current.id, current.title);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                expander.shuffleMode = current.shuffleMode;
                expander.repeatMode = current.repeatMode;
                expander.ownerClassName = current.ownerClassName;
                playlist = expander.expand(files, titles, descriptions, trackTypeNames).build();
              }
            }
          }
          // Checked after expand returns, so a cancel arriving during expansion discards the built
          // playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Passes the built result, not current, the playlist expansion started from.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the shared one before receivers are told.
              lastPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Saving runs after the expanded broadcast; savePlaylist moves the status on from
            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, saveFilename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if (ACTION_SAVE.equals(action)) {
        // Saves the shared playlist; with no playlist or a null or empty filename the outcome is
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(lastPlaylist, filename);
        return;
      }
      // Cancel intents still reach this queue through super.onStartCommand; their work has already
      // been done in onStartCommand.
      if (ACTION_CANCEL.equals(action)) {
        return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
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
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * saved stays false on invalid input and on an IOException, so both paths end in ERROR_SAVING
   * and an error broadcast.
   */
  private void savePlaylist(final Playlist playlist, String filename) {
    boolean saved = false;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        saved = true;
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously, so readStatus sees the new value once this returns; blocking is
   * acceptable because it runs on the worker thread.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

}
