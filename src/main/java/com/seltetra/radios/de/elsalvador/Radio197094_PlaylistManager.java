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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand instead, because a queued intent would only run after the current
 * work finishes. Status is kept in SharedPreferences so other components can read it through
 * readStatus.
 */
public class Radio197094_PlaylistManager
  extends IntentService
{
  private static final String ACTION_PREFIX = "com.seltetra.radios.de.elsalvador.Radio197094.PlaylistManager.";
  private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
  private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  private static Playlist currentPlaylist = null;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio197094_PlaylistManager()
  {
    super("Radio197094_PlaylistManager");
  }
  
  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist. Any cached file is accepted
   * whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String paramString)
  {
    Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197094.PlaylistManager.action.LOAD", null, context, Radio197094_PlaylistManager.class);
    intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", paramString);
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
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading, and isSaving also counts it as saving, because an expand may end
   * in a save.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    if ((localPlaylistStatus != PlaylistStatus.LOADING) && (localPlaylistStatus != PlaylistStatus.EXPANDING)) {
      return false;
    }
    return true;
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    if ((localPlaylistStatus != PlaylistStatus.SAVING) && (localPlaylistStatus != PlaylistStatus.EXPANDING)) {
      return false;
    }
    return true;
  }
  
  /**
   * Returns null and leaves the status at LOADING if the loader reports cancelled. Otherwise the
   * status ends as STALE, FRESH, NOT_FOUND or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistFile = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.playlistFile != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The time is taken before load() so that the time spent reading does not count toward the
        // age.
        long l = System.currentTimeMillis();
        this.playlistFile.load(this, paramString);
        if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasFailed()))
        {
          // Example: max age 86,400,000 ms and a file stamped 90,000,000 ms before the start gives
          // STALE. A negative age means the stamp lies in the future.
          long age = l - this.playlistFile.timestamp;
          // A positive maximum age rejects files that are too old or dated in the future
          if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.playlistFile.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
        else if (this.playlistFile.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * The stored string must be a PlaylistStatus constant name; valueOf throws
   * IllegalArgumentException otherwise. With no stored entry the result is UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio197094.PlaylistManager", 0);
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    if (localSharedPreferences != null)
    {
      if (localSharedPreferences.contains("STATUS")) {
        localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return localPlaylistStatus;
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or a null or empty filename skips saving and reports ERROR_SAVING with an
   * error broadcast. An IOException during save ends the same way.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistFile == null) {
        return;
      }
      try
      {
        this.playlistFile.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", paramString);
        this.broadcaster.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Also updates the field that error and NOT_LOADED broadcasts read. commit() writes
   * synchronously, so readStatus in another component sees the new value at once.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.seltetra.radios.de.elsalvador.Radio197094.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // While saving, the loader is not marked cancelled, so a save in progress runs to the end. The
    // expander is cancelled in every state.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.playlistFile != null) && ((this.playlistFile.isPending()) || (this.playlistFile.isRunning()))) {
        this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.seltetra.radios.de.elsalvador.Radio197094.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str2 = paramIntent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
        // Without the extra the maximum age defaults to 86,400,000 ms (24 hours).
        long l = paramIntent.getLongExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str2 != null) && (!"".equals(str2)))
        {
          Playlist localPlaylist = loadPlaylist(str2, l);
          // cancelled is never cleared once set, so every later LOAD on this instance ends as
          // CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.playlistFile == null) || (!this.playlistFile.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            Intent localIntent;
            if (localPlaylist != null)
            {
              if (localPlaylist != null)
              {
                AudioService.onPlaylistLoaded(localPlaylist);
                localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                localIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = localPlaylist;
                localIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", str2);
                localIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
                this.broadcaster.sendBroadcast(localIntent);
              }
              return;
            }
            localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            localIntent.addCategory("android.intent.category.DEFAULT");
            // The status here tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            localIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS", this.status.name());
            localIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", str2);
            this.broadcaster.sendBroadcast(localIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str2, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str2, null);
        return;
      }
      if ("com.seltetra.radios.de.elsalvador.Radio197094.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 != null)
        {
          String str3 = localPlaylist1.id;
          boolean bool = false;
          // The four resource IDs default to 0. They must all be given, because getStringArray(0)
          // throws Resources.NotFoundException.
          int i = paramIntent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str4 = paramIntent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME");
          // A null filename passes this check. The later save then reports ERROR_SAVING.
          if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            bool = true;
          }
          Playlist localPlaylist2 = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            return;
          }
          else if (localPlaylist1 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
              this.expander.ownerClassName = localPlaylist1.ownerClassName;
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                // The expander takes these four values straight from the current playlist, so the
                // expanded playlist starts with the same ones.
                localPlaylist2 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
            }
          }
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str3);
            return;
          }
          if (localPlaylist2 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist. currentPlaylist is replaced with it
            // below.
            AudioService.onPlaylistExpanded(localPlaylist2);
            if (localPlaylist2 != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              localIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist2;
              localIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
              this.broadcaster.sendBroadcast(localIntent);
            }
            if (bool)
            {
              savePlaylist(localPlaylist2, str4);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str3);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.seltetra.radios.de.elsalvador.Radio197094.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds at this point, which may be an expanded playlist.
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancellation is handled in onStartCommand
      if ("com.seltetra.radios.de.elsalvador.Radio197094.PlaylistManager.action.CANCEL".equals(str1)) {}
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Runs on the main thread while the worker may be busy. The flags set here let a running load
    // or expand see the cancellation. The intent still reaches the queue, but onHandleIntent does
    // nothing with it.
    if ((paramIntent != null) && ("com.seltetra.radios.de.elsalvador.Radio197094.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null) {
        this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      Playlist.PlaylistExpander localPlaylistExpander = this.expander;
      if (localPlaylistExpander != null) {
        localPlaylistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
