/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a new playlist from the held one plus four string-array resources, and SAVE writes the held
 * playlist to a file. Each job records its progress in a status kept both in a field and in
 * private shared preferences, so static helpers such as isLoading can read it without a service
 * instance. Results go to AudioService and out as local broadcasts; failures send an ERROR
 * broadcast carrying the status. A CANCEL intent is acted on in onStartCommand by setting flags
 * that the running job checks. EXPAND and SAVE work on the static current playlist, which a
 * successful LOAD or setCurrentPlaylist supplies.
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

public class Radio197094_PlaylistManager
  extends IntentService
{
  /**
   * This is the same string getActionPrefix returns, and the broadcast actions below extend it
   * with "broadcast.", so the error action ends in "broadcast.ERROR".
   */
  private static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio197094.PlaylistManager.";
  private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
  private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  /**
   * Shared by all instances and by static callers. It is set by a successful LOAD or EXPAND or by
   * setCurrentPlaylist, and it is the source for EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
   * hence volatile.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * Holds the job that is running so that onStartCommand and onDestroy can cancel it from another
   * thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the value written to preferences. broadcastError reads this field, so setStatus has to
   * run before it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio197094_PlaylistManager()
  {
    super("Radio197094_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
   * accepted. Without the extra, onHandleIntent would use 86400000 ms, which is 24 hours.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197094.PlaylistManager.action.LOAD", null, context, Radio197094_PlaylistManager.class);
    intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  public static String getActionPrefix()
  {
    return "com.seltetra.radios.de.elsalvador.Radio197094.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here, and isSaving also treats it as saving, so both report true
   * during an expansion.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus currentStatus = readStatus(context);
    if ((currentStatus != PlaylistStatus.LOADING) && (currentStatus != PlaylistStatus.EXPANDING)) {
      return false;
    }
    return true;
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus currentStatus = readStatus(context);
    if ((currentStatus != PlaylistStatus.SAVING) && (currentStatus != PlaylistStatus.EXPANDING)) {
      return false;
    }
    return true;
  }
  
  /**
   * Returns null and leaves the status at LOADING if the loader reports cancelled. Otherwise the
   * status ends as STALE, FRESH, NOT_FOUND or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist result = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        long startTime = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // For example, a start time of 1,000,000 and a file timestamp of 900,000 give an age of
          // 100,000 ms, which is within an 86,400,000 limit, so the file is accepted. A timestamp
          // of 1,200,000 gives an age of -200,000 and sets STALE.
          long age = startTime - this.loader.timestamp;
          // A positive maximum age rejects files that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          result = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return result;
  }
  
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    // Reads the same file and key that setStatus writes, and returns UNKNOWN if nothing has been
    // written yet. valueOf throws IllegalArgumentException if the stored text is not a constant
    // name.
    SharedPreferences prefs = context.getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio197094.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    if (prefs != null)
    {
      if (prefs.contains("STATUS")) {
        result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
    // broadcast that carries the given filename.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      // The SAVING status also tells onDestroy to leave the loader alone.
      setStatus(PlaylistStatus.SAVING);
      // The loader wraps the playlist for writing and is kept in the field so that onStartCommand
      // can mark it cancelled.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(broadcast);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // The status is set first because broadcastError copies this.status into the intent.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio197094.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory("android.intent.category.DEFAULT");
    // The status is always included, while the filename and playlist id are added only when they
    // are non-null.
    broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(broadcast);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast in this class goes through this local manager, so receivers must register
    // with LocalBroadcastManager to get them.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress also uses the loader, and skipping it while SAVING keeps that save from
    // being marked cancelled.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Intents are handled one at a time on the worker thread, in the order they were started. An
    // unknown action does nothing.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.seltetra.radios.de.elsalvador.Radio197094.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Any of three signals counts as cancellation: the service flag set by CANCEL, a loader
          // marked cancelled, or an expander of this instance that was cancelled earlier.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            Intent broadcast;
            if (playlist != null)
            {
              if (playlist != null)
              {
                // AudioService is told about the playlist before currentPlaylist is replaced and
                // before the broadcast goes out.
                AudioService.onPlaylistLoaded(playlist);
                broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcaster.sendBroadcast(broadcast);
              }
              return;
            }
            broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory("android.intent.category.DEFAULT");
            // The status here tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(broadcast);
            return;
          }
          // CANCELLED_LOADING replaces the LOADING status that loadPlaylist leaves on
          // cancellation.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A null or empty filename is reported as a load error without reading anything.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.seltetra.radios.de.elsalvador.Radio197094.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // The playlist is read once into a local, so a concurrent setCurrentPlaylist cannot change
        // the source during the job.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          // Each id defaults to 0 when absent. All four arrays are read with these ids and passed
          // to the expander as files, titles, descriptions and track types, in that order.
          int filesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, and the save then ends in ERROR_SAVING through
          // savePlaylist's own check.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              // The expander is given the source's id, name and owner class name.
              this.expander.ownerClassName = sourcePlaylist.ownerClassName;
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander currentExpander = this.expander;
                expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // This is checked after expand returns, because CANCEL can call cancel() on the expander
          // from the main thread during the expansion.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist. currentPlaylist is replaced with it
            // below.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcaster.sendBroadcast(broadcast);
            }
            // The status then moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING, and
            // the save sends its own broadcast.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // With no current playlist, the error broadcast carries neither a filename nor an id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.seltetra.radios.de.elsalvador.Radio197094.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds now, which may come from the last LOAD or EXPAND. A
        // null playlist ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancellation is handled in onStartCommand
      if ("com.seltetra.radios.de.elsalvador.Radio197094.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as each start request arrives, before the intent is queued, so it
    // can reach a job already running on the worker thread.
    if ((intent != null) && ("com.seltetra.radios.de.elsalvador.Radio197094.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        // The LOAD job checks the loader's isCancelled and the cancelled flag after load returns
        // and reports CANCELLED_LOADING.
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      Playlist.PlaylistExpander currentExpander = this.expander;
      if (currentExpander != null) {
        currentExpander.cancel();
      }
      // stopSelf leads to onDestroy, which again cancels a loader or expander that is still
      // pending or running.
      stopSelf();
    }
    // The CANCEL intent is still passed to super and queued, where onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
