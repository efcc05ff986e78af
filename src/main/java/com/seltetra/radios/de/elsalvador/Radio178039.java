/*
 * An Android activity that plays a radio playlist: it lists the tracks in a RecyclerView, drives a
 * bound AudioService through start intents, and reflects playback in a title, a time view, a seek
 * bar and play/pause buttons. onCreate either builds the playlist straight from resource arrays or
 * asks Radio178039_PlaylistManager to load or expand it. The manager hands the result over through
 * a static holder and announces it with local broadcasts that PlaylistManagerReceiver handles.
 * onStart binds the playback and cache services and registers three local receivers, and onStop
 * undoes all of it. AudioServiceReceiver updates the controls from service broadcasts, and
 * CacheSyncTask checks the cache entries against the files on disk in the background. Track info
 * is fetched while progress dialog 3 is shown and then displayed in dialog 2.
 */
package com.seltetra.radios.de.elsalvador;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list adapter, so refreshPlaylistView passes this activity to the
 * adapter for all three roles.
 */
public class Radio178039 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Set to true when the base class is asked to retain a non-configuration instance, and set
     * back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Together with pendingPermissionCode this records a ringtone action waiting on a permission
     * answer; -1 means nothing is waiting. Here it holds the action code (1 ringtone, 2
     * notification, 3 alarm), which is also used as the permission request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the list position of the track for the waiting ringtone action,
     * as set by handlePermissionForRingtone and requestWriteSettingsPermission.
     */
    private int pendingPermissionCode = -1;
    
    /**
     * Swatch color received in onToolbarSwatchReady; it is used only as the background of the
     * music controls layout.
     */
    private int toolbarColor;
    
    private static boolean initialized = true;
    /**
     * Replaced in onStart with the value read from PodcastPreferences, so this initial STREAM
     * value holds only until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One shared checker for all instances, used by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();
    /**
     * Lowercases "Radio" and appends "_event", so the result is "radio_event".
     */
    private static String sendAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Obtained in onCreate. Every receiver in this class is registered on it in onStart and
     * unregistered in onStop, so the receivers hear only broadcasts sent through this app's local
     * broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Mirrors AudioService broadcasts into the title, time view, seek bar, buttons and list rows.
     * It acts only while the service holds a playlist that isSameAs this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This check comes before the action is read, so state, position, title and error
            // broadcasts about another playlist all leave this screen untouched.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                    intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

                    // valueOf throws IllegalArgumentException for a name that matches no constant,
                    // and NullPointerException when the STATE extra is missing.
                    AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(state);
                    switch (stateValue) {
                        
                        // Preparing shows the service's title and the pause button and resets the
                        // position to the start. It passes true because the check above already
                        // proved that the service holds this playlist.
                        case Preparing:
                            
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }

                            updatePlayPauseButtons(true);

                            // The blinker may have left the time view invisible mid-blink;
                            // stopping it does not restore visibility, so the view is made visible
                            // explicitly.
                            if (timeBlinker != null && currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            
                            setCurrentTimeText("0:00");
                            
                            break;
                            
                        case Playing:
                            
                            // updateNowPlaying also schedules progressUpdater, which keeps the
                            // time and seek bar moving while the service plays.
                            updateNowPlaying();
                            
                            updatePlayPauseButtons(true);

                            if (timeBlinker != null && currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                            
                        case Paused:

                            // The buttons switch back to play, and the time view starts blinking
                            // to show the paused state; a Playing or Stopped broadcast stops the
                            // blinking again.
                            updatePlayPauseButtons(false);

                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                            break;
                            
                        case Stopped:
                            
                            // onStop nulls seekBar, so it is looked up again after a restart
                            // before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (timeBlinker != null && currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            
                            // The title is cleared only when it holds something other than the
                            // no_track text; a title already showing no_track is kept, and a null
                            // statusText is never cleared here.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws all rows. recyclerView is set in onCreate before
                    // onStart registers this receiver, so it is not null here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // Restarts CacheSyncTask so that each row's cache state (PLAYING, STREAMING,
                    // PAUSED or STOPPED) follows the new playback state.
                    updateCacheState();
                    
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {

                // The position is in the same unit as the seek bar progress and
                // getPosition. A missing extra gives 0.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                // The position goes to both the seek bar and the time text. The progress uses the
                // same value that TimeFormatter turns into text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentTimeString = TimeFormatter.format(position);
                    setCurrentTimeText(currentTimeString);
                    
                } else {
                    
                    // If there's no seek bar, just display the new position as text.

                    int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    String currentTimeString = TimeFormatter.format(position);
                    setCurrentTimeText(currentTimeString);
                }
                
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                
                // A null or empty text from the service is shown as the no_track string and not as
                // an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                    
                } else {

                    // While stopped, clear the text unless the title already shows "no track".

                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                // setTrackTitle also stores the text in statusText, which onSaveInstanceState
                // keeps and the Stopped handling above compares against no_track.
                setTrackTitle(nowPlayingText);
                
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do.
                
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                // An ERROR broadcast without a message leaves the current title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack rebinds when
     * it is false.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called for the playback connection, before the connection
     * arrives. This keeps onStart from binding twice, and lets onStop unbind a pending bind.
     */
    private boolean bindRequested = false;

    /**
     * Receives the AudioService binding requested by onStart or playTrack, adopts or hands over
     * the playlist, and runs any auto-play requested by the launch intent.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // The service is reached through the binder's serviceReference. The later steps
            // null-check audioService before use.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Shows what the service is already doing (title, time, buttons) before the playlist
            // is reconciled below.
            updateNowPlaying();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            // When the service holds a non-empty playlist that isSameAs ours, the service's
            // instance replaces ours, so this screen follows the service's current index and
            // state. An empty or missing service playlist is replaced by ours.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist(); // Audio service is playing this one.

                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (playlist.isSameAs(servicePlaylist)) {

                        playlist = servicePlaylist;
                        // playerType 3 is set with every setPlaylist and setAutoPlay
                        // call in this class, and it matches the PLAYER_TYPE extra 3 sent in the
                        // service intents.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack comes from the launch intent. The && binds tighter than ||, so the
                // track plays when the service is stopped, or paused on another playlist; for
                // example, a service paused on this same playlist is left paused. The request is
                // then dropped so it runs once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    int trackIndex = 0;
                    playTrack(trackIndex);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    private AudioService audioService;


    /**
     * Holds bindService's return value, so it is true once the bind request is accepted, even
     * before onServiceConnected runs.
     */
    private boolean cacheServiceBound;

    /**
     * Receives the AudioCacheService binding made in onStart and then starts the first cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // mergeFrom reads "audio_cache.dat" before setCacheFile switches the service to this
            // screen's own cache file. updateCacheState runs only after both calls, so the first
            // sync sees the merged entries.
            audioCacheService.mergeFrom("audio_cache.dat");
            audioCacheService.setCacheFile("Radio178039_cache.dat");
            updateCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both references are dropped when the cache service goes away; CacheSyncTask and
            // isCachedFile then see a null cache and do nothing.
            audioCacheService = null;
            playbackHelper = null;
        }
    };

    private AudioCacheService audioCacheService;


    private CacheSession playbackHelper;

    /**
     * Background pass that makes the cache service's entries for each playlist item agree with the
     * files on disk and with the service's playback state. It returns whether anything changed, so
     * the list is redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * The activity this task reads from and writes to; updateCacheState sets it before
         * execute, and doInBackground reads its fields directly on the worker thread.
         */
        Radio178039 radio;

        @Override
        protected final Object doInBackground(Object... args) {

            // Becomes true when any entry is corrected or a play state is written, which makes
            // onPostExecute redraw the list.
            boolean found = false;
            Playlist playlist = radio.playlist;
            AudioCacheService cache = radio.audioCacheService;
            AudioService audioService = radio.audioService;

            if (playlist != null && cache != null) {
                
                // The disk checks below look only at the files on disk, whatever the network state.
                boolean isOnWifi = NetworkState.isWifi();

                if (audioService != null) {
                    
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of against the service's current item.
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentServiceItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = playlist.size();
                    for (int i = 0; i < numItems; i++) {

                        // updateCacheState and onStop cancel earlier runs; the check between items
                        // ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {

                            String itemUri = item.uri;
                            boolean isServiceItem = item.isSameAs(currentServiceItem);

                            if (cache.contains(itemUri)) {
                                
                                CacheItem cacheItem = cache.getItem(itemUri);
                                // An entry marked cached whose file is gone has its downloaded
                                // mark cleared.
                                if (cacheItem.cached) { // User marked it cached.

                                    boolean isReallyCached = radio.isCachedFile(cacheItem.fileName);
                                    if (!isReallyCached) {
                                        cache.setDownloaded(itemUri, false);
                                        found = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean isReallyDownloaded = radio.isCachedFile(cacheItem.fileName);
                                    if (isReallyDownloaded) {
                                        cache.setDownloaded(itemUri, true);
                                    } else {
                                        cache.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    found = true;
                                }

                                // This cacheState comes from the CacheItem fetched before the
                                // setDownloaded or setState calls above. Changes made earlier in this
                                // iteration are therefore not seen by the QUEUED and PLAYING
                                // checks that follow.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (isOnWifi && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }

                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {

                                    if (!isSamePlaylist || !isServiceItem) {
                                        cache.setState(itemUri, CacheItem.CacheState.STOPPED);
                                        found = true;
                                    }
                                }
                            }

                            // This also runs for items the cache does not yet contain, so the
                            // service's current item always gets a PLAYING, STREAMING or PAUSED
                            // state. When the service is neither playing nor paused, continue
                            // skips setting found.
                            if (isSamePlaylist && isServiceItem) {

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cache.setState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setState(itemUri, CacheItem.CacheState.PLAYING);
                                    }

                                } else if (audioService.isPaused()) {
                                    cache.setState(itemUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                found = true;
                            }
                        }
                    }

                } else {

                    // Without a bound audio service, only the disk checks run; no play states are
                    // written.
                    int numItems = playlist.size();
                    for (int i = 0; i < numItems; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {

                            String itemUri = item.uri;
                            if (cache.contains(itemUri)) {

                                CacheItem cacheItem = cache.getItem(itemUri);
                                // Same rules as the branch above: a cached item whose file exists,
                                // or an item that is not in the DOWNLOADED state, is skipped
                                // without setting found.
                                if (cacheItem.cached) {

                                    boolean isReallyCached = radio.isCachedFile(cacheItem.fileName);
                                    if (isReallyCached) {
                                        continue;
                                    }

                                    cache.setDownloaded(itemUri, false);

                                } else {
                                    
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean isReallyDownloaded =  radio.isCachedFile(cacheItem.fileName);
                                    if (isReallyDownloaded) {
                                        cache.setDownloaded(itemUri, true);
                                    } else {
                                        cache.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                found = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task's result type is Object; onPostExecute unboxes
            // it.
            return new Boolean(found);
        }

        @Override
        protected final void onPostExecute(Object result) {

            boolean shouldUpdate = ((Boolean) result).booleanValue();
            // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task; the
            // isCancelled check is a second guard against redrawing after cancellation.
            if (!isCancelled() && shouldUpdate) {

                if (radio.recyclerView != null) {

                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The most recent sync task, or null after onStop; updateCacheState replaces it each time.
     */
    private CacheSyncTask cacheSyncTask;

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        if (cacheSyncTask != null) {
            // cancel(true) only marks the old task and interrupts its thread; it stops at its next
            // per-item check. execute runs tasks one after another on AsyncTask's default serial
            // executor, so the new task starts after the old one ends.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // radio must be set before execute, because doInBackground dereferences it straight away.
        cacheSyncTask.radio = this;
        cacheSyncTask.execute();
    }

    /**
     * Handles the answers from Radio178039_PlaylistManager: it adopts a loaded or expanded
     * playlist, falls back to expansion when loading fails, and stops the refresh spinner when an
     * expansion ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.seltetra.radios.de.elsalvador.Radio178039.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // This is computed before playlist is replaced. It is also true when the service
                // has no playlist at all, so an idle service takes the new playlist too.
                boolean isSamePlaylistPlaying = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isSamePlaylistPlaying = true;
                }

                // Repeat is the stored mode (OFF when none is stored), and shuffle comes from
                // getPlaylistMode, whatever the loaded list carried.
                SharedPreferences preferences = Radio178039.this.getPlayerPreferences();
                String savedRepeatMode = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
                // valueOf throws IllegalArgumentException when the stored name matches no
                // RepeatMode constant.
                Playlist.RepeatMode repeatMode = savedRepeatMode != null ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio178039.this.getPlaylistMode();

                // The playlist arrives through a static holder on the manager class and not as an
                // intent extra.
                Playlist loadedPlaylist = Radio178039_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters: the service's cursor and state are copied into the new
                    // playlist first, then the list is redrawn from it, and then it is saved with
                    // that cursor.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    // A service that had no playlist or the same one is given the new instance, so
                    // that both sides share one object.
                    if (isSamePlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingCurrentPlaylist()) {

                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
                
            } else if ("com.seltetra.radios.de.elsalvador.Radio178039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The saved playlist could not be loaded (for example, it was missing or older
                // than the age limit), so the playlist is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.seltetra.radios.de.elsalvador.Radio178039.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
                
            } else if ("com.seltetra.radios.de.elsalvador.Radio178039.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption as PLAYLIST_LOADED except that nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding; the refresh
                // spinner is then stopped.
                boolean isSamePlaylistPlaying = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isSamePlaylistPlaying = true;
                }
                
                SharedPreferences preferences = Radio178039.this.getPlayerPreferences();
                String savedRepeatMode = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = savedRepeatMode != null ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio178039.this.getPlaylistMode();

                Playlist loadedPlaylist = Radio178039_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (isSamePlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is collapsed even when the manager provided no playlist.
                hideRefreshAction();

            } else if ("com.seltetra.radios.de.elsalvador.Radio178039.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    
                    switch (status) {

                        // Load and save errors leave the screen as it is; only a failed expansion
                        // needs the spinner stopped.
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The playlist shown in the list. It is replaced by loaded or expanded playlists and, in
     * onServiceConnected, by the service's own instance when the two are the same playlist.
     */
    private Playlist playlist;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4; only share starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When true, the share item is always shown as a toolbar action with its icon; when false, it
     * is removed from the menu.
     */
    private boolean shareVisible = true;

    /**
     * One Toast is reused by showToast, so a new message replaces the one already on screen.
     */
    private Toast toast = null;

    private SeekBar seekBar;

    /**
     * Flipped on each blink tick. The value before the flip decides visibility, so successive
     * ticks alternate between visible and invisible.
     */
    private boolean timeBlinkOn = false;
    private TextView currentTimeView;

    private int primaryColor = -536870913;   // Placeholder until a color is applied.
    private int secondaryColor = -536870913;

    /**
     * Starts at -1 and is set to the default station index in onCreate. It supplies the station
     * name for share texts when no track text is available.
     */
    int stationId = -1;

    /**
     * The last text given to setTrackTitle; it is saved and restored with the instance state and
     * compared with no_track in the receiver.
     */
    private String statusText;

    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created on the main thread with the activity; the track info paths post to it so their
     * dialog work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick toggles the time view's visibility, making the time flash while paused. Stopping
     * the blinker does not reset the view, so every caller that stops it also sets the view to
     * VISIBLE.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = timeBlinkOn ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text and reposts itself every 1000 ms
     * while the service is playing. It stops on its own once playback ends. A position of -1 is
     * shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {

                    int millis = audioService.getPosition();
                    if (millis != -1) {

                        seekBar.setProgress(millis);
                        
                        String time = TimeFormatter.format(millis);
                        setCurrentTimeText(time);

                    } else {
                        
                        seekBar.setProgress(millis);
                        String time = "0:00";
                        setCurrentTimeText(time);
                    }

                    if (audioService.isPlaying()) {
                        // The next tick is posted on the view that exists: the seek bar here, the
                        // time view in the branch below. onDestroy removes the callback from both.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {

                    // If there's no seek bar, just display the new position as text.

                    int millis = audioService.getPosition();
                    if (millis != -1) {

                        String time = TimeFormatter.format(millis);
                        setCurrentTimeText(time);
                        
                    } else {

                        String time = "0:00";
                        setCurrentTimeText(time);
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in onCreateOptionsMenu; it is null when the menu has no refresh item or
     * has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * starts it then. It is saved with the instance state.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item; it is true for playlists that need
     * expansion.
     */
    private boolean refreshNeeded;
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Whether the playlist's track resources need expansion through the manager service; this
     * decides between loading and building directly, and whether onStop and onRestart save or
     * reload.
     */
    private boolean playlistExpandable;

    /**
     * Scroll offset of the track info dialog. It is saved while the dialog shows and reapplied in
     * onPrepareDialog; a new info result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These texts fill dialog 2. applyTrackInfo sets them, and they survive recreation through the
     * saved instance state, so a reshown dialog keeps its content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    boolean showingTrackInfo;

    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo", so a recreated
     * activity knows a fetch was running and onCreate loads the playlist with no age allowance.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info fetch; cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info came back empty. isNewBadHtml returns false for it,
     * so dialog 3 shows empty info without starting another StreamInfoTask. volatile makes a write
     * on one thread visible to others.
     */
    volatile String lastBadHtml;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is read only on first
     * creation and reset to -1 once handled.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no index is given, playback starts at track 0 once both the playlist and the
     * service are present; onCreate sets it to false.
     */
    private boolean autoPlayPending;

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {

        // Parent activity class names come from a resource array that the base class reads.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Radio178039_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // Asks the shared checker whether the parent is reachable under the "material" key.
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, reads auto-play only on first creation,
     * and then either builds the playlist or hands loading to the manager service. Playback itself
     * waits for the service binding made in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio178039_activity_title);

        // The stub is replaced by the radio_controls layout. With NO_ID, the inflated root keeps
        // the id from its own layout instead of taking one from the stub.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {

            controlStub.setLayoutResource(R.layout.radio_controls);

            controlStub.setInflatedId(ViewStub.NO_ID);
            View controlInflated = controlStub.inflate();
            if (controlInflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set and is wired to onClick; a layout
        // without a button simply gets no listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default station is used only while no station has been set yet.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean needGetTrackInfo = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending item means a fetch was running when the activity was destroyed; it changes
            // the age rule for the saved playlist below.
            if (pendingAudioItem != null) {
                needGetTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only when nothing was restored, so a rotation does not start the
        // auto-play track again.
        if (intent != null && savedInstanceState == null) {

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is not already loading, an expandable playlist is loaded from its
        // saved file, and any other playlist is built right here from the resource arrays.
        if (!Radio178039_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio178039_track_types,
                    R.array.Radio178039_track_files);

            if (playlistExpandable) {

                refreshNeeded = true;

                // Accept a saved playlist up to one day old unless track info is being shown or fetched.

                boolean playlistNoOlderThanOneDay = !showingTrackInfo && !needGetTrackInfo;
                // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms; when track info is shown or
                // being fetched, 0 is passed instead.
                long maxPlaylistAgeMillis = playlistNoOlderThanOneDay ? 1000L * 60L * 60L * 24L : 0L;
                loadPlaylist(maxPlaylistAgeMillis);

            } else {

                // The non-expandable path builds the playlist synchronously from four parallel
                // resource arrays, with shuffle taken from the preferences and repeat OFF, and
                // then shows it.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.path = "Radio178039/radio_playlist_416339_432666_178039";

                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this,
                        R.array.Radio178039_track_files,
                        R.array.Radio178039_track_titles,
                        R.array.Radio178039_track_descriptions,
                        R.array.Radio178039_track_types);

                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();

                playlist = trackExpander.build();

                refreshPlaylistView();
            }

        } else {

            // A load is already in progress and its broadcast will deliver the playlist, so only
            // the flags are set. After recreation they keep their restored values.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio178039_track_types,
                        R.array.Radio178039_track_files);

                refreshNeeded = playlistExpandable;
            }

            if (Radio178039_PlaylistManager.isExpanding(this)) {
                // If an expansion is running, the spinner is shown, or deferred until the menu
                // exists.
                showRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = windowManager.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1); // Resolve the color from the toolbar theme.
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The inner null check repeats the outer one; together they make share an always-shown
        // action with the share icon.
        if (shareVisible) {

            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when a refresh is possible; a spinner requested before the
        // menu existed is started now.
        if (refreshNeeded) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        // After the base class's delayed ad load, a banner is loaded again into the same content
        // layout.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onStart() {

        // Binds the services, registers the three receivers and refreshes the now-playing views.
        // onStop reverses each step, so the two must stay paired.
        super.onStart();

        // The player type preference is read again on every start.
        PlayerType type = PodcastPreferences.getPlayerType(this);
        playerType = type;

        // Both flags are checked so that a start arriving before the connection does not bind a
        // second time.
        if (!serviceBound && !bindRequested) {

            bindRequested = true;

            // The bind intent carries the START action and PLAYER_TYPE 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent audioIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this,
                    AudioService.class);

            audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Binds the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheServiceBound) {
            // The flag is set from bindService's result, so a refused bind is retried on the next
            // start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null; onStop unregisters and nulls
        // them, so every start registers fresh instances.
        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter ringToneFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            ringToneFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            ringToneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringToneFilter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio178039.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio178039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio178039.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio178039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio178039.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update track title views.

        updateNowPlaying();       
    }

    @Override
    protected void onStop() {

        // Saves the playlist, stops the cache sync, unbinds both services, unregisters every
        // receiver and drops the cached views. onStart relies on these flags and nulls to set
        // everything up again.
        super.onStop();

        // Only expandable playlists are saved, and not while the manager is already saving one.
        if (playlistExpandable && !Radio178039_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync is cancelled before the cache service is unbound, so it stops working against a
        // cache that is about to go away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was only requested is unbound as well; clearing both flags lets the next
        // onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are nulled so setTrackTitle, updateNowPlaying and the receiver look them up
        // again. updateNowPlaying rewrites the title only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {

        // The fetch is cancelled and the blink and progress ticks are removed from both views they
        // may be posted on, before the service reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingAudioItem = null;
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saves the list scroll position and the playlist's state and index whenever the activity
        // leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request code 50 is the one requestWriteSettingsPermission uses. If the permission was
        // granted, the stored action continues to the storage-permission step; otherwise it is
        // dropped.
        if (requestCode == 50) { // Write settings permission screen.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                    handlePermissionForRingtone(pendingRequestCode, pendingPermissionCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }
	
	@Override
    public void onBackPressed() {

		super.onBackPressed();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request codes 1, 2 and 3 are the ringtone action codes passed by
        // handlePermissionForRingtone, and pendingPermissionCode holds the item's list position.
        // The pending values are cleared whatever the result.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A restart re-runs the manager's last outcome: an expanded playlist is expanded again,
        // and a saved one is reloaded with a one-day age limit.
        if (playlistExpandable) {

            AdManager.reset();

            PlaylistStatus status = Radio178039_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                
            } else if (status == PlaylistStatus.SAVED) {

                // Accept a saved playlist up to one day old.

                long maxPlaylistAgeMillis = 1000L * 60L * 60L * 24L;
                loadPlaylist(maxPlaylistAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Records that a configuration-change instance is being retained; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Saves the track info state, refresh flags and title so onCreate can restore them. The
        // dialog's scroll offset is read only while the info dialog is showing.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {

            // Look up the scroll view in the inflated dialog content.

            View scrollViewSavedInstance = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewSavedInstance != null) {
                trackInfoScrollY = scrollViewSavedInstance.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled items return true. Every other item, including the shuffle items after their own
        // handling, is passed to the base class.
        boolean ret = true;

        Intent intent;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                
                // The list position is saved before the playlist is rebuilt through the manager
                // service.
                savePlaybackState();
                
                expandPlaylist();
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share: {

                // Share text is taken from the service's current track, then from the playlist's
                // current item, and finally from the station name. A service track with a
                // shareable URI gives the listening_to text, a space and the URI.
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {

                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 &&
                            !serviceText.equals(getString(R.string.no_track))) {

                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentItem);
                }

                if (nowPlayingText.length() == 0) {

                    // Fall back to the station name.

                    String radioStationName = StationNames.getName(this, stationId);
                    nowPlayingText = getString(R.string.listening_to, radioStationName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }
                break;
            }

            // The repeat items need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    ret = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    ret = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    ret = false;
                }
                break;
            }

            case R.id.shuffle_mode_off: {

                // Turn shuffle off, then let the base class handle the item too.

                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                ret = false;
                break;
            }

            case R.id.shuffle_mode_on: {

                // Turn shuffle on, then let the base class handle the item too.

                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                ret = false;
                break;
            }

            default: {
                ret = false;
                break;
            }
        }

        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onClick(View view) {

        // Dispatches by view id: play, pause and stop go to the service as intents. Previous and
        // next go to the service when it holds this playlist and otherwise only move the local
        // cursor.
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {

            if (audioService != null) {

                // The service is given this playlist before the play intent, and the intent
                // carries the playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                startService(audioIntent);

                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {

            // Uses the service only while it holds this playlist; otherwise only the local cursor
            // moves and the rows are redrawn, with no playback started.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // Toggles between sequential and shuffle based on the stored mode and announces the
            // new mode with a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the mode
            // counts as OFF, so the first press turns on ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent;

        Intent audioIntent;
        AudioItem audioItem;
        Playlist playlistVal;

        String itemUri;

        boolean ret = true;
        // The item id carries the list position of the row, and the group id selects the action,
        // matching the ids added in onCreateItemContextMenu.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            case 1: { // Ringtone.
                if (ringtoneEnabled) {
                    // Setting a sound needs permission to write system settings first; if it is
                    // missing, the user is asked to open the settings screen before the
                    // storage-permission step.
                    boolean allowed = canWriteSettings();
                    if (allowed) {
                        handlePermissionForRingtone(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }

            case 2: { // Notification.
                if (notificationEnabled) {
                    boolean allowed = canWriteSettings();
                    if (allowed) {
                        handlePermissionForRingtone(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }

            case 3: { // Alarm.
                if (alarmEnabled) {
                    boolean allowed = canWriteSettings();
                    if (allowed) {
                        handlePermissionForRingtone(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }

            case 4: { // Share.

                Intent shareIntent = null;

                if (shareEnabled) {

                    String shareText;

                    if (playlist != null) {

                        // The share text is built from the selected row, not the playing track,
                        // and falls back to the station name when the row gives no text.
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {

                            shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            case 6: { // Track info.
                if (playlist != null) {
                    // Only the item is remembered here; showing dialog 3 runs onPrepareDialog,
                    // which starts the info fetch.
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {

                        audioItem.type.isLiveStream();

                        pendingAudioItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Downloads a non-live, downloadable item and then plays it: the play intent is
            // wrapped in a PendingIntent that the cache service fires after caching.
            case 11: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            // Separate request codes from IdGenerator.next keep the play and retry
                            // PendingIntents from matching, and so from replacing, existing ones.
                            int intentId = IdGenerator.next();

                            playlistVal = playlist;

                            String title = audioItem.title;
                            audioIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null,
                                    Radio178039.this, AudioService.class);

                            audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
                            audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

                            if (playlistVal != null) {
                                audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", playlistVal.id);
                            }

                            audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio178039_PlaylistManager.getPackagePrefix());

                            if (title != null && !title.isEmpty()) {
                                audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                            }

                            // The play intent carries a PendingIntent that asks the manager to
                            // load this screen's saved playlist file.
                            Intent retryPlaylistIntent = Radio178039_PlaylistManager.createLoadIntent(this, "Radio178039_playlist.json");

                            PendingIntent retryPlaylistPendingIntent =
                                    PendingIntent.getService(this, IdGenerator.next(), retryPlaylistIntent, 0);

                            audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", retryPlaylistPendingIntent);

                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, intentId, audioIntent, 0);

                            if (pendingIntent != null) {

                                // When the cache service is bound it is called directly; otherwise
                                // the same download request is sent as a DOWNLOAD intent with the
                                // autoplay extras.
                                if (audioCacheService != null) {

                                    audioCacheService.download(audioItem.uri,
                                            false, // not streaming
                                            true,  // play after caching
                                            pendingIntent);

                                } else {

                                    // Cache the file and play it afterwards.

                                    String fromUri = audioItem.uri;
                                    intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
                                            fromUri);
                                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                sendAnalyticsEvent();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            // Downloads a non-live, downloadable item without playing it, directly or through a
            // DOWNLOAD intent when the service is not bound.
            case 12: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {

                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            if (audioCacheService != null) {

                                audioCacheService.download(audioItem.uri);

                            } else {

                                // Download without playing afterward.

                                String fromUri = audioItem.uri;
                                intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", fromUri);

                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound cache service; no intent is sent when it is unbound.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {

                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 18: {
                boolean notifyDataSetChanged = false;
                RecyclerView.Adapter adapter;

                if (audioService != null && playlist != null) {

                    // When the row is the service's current track on this playlist, playback is
                    // stopped before the item's cache count is set to 0; for any other row only
                    // the count is reset. Either path needs a service and a playlist.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setCount(playlist.getUri(position), 0);
                        }
                        notifyDataSetChanged = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setCount(playlist.getUri(position), 0);
                        notifyDataSetChanged = true;
                    }

                    if (notifyDataSetChanged) {

                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 16: {
                // Pause and stop act only on the row that is the service's current track of this
                // same playlist.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, Radio178039.this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, Radio178039.this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case 19: {
                if (playlist != null) {

                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {

                        itemUri = audioItem.uri;
                        // Deletes the item's cached files through the bound service, or with a
                        // DELETE intent when it is unbound.
                        if (audioCacheService != null) {
                            audioCacheService.delete(itemUri);
                        } else {

                            // Delete the cached files through the service.

                            intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 14:
            // Both groups simply play the selected row.
            case 15: {
                playTrack(position);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            default: {
                ret = super.onContextItemSelected(item);
                break;
            }
        }

        return ret;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor) {

        // -1 means no swatch, so the controls keep their background; the title color is passed on
        // either way, with -1 meaning the theme's color.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleTextColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {

        // No menu is built for an invalid index. The track info entry appears only for an existing
        // item, and the ringtone entry only on devices with telephony.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            
            if (isCellPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxPlaylistAgeMillis) {

        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio178039.PlaylistManager.action.LOAD", null,
                Radio178039.this, Radio178039_PlaylistManager.class);

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio178039_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);

        startService(intent);
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays and save it; the result
     * arrives as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio178039.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio178039_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.path = "Radio178039/radio_playlist_416339_432666_178039";

        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = shuffleMode;
        playlistExpander.repeatMode = repeatMode;
        playlistExpander.ownerClassName = getClass().getName();

        // The expander's settings reach the manager through its static holder, so they must be set
        // before startService. The resource ids travel as extras.
        Radio178039_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio178039_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio178039_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio178039_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio178039_track_types);

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio178039_playlist.json");

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view. With no menu item yet, refreshPending is set and
     * onCreateOptionsMenu starts it later.
     */
    private void showRefreshAction() {

        boolean startRefresh;

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startRefresh = false;

        } else {
            // No menu item yet; remember to start once the menu is created.
            startRefresh = true;
        }

        refreshPending = startRefresh;
    }

    private void hideRefreshAction() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's playlist object,
     * stores it as PLAYLIST_MODE, and shows the message if it is not empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist playlistVal;
        if (audioService != null) {
            playlistVal = audioService.getPlaylist();
        } else {
            playlistVal = null;
        }

        if (playlistVal != null) {
            playlistVal.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so getPlaylistMode reads the new value at once.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the repeat mode to the service, sets it on the playlist, and stores it as REPEAT_MODE,
     * which the playlist receiver reapplies to loaded playlists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A stored PLAYLIST_MODE wins; without one the mode comes from the local playlist, then the
     * service, and then SEQUENTIAL. valueOf throws IllegalArgumentException for an unknown stored
     * name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
                
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
                
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Neither result needs handling here.
            if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The checks run in order (storage mounted, playlist present, valid index, not a live stream,
     * telephony for ringtones), and each failure shows a message and returns. Only then is the
     * item sent to SetRingtoneService.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {

        AudioItem item = null;
        String message;

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            message = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            message = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        boolean onCell = isCellPhone();
        if (!onCell && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * The alarm type is handled before the switch; any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {

        int nameResId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * Refreshes the controls only while the service holds this playlist. The title is rewritten
     * only when trackTitleView is null, which is the case after onStop or playTrack. A position of
     * -1 shows as "0:00".
     */
    private void updateNowPlaying() {

        if (audioService != null && isPlayingCurrentPlaylist()) {

            if (audioService.hasTrack()) {
                
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                String time = "0:00";
                int millis = audioService.getPosition();
                if (millis != -1) {
                    time = TimeFormatter.format(millis);
                }
                setCurrentTimeText(time);

                // This schedules the first progress tick after 1000 ms, in place of a pending one.
                // Each tick reposts itself for as long as the service is playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }

            } else {
                String time = "0:00";
                setCurrentTimeText(time);
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Makes the service use activePlaylist, first copying the service's cursor and playback state
     * into it when the service holds another instance of the same playlist. A different playlist
     * makes it return without handing anything over.
     */
    private void syncServicePlaylist(Playlist activePlaylist) {

        if (audioService == null || activePlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {

            Playlist.isLoggingEnabled();

            // The shown callers set the playlist field to activePlaylist first, so it is compared
            // by identity. The cursor is only moved when the service holds another instance of
            // the same playlist.
            if (servicePlaylist != activePlaylist) {

                if (!servicePlaylist.isSameAs(activePlaylist)) {
                    return;
                }

                // The service's index is trusted only if its playlist item at that index is the
                // service's current item. For example, index 4 holding that item sets
                // activePlaylist's cursor to 4. Otherwise the item is searched for by identity,
                // then by URI, and if it is not found the cursor is left as it is.
                int serviceIndex = servicePlaylist.getCurrentIndex();
                if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
                        audioService.getCurrentItem())) {

                    // Find the service's current item in the active playlist.

                    serviceIndex = -1;

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        serviceIndex = activePlaylist.indexOf(item);
                        if (serviceIndex == -1) {
                            serviceIndex = activePlaylist.indexOfUri(item.uri);
                        }
                    }
                }

                if (activePlaylist.isValidIndex(serviceIndex)) {
                    activePlaylist.setCurrentIndex(serviceIndex);
                }
            }

            activePlaylist.playbackState = audioService.getState(); // Sync player state.
        }

        audioService.setPlaylist(activePlaylist);
        audioService.playerType = 3;
    }

    private void setCurrentTimeText(String timeString) {

        // The time view is looked up on first use; without one in the layout, the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Compares with isSameAs, not identity, and says nothing about whether anything is playing; it
     * is false when the service or playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist() {

        boolean samePlaylistPlaying = false;
        if (audioService != null && playlist != null) {

            // Check if audioService is playing this playlist.
            samePlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
        }

        return samePlaylistPlaying;
    }

    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {

        statusText = title;

        // The title view is looked up on first use, and statusText is updated even when no view
        // exists.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showPlay;
        boolean showPause;

        boolean samePlaylistPlaying = isPlayingCurrentPlaylist();

        // Pause shows only when playing this same playlist; in every other case play shows. The
        // two buttons are always opposite.
        if (isPlaying && samePlaylistPlaying) {
            showPlay = false;
            showPause = true;
        } else {
            showPause = false;
            showPlay = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the cursor, gives the service this playlist and sends a play intent for the index. The
     * item is taken from the adapter, so an index the adapter cannot resolve starts nothing.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem itemToPlay = audioAdapter != null ? audioAdapter.getItem(trackIndex) : null;

        if (itemToPlay != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent audioIntent =
                    new Intent(audioService.getPlayAction(), null, Radio178039.this,
                            audioService.getClass());
            audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
            startService(audioIntent);

            // trackTitleView is nulled so that updateNowPlaying rewrites the title for the new
            // track.
            trackTitleView = null;

            // When unbound, the play intent itself is used for binding, and the view update waits
            // for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist. It then
     * restarts the cache sync, restores the saved scroll position and runs any auto-play.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio178039));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        updateCacheState();

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Restores the first visible row stored under "listIndex" by savePlaybackState; 0 is
            // used when nothing is stored.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {

            // Same rule as onServiceConnected: play when the service is stopped, or paused on
            // another playlist. Without a service, autoPlayTrack stays set for onServiceConnected.
            if (autoPlayTrack >= 0) {

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {

                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private void savePlaybackState() {

        if (layoutManager != null) {

            // The first fully visible row is stored; -1, when no row is fully visible, is stored
            // as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The playlist's playback state and current index are stored together with
                        // the list position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts and the parentheses when all
     * three are empty. For example, title "Song", album "A" and year "1999" give "Song (A, 1999)".
     * The item's uri follows after a space when it has a link. Without a title the uri alone is
     * used. A non-empty result passes through the listening_to string; otherwise it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String ret = "";

        if (item != null) {

            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {

                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;

                boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
                boolean haveYear = itemYear != null && itemYear.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    itemTitle += " (";
                    if (haveAlbum) {
                        itemTitle += itemAlbum;
                        if (haveArtist) {
                            itemTitle += ", " + itemArtist;
                        }
                        if (haveYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else {
                        if (haveArtist) {
                            itemTitle += itemArtist;
                            if (haveYear) {
                                itemTitle += ", " + itemYear;
                            }
                        } else {
                            if (haveYear) {
                                itemTitle += itemYear;
                            }
                        }
                    }
                    itemTitle += ")";
                }

                ret = itemTitle;

                if (item.hasShareableUri()) {

                    // Append the item's address after the title.
                    if (ret.length() > 0) {
                        ret += " ";
                    }
                    ret += item.uri;
                }
            } else {
                String itemFilename = item.uri;
                if (itemFilename != null && itemFilename.length() > 0) {
                    ret = item.uri;
                }
            }
        }

        ret = ret.length() > 0 ? getString(R.string.listening_to, ret) : "";
        return ret;
    }

    /**
     * -1 takes the title color from the toolbar theme; if the theme has none, primaryColor keeps
     * its previous value. The color then tints the play, pause and stop icons and the title and
     * time text.
     */
    private void applyToolbarColors(int titleTextColor) {

        // -1 means the color is taken from the toolbar theme.

        if (titleTextColor == -1) {
            int styleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                titleTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
                primaryColor = titleTextColor;
            }
        } else {
            primaryColor = titleTextColor;
        }

        secondaryColor = primaryColor;

        // secondaryColor starts as primaryColor and is replaced by the theme's text color whenever
        // a toolbar theme exists.
        int styleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one listener, which tells them apart by the which argument; the
        // cancel listener covers dismissal by back or an outside tap.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }
	
	@Override
    public final void onItemClick(int position) {

        // Negative positions are ignored; any other position plays that track.
        if (position < 0) {
            return;
        }

        playTrack(position);

        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    private void savePlaylist() {

        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio178039.PlaylistManager.action.SAVE", null,
                Radio178039.this, Radio178039_PlaylistManager.class);

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio178039_playlist.json");

        // The playlist to save is handed over through the manager's static holder before the SAVE
        // intent starts.
        Radio178039_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private boolean canWriteSettings() {

        boolean allowed;
        // Below Android M the write-settings permission does not apply, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }

    private boolean isCellPhone() {

        boolean isPhone = true;

        // The device counts as a phone unless the telephony manager reports PHONE_TYPE_NONE; a
        // missing manager also counts as a phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = false;
        }
        return isPhone;
    }

    private SharedPreferences getPlayerPreferences() {
        // Player preferences (PLAYLIST_MODE and REPEAT_MODE) live in a named file, separate from
        // the activity's own preferences that hold listIndex.
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Called from CacheSyncTask's worker thread. It returns true only when the cache service is
     * bound, the name is not empty, and the service's path for it exists on disk.
     */
    private boolean isCachedFile(String fileName) {

        boolean isCachedOnDisk = false;
        AudioCacheService cache = audioCacheService;
        if (cache != null && fileName != null && fileName.length() > 0) {

            String filePath = cache.getFilePath(fileName);
            File tempFile = new File(filePath);
            boolean isLocal = tempFile.exists();
            if (isLocal) {
                isCachedOnDisk = true;
            }
        }

        return isCachedOnDisk;
    }

    private boolean isNewBadHtml(String html) {
        
        // A null URI never counts as new; any URI other than lastBadHtml does.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called with a fetch result. The dialog work is posted to the main thread, where the progress
     * dialog is removed, the fields are filled and the info dialog opens at the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        pendingAudioItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                    applyTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // A live stream whose info is missing or equal to TrackInfo2.empty() is
                    // remembered, so the next request for it shows empty info without fetching.
                    if (isNewBadHtml(item.uri) && item.type.isLiveStream()
                            && (info == null || info == TrackInfo2.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    // The track info helpers (Radio178039TrackInfoCallback, Radio178039ShowInfoRunnable) call these while they fill the info dialog's fields
    void clearTrackInfoLoading() {
        trackInfoTask = null;
    }

    /**
     * Clears the pending item; the shown dialog code no longer treats a fetch as running.
     */
    void refreshTrackInfoDisplay() {
        pendingAudioItem = null;
    }

    void updateTrackInfoViews() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    /**
     * With info present, the title gains two line separators and the song title, and the shoutcast
     * text lists status, listeners and bitrate. Artist, album and year are always emptied, so
     * onPrepareDialog hides those sections.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 info) {

        String text = "";

        if (info != null && info != TrackInfo2.empty()) {

            String eol = System.getProperty("line.separator");

            trackInfoTitle = item.title;
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle += eol + eol + info.getSongTitle();
            }

            // A non-zero status selects the online text, and zero selects offline.
            text = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
            text += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol;
            text += getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
            text += getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
            text += getString(R.string.metadata_bitrate, info.bitrate);

            trackInfoShoutcast = text;

        } else {

            trackInfoTitle = item.title;
            trackInfoShoutcast = text;
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Stores the pending action, then checks the storage permission: when missing, a rationale
     * dialog or a direct request follows, and onRequestPermissionsResult finishes the job. When
     * granted, the sound is set now and the pending values are cleared.
     */
    private void handlePermissionForRingtone(final int requestCode, final int itemPosition) {

        pendingRequestCode = requestCode;
        pendingPermissionCode = itemPosition;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read at click time from
                                        // pendingRequestCode, which still holds the action code
                                        // unless the dialog cleared it.
                                        ActivityCompat.requestPermissions(Radio178039.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        default: {
                                        pendingRequestCode = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                    }
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                            }
                        };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener, cancelListener);

            } else {
                // The action code (1, 2 or 3) becomes the permission request code that
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(Radio178039.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {

            switch (requestCode) {
                case 1: {
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
            }

            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Stores the pending action and asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, and any other choice drops the action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {

        pendingRequestCode = requestCode;
        pendingPermissionCode = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case 2: { // Track info.
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both mark the info dialog as closed, so it is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }

            case 3: { // Getting track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels a running fetch and clears the
                        // pending item. With no task running, the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Dialog 2 is filled from the track info fields; dialog 3 starts the info fetch for
        // pendingAudioItem.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each section's heading, line and text are shown only when its text is non-empty
                // and hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView;

                    // Look up the views in the inflated dialog content.

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View linearLayout;

                    linearLayout = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (linearLayout != null) {
                            linearLayout.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (linearLayout != null) {
                            linearLayout.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    linearLayout = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (linearLayout != null) {
                            linearLayout.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (linearLayout != null) {
                            linearLayout.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    linearLayout = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (linearLayout != null) {
                            linearLayout.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (linearLayout != null) {
                            linearLayout.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    linearLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (linearLayout != null) {
                            linearLayout.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (linearLayout != null) {
                            linearLayout.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    linearLayout = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (linearLayout != null) {
                            linearLayout.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descTextView != null) {
                            descTextView.setText(trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);

                            // The scroll offset is applied in a posted runnable so that it runs
                            // after the new text is laid out; it is reached only when a
                            // description exists.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {
                        
                        if (linearLayout != null) {
                            linearLayout.setVisibility(View.GONE);
                        }
                        
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        
                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                if (pendingAudioItem != null) {

                    final AudioItem item = pendingAudioItem;

                    TrackInfoCallback taskCallback;

                    // A live stream is fetched with StreamInfoTask unless its URI matches
                    // lastBadHtml, in which case empty info is shown directly.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {

                            pendingAudioItem = item;

                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio178039AudioLoadListener(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                            return;
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                            return;
                        }
                    }

                    pendingAudioItem = item;

                    taskCallback = new Radio178039TrackInfoCallback(this, item);

                    // An asset is read through its file descriptor at folder + "/" + uri. For
                    // example, folder "music" and uri "a.mp3" give "music/a.mp3", and an empty
                    // folder gives "a.mp3".
                    if (item.isAsset()) {

                        AssetInfoTask assetInfoTask = new AssetInfoTask(taskCallback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;

                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingAudioItem = null;
                            
                            if (handler != null) {
                                handler.post(new Radio178039ShowInfoRunnable(this, item));
                            }
                            return;
                        }
                    }

                    // Any other item is fetched remotely by its URI.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskCallback);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.uri});

                } else {
                    // No item is pending. Closing the progress dialog and saying so is posted, so
                    // it happens after showDialog returns and not while the dialog is being prepared.
                    if (handler != null) {
                        handler.post(new Radio178039ErrorRunnable(this));
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }
}
