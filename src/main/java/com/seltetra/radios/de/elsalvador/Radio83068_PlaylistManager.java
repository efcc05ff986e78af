/*
 * Runs playlist loading, expansion and saving as queued intents on the IntentService worker
 * thread, and reports each result through local broadcasts. Progress is kept as a status name in a
 * private SharedPreferences file, so other components can query it through readStatus and the
 * isLoading, isSaving and isExpanding helpers. The static loadedPlaylist holds the result of a
 * load or expand, and the EXPAND and SAVE actions read it, so they need a prior load or a
 * setLoadedPlaylist call. CANCEL is handled in onStartCommand on the calling thread, which sets
 * flags that the worker reads, which is why those fields are volatile.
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
import java.util.concurrent.TimeUnit;

public class Radio83068_PlaylistManager extends IntentService {

  /**
   * onHandleIntent matches actions with equals against the four strings built from this prefix, so
   * an intent must carry the full action string; getActionPrefix exposes the prefix to other
   * classes.
   */
  private static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio83068.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private LocalBroadcastManager broadcastManager;

  /**
   * Written by onStartCommand on the calling thread and read on the worker thread in
   * onHandleIntent, so volatile makes a cancel visible to work already in progress.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;

  /**
   * In-memory copy of the last status passed to saveStatus. broadcastError and the not-loaded
   * broadcast send its name, and onDestroy reads it to leave a save in progress uncancelled.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so a loaded or expanded playlist stays available after this service instance is
   * destroyed, and a later EXPAND or SAVE intent can use it.
   */
  private static Playlist loadedPlaylist;


  public Radio83068_PlaylistManager() {
    super("Radio83068_PlaylistManager");
  }

  /**
   * Returns null on cancel, failure, stale file, missing file or I/O error, and the saved status
   * says which (a cancelled load leaves LOADING). A maxAgeMillis of 0 or less skips the age check.
   */
  private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;

    if (loader != null) {
      try {
        // The time is taken before load runs, so age is measured from the start of this call
        // against loader.timestamp.
        final long timestamp = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          // cancelled or failed: nothing to return
          if (loader.hasFailed()) saveStatus(PlaylistStatus.ERROR_LOADING);
        } else {
          final long age = timestamp - loader.timestamp;
          // A negative age counts as stale as well. With a 24 h limit, a file 25 h old gives
          // STALE, while one 2 h old is built and marked FRESH.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            saveStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.createPlaylist(this);
            saveStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException and must be caught first; otherwise a
        // missing file would be reported as ERROR_LOADING rather than NOT_FOUND.
        saveStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        saveStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Lets other code set the playlist that a later EXPAND or SAVE intent will use, without running
   * a load first.
   */
  static void setLoadedPlaylist(Playlist playlist) {
    Radio83068_PlaylistManager.loadedPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, so a caller that checks either one
   * treats an expansion in progress as busy.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Reads the same file and key that saveStatus writes, so the result follows the last committed
   * status even from another service instance; a missing key gives UNKNOWN. A stored name that
   * matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context
        .getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio83068.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      String statusName = preferences.getString("STATUS",
          PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  /**
   * A null playlist, a null filename or an empty filename skips the write, and so does an
   * IOException; each of these ends in ERROR_SAVING plus an error broadcast that carries the
   * filename only if it is non-null. On success the status becomes SAVED and PLAYLIST_SAVED
   * carries the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean error = false;
    if (playlist != null && filename != null) {
      if (!"".equals(filename)) {
        // SAVING is recorded before the write, so onDestroy does not mark the loader cancelled
        // while it is saving.
        saveStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
          try {
            loader.save(this, filename);
            saveStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio83068.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          } catch (IOException e) {
            e.printStackTrace();
            error = true;
          }
        }
      } else {
        error = true;
      }
    } else {
      error = true;
    }

    if (error) {
      saveStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The field is updated before the write so that broadcastError sees the new status; commit
   * writes synchronously, so a readStatus that follows this call sees the value.
   */
  private void saveStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences = this
        .getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio83068.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra is the current status field, so callers first call saveStatus with the error
   * kind; the filename and playlist ID extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.seltetra.radios.de.elsalvador.Radio83068.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any intent is handled, because every result is sent through this
    // app-local broadcast manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A pending or running loader is marked CANCELLED unless the last status is SAVING; a pending
    // or running expander is cancelled either way.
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
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {

        // LOADING is recorded first, so isLoading reports true for the whole load; if the MAX_AGE
        // extra is missing the limit is 24 h, and createLoadIntent passes 0, which turns the age
        // check off.
        saveStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
        final long maxAgeMillis = intent.getLongExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS",
            TimeUnit.HOURS.toMillis(24));

        // A null or empty filename ends the action at once with ERROR_LOADING and an error
        // broadcast, and no loader is created.
        if (filename == null || "".equals(filename)) {
          saveStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

        // Any of the three cancel sources (the service flag, the loader or an expander) turns the
        // result into CANCELLED_LOADING, even when a playlist was built.
        if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander
            .isCancelled())) {
          if (playlist != null) {
            if (playlist != null) {
              // AudioService is notified and loadedPlaylist is set before the broadcast, so a
              // receiver of PLAYLIST_LOADED can already read the playlist through
              // getLoadedPlaylist.
              AudioService.onPlaylistLoaded(playlist);
              Intent resultBroadcast = new Intent();
              resultBroadcast.setAction("com.seltetra.radios.de.elsalvador.Radio83068.PlaylistManager.broadcast.PLAYLIST_LOADED");
              resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = playlist;
              resultBroadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
              resultBroadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(resultBroadcast);
            }
          } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.seltetra.radios.de.elsalvador.Radio83068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status that loadPlaylist left, so a receiver can tell a stale file
            // (STALE) from a missing one (NOT_FOUND) or a read error (ERROR_LOADING).
            broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          saveStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {

        saveStatus(PlaylistStatus.EXPANDING);
        boolean error = false;
        boolean resave = false;
        String filename = null;
        Playlist playlist = null;
        Playlist unexpandedPlaylist = loadedPlaylist;

        // With no loaded playlist the action fails with ERROR_EXPANDING and an error broadcast
        // that has neither a filename nor an ID.
        if (unexpandedPlaylist != null) {

          final String unexpandedId = unexpandedPlaylist.id;
          // The four resource IDs default to 0 when absent, and getStringArray with an ID of 0
          // throws Resources.NotFoundException.
          final int filesResId = intent
              .getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent
              .getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent
              .getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent
              .getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
          // A resave needs a non-empty filename and SAVE_AFTER_EXPANDING set to true. A null
          // filename passes the first test, since "".equals(null) is false, so with the flag set
          // savePlaylist then reports ERROR_SAVING.
          resave = !("".equals(filename));
          resave = resave && intent
              .getBooleanExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          // A cancel that arrives before expansion starts returns here, so no expander is built
          // and no resave happens.
          if (cancelled) {
            error = true;
            saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unexpandedPlaylist.id);
            return;
          } else if (unexpandedPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {

              // The new expander keeps the ID and title of the loaded playlist and copies its
              // description, image URL, author and owner class, so the expanded playlist replaces
              // it under the same ID.
              expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                  unexpandedPlaylist.title);
              if (expander != null) {

                final String[] files = resources
                    .getStringArray(filesResId);
                final String[] titles = resources
                    .getStringArray(titlesResId);
                final String[] descriptions = resources
                    .getStringArray(descriptionsResId);
                final String[] trackTypeStrings = resources
                    .getStringArray(trackTypesResId);

                expander.description = unexpandedPlaylist.description;
                expander.imageUrl = unexpandedPlaylist.imageUrl;
                expander.author = unexpandedPlaylist.author;
                expander.ownerClassName = unexpandedPlaylist.ownerClassName;

                playlist = expander.expand(files, titles, descriptions,
                    trackTypeStrings).build();
              }
            }
          }

          // Cancellation is checked before success, so an expander cancelled while running gives
          // CANCELLED_EXPANDING even if build returned a playlist.
          if (expander != null && expander.isCancelled()) {
            error = true;
            saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unexpandedId);
          } else if (playlist != null) {
            saveStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent resultBroadcast = new Intent();
              resultBroadcast.setAction("com.seltetra.radios.de.elsalvador.Radio83068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces loadedPlaylist, so a later SAVE writes the expanded
              // form.
              loadedPlaylist = playlist;
              resultBroadcast
                  .putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(resultBroadcast);
            }
          } else {
            error = true;
            saveStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, unexpandedId);
          }
        } else {
          error = true;
          saveStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

        // The resave runs only after the EXPANDED broadcast has gone out and only when no error
        // was flagged, so its SAVING and SAVED statuses overwrite EXPANDED.
        if (resave && !error && playlist != null) {
          savePlaylist(playlist, filename);
        }
      } else if (ACTION_SAVE.equals(action)) {
        saveStatus(PlaylistStatus.SAVING);
        // Saves whatever loadedPlaylist holds at this moment; if it is null, savePlaylist reports
        // ERROR_SAVING.
        final Playlist playlist = loadedPlaylist;
        final String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs before the intent is queued, so a cancel takes effect on work already
      // running on the worker thread; the intent is still passed to super, and onHandleIntent
      // later ignores it.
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

  static Intent createLoadIntent(Context context, String filename) {
    // 0 disables the age check
    final long maxAgeMillis = 0L;
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Radio83068_PlaylistManager.class);
    intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    return intent;
  }
}
