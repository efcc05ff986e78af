/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a named playlist file, EXPAND
 * builds a larger playlist from the shared one using string-array resources, and SAVE writes the
 * shared playlist to a file. Results flow through a static shared playlist, AudioService callbacks
 * and local broadcasts. Each step's status is kept in a field and also persisted to
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it from
 * other components. A CANCEL intent is intercepted in onStartCommand on the main thread, which
 * flags and cancels the current loader or expander while the worker may still be busy.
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

public class Radio197021_PlaylistManager
  extends IntentService {
  /**
   * Static, so it outlives a single service instance. LOAD and EXPAND replace it, EXPAND and SAVE
   * read it, and other classes reach it through the static accessors.
   */
  private static Playlist sharedPlaylist;
  /**
   * Set by onStartCommand on the main thread and read by the worker thread, hence volatile;
   * nothing in this class resets it to false.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because the worker creates it while onStartCommand and onDestroy may cancel it from
   * the main thread. It keeps the last expander, so its cancelled state is also checked after
   * later loads.
   */
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Replaced on each load and each save, so a cancel reaches whichever loader was created most
   * recently.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Holds the last status passed to setStatus; broadcastError and the not-loaded broadcast send
   * its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio197021_PlaylistManager() {
    // Names the worker thread that IntentService runs onHandleIntent on.
    super("Radio197021_PlaylistManager");
  }
  
  /**
   * Builds a LOAD intent whose maximum age is 0, which turns off the staleness check in
   * loadPlaylist; a LOAD intent without this extra gets a one-day default instead.
   */
  static Intent createLoadIntent(Context ctx, String filename) {
    Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.action.LOAD", null, ctx, Radio197021_PlaylistManager.class);
    intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null on cancel, loader failure, staleness or I/O error. Only a fresh load records
   * FRESH. On cancel no status is written here, so the caller's
   * LOADING remains. A failure without cancel records ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // Stored in the field before loading so that onStartCommand or onDestroy can mark it cancelled
    // mid-load.
    loader = new Playlist.PlaylistLoader();
    Playlist pl = null;
    if (loader != null)
    {
      try
      {
        // The clock is read before load runs, so time spent loading counts toward the playlist's
        // age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if ((loader.isCancelled()) || (loader.hasFailed())) {
          if (!loader.isCancelled()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return pl;
        }
        // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is
        // 90000000, which exceeds the limit, so the result is STALE; with maxAgeMillis 0, any age
        // passes.
        long age = now - loader.timestamp;
        // a positive maximum age rejects playlists that are too old or dated in the future
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        pl = loader.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        return pl;
      }
      catch (FileNotFoundException fnf)
      {
        // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers can tell
        // the two apart.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException io)
      {
        io.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return pl;
  }
  
  /**
   * Reads the status that setStatus last committed to the same preferences file, so it works
   * without a service instance; with no stored value it returns UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      // Enum.valueOf throws IllegalArgumentException if the stored text is not the name of a
      // PlaylistStatus constant.
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Action and broadcast names in this class begin with this prefix; the extra keys use a
   * different one.
   */
  public static String getActionPrefix() {
    return "com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.";
  }
  
  /**
   * Lets other code supply the playlist that EXPAND and SAVE work on without a LOAD.
   */
  static void setSharedPlaylist(Playlist pl) {
    sharedPlaylist = pl;
  }
  
  /**
   * Writes pl through a new loader that wraps it, then announces success with PLAYLIST_SAVED
   * carrying the filename, or failure with an error broadcast.
   */
  private void savePlaylist(Playlist pl, String filename) {
    // A null playlist, such as a SAVE before any load, or a null or empty filename fails here
    // before any loader is made.
    if ((pl == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces the load loader in the field; onDestroy leaves this loader running while the status
    // is SAVING.
    loader = new Playlist.PlaylistLoader(pl);
    if (loader == null) {
      return;
    }
    try
    {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
    }
    catch (IOException io)
    {
      io.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * commit writes synchronously, so readStatus called elsewhere sees the new value once this
   * returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Sends ERROR with the current status, so callers set the specific failure status first; the
   * filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String plId) {
    Intent intent = new Intent();
    intent.setAction("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
    }
    if (plId != null) {
      intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", plId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper ctx) {
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    // EXPANDING counts as loading as well as LOADING.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    // EXPANDING counts here too, as it does in isLoading.
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled; every broadcast in this class goes through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A loader that is still loading or saving is marked cancelled, unless the status is SAVING,
    // in which case the save is left to run.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isLoading()) || (loader.isSaving()))) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    // A pending or running expander is cancelled, so the EXPAND branch reports CANCELLED_EXPANDING
    // once expand returns.
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.action.LOAD".equals(action))
      {
        // Recorded first so isLoading reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
        // Without the extra, the maximum age defaults to 86400000 ms, one day.
        long maxAge = intent.getLongExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist pl = loadPlaylist(filename, maxAge);
          // A cancel from onStartCommand, a cancelled loader, or an expander left cancelled by an
          // earlier EXPAND each end the load here, replacing whatever status loadPlaylist
          // recorded.
          if ((cancelled) || (((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (pl != null)
          {
            if (pl != null)
            {
              // AudioService receives the playlist before it becomes the shared one and before
              // PLAYLIST_LOADED is sent.
              AudioService.onPlaylistLoaded(pl);
              Intent playlistLoadedIntent = new Intent();
              playlistLoadedIntent.setAction("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.broadcast.PLAYLIST_LOADED");
              playlistLoadedIntent.addCategory("android.intent.category.DEFAULT");
              sharedPlaylist = pl;
              playlistLoadedIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
              playlistLoadedIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", pl.id);
              broadcastManager.sendBroadcast(playlistLoadedIntent);
            }
          }
          else
          {
            Intent playlistNotLoadedIntent = new Intent();
            playlistNotLoadedIntent.setAction("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistNotLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // The status is whatever loadPlaylist recorded, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            playlistNotLoadedIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", status.name());
            playlistNotLoadedIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
          }
        }
        else
        {
          // A null or empty filename never reaches the loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else
      {
        Playlist source;
        if ("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.action.EXPAND".equals(action))
        {
          // EXPAND works on the current shared playlist, so an earlier LOAD or setSharedPlaylist
          // must have set it.
          setStatus(PlaylistStatus.EXPANDING);
          source = sharedPlaylist;
          if (source != null)
          {
            String sourcePlId = source.id;
            // Each resource id defaults to 0 and is passed unchanged to getStringArray, so the
            // intent must carry all four ids.
            int expandedFilesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0);
            int expandedTitlesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0);
            int expandedDescriptionsResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int expandedTrackTypesResId = intent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            
            String filename = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
            // A null filename passes the empty check, so if SAVE_AFTER_EXPANDING is true the save
            // is still attempted and savePlaylist records ERROR_SAVING.
            boolean persistAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            
            Playlist expanded = null;
            // A cancel that arrived before expansion started skips the work entirely.
            if (cancelled)
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, source.id);
              return;
            }
            else
            {
              if (source != null)
              {
                Resources resources = getResources();
                if (resources != null)
                {
                  // The expander starts with the source's id and name and also copies its
                  // description, category, author, image and owner class name, so the expanded
                  // playlist keeps the source's metadata.
                  expander = new Playlist.PlaylistExpander(source.id, source.name);
                  if (expander != null)
                  {
                    String[] expandedFiles = resources.getStringArray(expandedFilesResId);
                    String[] expandedTitles = resources.getStringArray(expandedTitlesResId);
                    String[] expandedDescriptions = resources.getStringArray(expandedDescriptionsResId);
                    String[] expandedTrackTypes = resources.getStringArray(expandedTrackTypesResId);
                    
                    expander.description = source.description;
                    expander.category = source.category;
                    expander.author = source.author;
                    expander.image = source.image;
                    expander.ownerClassName = source.ownerClassName;
                    
                    expanded = expander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                  }
                }
              }
            }
            // A cancel during expand is checked before the result is used, so a cancelled
            // expansion never becomes the shared playlist.
            if ((expander != null) && (expander.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, sourcePlId);
              return;
            }
            if (expanded != null)
            {
              // EXPANDED is recorded before AudioService and receivers are told, and the expanded
              // playlist then replaces the shared one.
              setStatus(PlaylistStatus.EXPANDED);
              
              // AudioService is given the expanded playlist.
              AudioService.onPlaylistExpanded(expanded);
              if (expanded != null)
              {
                Intent playlistExpandedIntent = new Intent();
                playlistExpandedIntent.setAction("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                playlistExpandedIntent.addCategory("android.intent.category.DEFAULT");
                sharedPlaylist = expanded;
                playlistExpandedIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                broadcastManager.sendBroadcast(playlistExpandedIntent);
              }
              // The save runs after the broadcast, so the status moves on from EXPANDED to SAVING
              // and then to SAVED or ERROR_SAVING.
              if (persistAfterExpanding) {
                savePlaylist(expanded, filename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              // The source id is included so receivers know which playlist failed to expand.
              broadcastError(null, sourcePlId);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            // With no shared playlist there is no id to report.
            broadcastError(null, null);
          }
        }
        else if ("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.action.SAVE".equals(action))
        {
          setStatus(PlaylistStatus.SAVING);
          // savePlaylist sets SAVING again and handles a null shared playlist or a missing
          // filename.
          savePlaylist(sharedPlaylist, intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.action.CANCEL".equals(action)) {}
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel can take effect while
    // onHandleIntent is still busy with an earlier intent.
    if ((intent != null) && ("com.seltetra.radios.de.elsalvador.Radio197021.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        // The loader's state is set directly, as onDestroy also does.
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf asks the system to stop the service, which leads to onDestroy; the intent is
      // still passed to super below.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
