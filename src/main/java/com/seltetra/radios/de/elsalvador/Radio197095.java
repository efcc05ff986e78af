/*
 * Shows one radio playlist, controls its playback through a bound audio service, and tracks
 * downloads of its items through a bound cache service. onCreate builds the playlist from resource
 * arrays or asks the playlist manager service to load or expand it. The manager's answer arrives
 * as a local broadcast to PlaylistManagerReceiver, which stores the playlist, syncs it with the
 * audio service and refreshes the RecyclerView. onStart binds both services and registers the
 * receivers, and onStop saves the playlist, cancels the cache sync task, unbinds and unregisters,
 * so the screen only reacts to playback while started. Playback commands go out as start-service
 * intents, state, position and title changes come back through AudioServiceReceiver, and row
 * context menus drive sound setting, sharing, downloads and a track info dialog.
 */
package com.seltetra.radios.de.elsalvador;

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
import android.support.v4.content.ContextCompat;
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
 * Activity that is its own click listener for the transport buttons and its own row click and row
 * context menu listener for AudioListAdapter. Most fields are used on the main thread.
 * CacheSyncTask reads playlist, cacheService and audioService from a worker thread, and
 * progressUpdater runs on the main thread through View.postDelayed.
 */
public class Radio197095 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Handles the audio service's state, position, now-playing text and error broadcasts. Every
     * broadcast is dropped while the service holds some other playlist, so another screen's
     * playback does not change this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of an AudioService.PlaybackState constant,
                // since Enum.valueOf throws for any other string.
                switch (Enum.valueOf(AudioService.PlaybackState.class, stateStr)) {
                    // Preparing resets the display for a new track: the title comes from the
                    // service, the pause button shows, the time stops blinking, and the time and
                    // seek bar go back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing refreshes the position and restarts the once-a-second progress loop
                    // through updateNowPlaying, which also fetches the title when the title view
                    // reference was cleared.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blinker, whose runnable flips the time view between
                    // visible and invisible on each tick so the frozen time flashes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here; when the layout
                        // has no seek bar only the time text is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it currently shows the no-track
                        // text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows and restarts the cache sync, which writes
                // PLAYING, STREAMING or PAUSED for the playing row and STOPPED for rows that no
                // longer play. recyclerView is set in onCreate and must not be null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                // The position extra goes both to the seek bar progress and, formatted by
                // TimeFormatter, to the time text, so both use the same unit; without a seek bar
                // only the text changes.
                int position = 0;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to the no-track string. A non-empty text that arrives
                // while the service is stopped is replaced by an empty title unless the title
                // currently shows the no-track string. Example: stopped with a blank title, the
                // text "Song" still gives a blank title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title alone.
                String errorMsg = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        // cancel(true) stops the old task's loop at its next isCancelled check and keeps its
        // onPostExecute from running, so only the newest task redraws the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reaches the activity's playlist, cache service and audio service through this
        // field, so it must be set before execute.
        cacheTask.radio = this;
        cacheTask.execute();
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        Radio197095 radio;

        /**
         * Runs on a worker thread. It reads the three references once into locals, so a service
         * that disconnects mid-run does not swap the objects it works on, and it returns Boolean
         * true when any cache entry was rewritten. Without a cache service or playlist it changes
         * nothing and returns false.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = radio.playlist;
            AudioCacheService cacheService = radio.cacheService;
            AudioService audioService = radio.audioService;
            boolean playlistChanged = false;
            if (playlist != null && cacheService != null) {
                // Files count as present only while external storage is mounted; otherwise every
                // entry marked cached is treated as gone and reset below.
                boolean checkFiles = "mounted".equals(Environment.getExternalStorageState());
                // Queued downloads start only while the network is available; otherwise they stay
                // queued for a later run.
                boolean autoDownload = NetworkState.isAvailable();
                if (audioService != null) {
                    // playlistPlaying compares by isSameAs, not by identity, so a reloaded copy of
                    // the same list still matches the service's playlist.
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem playingItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean thisTrackPlaying = item.isSameAs(playingItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // Entry marked cached: when its file is absent, or storage is not
                                // mounted, the downloaded flag is cleared.
                                if (cacheItem.cached) {
                                    if (!(checkFiles && radio.hasCachedFile(cacheItem.fileName))) {
                                        cacheService.setDownloaded(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkFiles && radio.hasCachedFile(cacheItem.fileName)) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                // Queued items start downloading only when they are downloadable
                                // and not live streams. A row left in PLAYING or STREAMING that is
                                // not the playing track of the service's current playlist becomes
                                // STOPPED. Example: the service moves from row 2 to row 3; row 2
                                // still says PLAYING and is set to STOPPED here, and row 3 gets
                                // its state in the next step.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !thisTrackPlaying)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            // The playing row's state is taken from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. When the service
                            // neither plays nor is paused, continue leaves the row as it is. This
                            // step runs for rows unknown to the cache service too.
                            if (playlistPlaying && thisTrackPlaying) {
                                CacheItem.CacheState cacheState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(uri, cacheState);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, and playback states are
                    // left unchanged.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (checkFiles && radio.hasCachedFile(cacheItem.fileName)) {
                                        // A cached entry whose file is present needs nothing, so
                                        // continue skips the change flag.
                                        continue;
                                    }
                                    cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkFiles && radio.hasCachedFile(cacheItem.fileName)) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after a task that was not cancelled, and redraws only when the
         * worker reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private static boolean enabled = true;
    /**
     * Checker used by isParentReachable.
     */
    private static AndromoActivity.ActivityChecker featureChecker = new AndromoActivity.ActivityChecker();

    /**
     * Station index; -1 until onCreate takes the default from StationNames. It names the station
     * in the share text when an item gives no text.
     */
    int stationId = -1;
    /**
     * Pending sound request: 1 ringtone, 2 notification sound, 3 alarm, -1 none. It doubles as the
     * storage permission request code, and together with trackIndex it outlives the permission
     * dialogs and the write-settings screen until onRequestPermissionsResult or onActivityResult
     * consumes it.
     */
    private int requestType = -1;
    private int trackIndex = -1;
    /**
     * Player type preference, read again in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Tint for the control icons, title and time; the initial value applies until applyThemeColors
     * runs. activeColor is derived from it with the toolbar theme's accent.
     */
    private int themeColor = 0xDFFFFFFF;
    private int activeColor = themeColor;
    private int toolbarColor;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested marks a bindService call whose
     * connection may still be pending, so onStart and playTrack do not bind twice. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Context menu switches: the ringtone, notification and alarm entries are left out while
     * false, and the share entry is added while true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent and restored from
     * the saved state in onCreate.
     */
    private String statusText;
    /**
     * Blink phase: the blinker's runnable shows the time view when true, hides it when false, then
     * flips the value.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Contents of the track info dialog, filled by showTrackInfo and the info callbacks, read by
     * onPrepareDialog and written to the saved state so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running. Non-null means the progress dialog belongs on screen, and
     * it is saved so a recreated screen treats the lookup as pending.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled from the progress dialog or in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose lookup returned no info; isNewHtml uses it to skip asking
     * that stream again.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable holds Playlist.isExpandable for the resource arrays; while true the
     * playlist is loaded or expanded by the manager service instead of being built in onCreate.
     * configChanging is true between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChanging;

    // Services
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The service reference from the binder is checked for null before the playlist work
        // below.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            // A paused service on this playlist makes the time blink right after binding, as a
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // Three cases. The service holds an equivalent non-empty playlist: this screen
                // adopts the service's own instance, in the field and the adapter, so both share
                // index and state. The service holds none or an empty one: it gets this playlist.
                // The service holds a different playlist: it is left playing untouched.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Launch autoplay starts the track only when the service is stopped, or paused on
                // another playlist, so a playing service keeps playing. Example: AutoPlayTrack 2
                // with the service stopped calls playTrack(2); either way the value returns to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioService audioService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Entries are merged from the shared audio_cache.dat first, then the service is
            // pointed at this screen's own cache file, and a sync runs against the result.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.mergeFrom("audio_cache.dat");
            cacheService.setCacheFile("Radio197095_cache.dat");
            updateCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // With cacheService null, hasCachedFile returns false and the context menu's download
            // and delete actions go out as start-service intents.
            cacheService = null;
            pendingTask = null;
        }
    };

    private AudioCacheService cacheService;
    private CacheSession pendingTask;
    private CacheSyncTask cacheTask;

    /**
     * Handles the playlist manager's results. The playlist itself is handed over through
     * Radio197095_PlaylistManager.getCurrentPlaylist, not in the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.Radio197095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is updated only when it has
                // no playlist or still holds one equivalent to this screen's old one, so another
                // screen's playback is not swapped out.
                boolean updateService = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }
                // REPEAT_MODE holds a RepeatMode constant name written by setRepeatMode; valueOf
                // throws on any other string.
                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio197095_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A loaded or expanded playlist starts with the stored repeat mode (OFF when
                    // none is stored) and the shuffle mode from getPlaylistMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // The new instance first takes current index and state from the service, then
                    // is shown, then is written back to its file by the manager.
                    syncWithService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // A paused service on this playlist restarts the time blinking, as after
                    // binding.
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio197095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the playlist is rebuilt from the resource
                // arrays by expanding.
                expandPlaylist();
            } else if ("com.seltetra.radios.de.elsalvador.Radio197095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED without the save, since the expand request
                // already asks the manager to save after expanding. The refresh animation stops
                // whether or not a playlist arrived.
                boolean updateService = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }
                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio197095_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.seltetra.radios.de.elsalvador.Radio197095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.seltetra.radios.de.elsalvador.Radio197095.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only a failed expansion needs
                // the refresh animation stopped.
                String statusStr = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // WIDGETS
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean refreshProgressActive;
    private boolean refreshEnabled;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Blink loop for the time view while paused. Each stop of it in this file is paired with
     * making the view visible again, so the time does not stay hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Once-a-second progress loop. It reposts itself only while the service is playing, so pause
     * or stop ends it and updateNowPlaying starts it again. A position of -1 shows 0:00. The post
     * goes through the seek bar when the layout has one, otherwise through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Dialog ids for showDialog: the track info dialog and the progress dialog shown while info is
     * fetched.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Sets a ringtone, notification or alarm sound from row index, asking for storage write
     * permission first. type is also the permission request code, so onRequestPermissionsResult
     * can finish the job with the stored trackIndex. When permission is already granted the sound
     * is set at once and the pending request cleared.
     */
    private void setRingtoneWithPermission(int type, int index) {
        this.requestType = type;
        this.trackIndex = index;
        // Any value other than PackageManager.PERMISSION_GRANTED means storage must be requested
        // first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial a rationale dialog comes first: OK requests the permission,
            // while Cancel or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio197095.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                requestType = -1;
                                trackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        requestType = -1;
                        trackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        requestType = -1;
        trackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; maxAge in milliseconds
     * goes to the manager, which answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass
     * 86400000, one day, or 0.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197095.PlaylistManager.action.LOAD", null,
                this, Radio197095_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197095_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the info dialog for item from a finished lookup. Callers may be lookup callbacks, so
     * all dialog work is posted to the main-thread handler. infoTask and pendingItem are cleared
     * first, so a saved state no longer treats the lookup as pending.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    String eol = System.getProperty("line.separator");
                    // With real info, a non-empty song title is added after a blank line: title T
                    // and song S give T, an empty line, then S. The stream text lists status,
                    // listeners, peak, maximum and bitrate on separate lines. Without info only
                    // the item title shows and the stream text is empty.
                    if (info != null && info != TrackInfo2.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online.
                        trackInfoShoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                eol + getString(R.string.metadata_current_listeners, new
                                        Object[]{info.currentListeners, info.uniqueListeners}) + eol + getString(R.string
                                        .metadata_peak_listeners, new Object[]{info.peakListeners}) +
                                eol + getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) +
                                eol + getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year stay empty here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    // A live stream that yielded nothing is remembered, and the next info request
                    // for it skips the network and shows the empty dialog at once.
                    if (isNewHtml(item.uri) && item.type.isLiveStream()
                            && (info == null || info == TrackInfo2.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    // Copies the service's state into a freshly loaded playlist and hands it to the service.
    private void syncWithService(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.isLoggingEnabled();
                // A service playlist that is neither the new playlist itself nor equivalent to
                // it belongs to another screen. The early return leaves the service
                // untouched.
                if (current != newPlaylist) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Recovers the playing position in the new list. The old list's index is kept
                    // when its item still equals the service's current item; otherwise the
                    // service's item is searched in the new list by equality, then by URI.
                    // Example: old index 4 no longer matches, the item is found at 2 in the new
                    // list, and 2 becomes current. An index that is not valid in the new list
                    // leaves its own index unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied in both cases, also when the service already holds
                // this very instance.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service held no playlist, so the new one is handed over then
            // too.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to whatever playlist the service holds,
     * stores it under PLAYLIST_MODE for getPlaylistMode and later playlists, and shows message
     * when it is not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist pList;
        SharedPreferences preferences;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            pList = audioService.getPlaylist();
        } else {
            pList = null;
        }
        if (pList != null) {
            pList.shuffleMode = mode;
        }
        preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor prefs = preferences.edit();
            if (prefs != null) {
                prefs.putString("PLAYLIST_MODE", mode.name());
                prefs.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode, except the service gets it through setRepeatMode. It is stored
     * under REPEAT_MODE, which PlaylistManagerReceiver applies to each loaded or expanded
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        SharedPreferences preferences;
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor prefs = preferences.edit();
            if (prefs != null) {
                prefs.putString("REPEAT_MODE", mode.name());
                prefs.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds the share text for one item: the title plus any present album, artist and year in
     * parentheses, then the URI when the item has a shareable one. Example: title T, album A, year
     * Y and no artist give "T (A, Y)"; with only artist R it is "T (R)". The result is wrapped in
     * the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String title = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                title = trackTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useArtist = artist != null && artist.length() > 0;
                boolean useYear = year != null && year.length() > 0;
                if (useAlbum || useArtist || useYear) {
                    title = title + " (";
                    if (useAlbum) {
                        title = title + album;
                        if (useArtist) {
                            title = title + ", " + artist;
                        }
                        if (useYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (useArtist) {
                            title = title + artist;
                            if (useYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (useYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            } else {
                // An untitled item shares its URI without the hasShareableUri check.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // With neither title nor URI the result is empty, so the caller's station-name fallback
        // applies.
        return title.length() > 0 ? getString(R.string.listening_to, new Object[]{title}) : "";
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Also called from CacheSyncTask's worker thread, so cacheService is read once into a local. A
     * null service, a null or empty path, or an absent file gives false; the cache service turns
     * the stored file name into a full path.
     */
    private boolean hasCachedFile(String path) {
        final AudioCacheService cache = cacheService;
        return cache != null && path != null && path.length() > 0
                && new File(cache.getFilePath(path)).exists();
    }

    // The track info helpers (Radio197095TrackInfoCallback, Radio197095ShowInfoRunnable) call these while they fill the info dialog's fields
    static void resetTrackInfo(Radio197095 radio) {
        radio.infoTask = null;
    }

    static void prepareTrackInfoDialog(Radio197095 radio) {
        // No lookup is pending any more
        radio.pendingItem = null;
    }

    static void updateTrackInfoViews(Radio197095 radio) {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        radio.trackInfoScrollY = 0;
    }

    /**
     * True for any non-null URI except the one remembered in lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        if (html == null || html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Stores the pending request and explains why the write-settings permission is needed. OK
     * opens the system screen for this package with request code 50, and onActivityResult then
     * retries setRingtoneWithPermission. Cancel or dismissing clears the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.requestType = type;
        this.trackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        requestType = -1;
                        trackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                requestType = -1;
                trackIndex = -1;
            }
        });
    }

    /**
     * Reuses one Toast, so a new message replaces the text of a toast still on screen instead of
     * queuing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means take the text color of the toolbar theme; when that theme attribute
     * resolves to 0, themeColor keeps its previous value. activeColor becomes the theme's accent,
     * derived from themeColor. The tint then goes to the play, pause and stop icons, the title and
     * the current time, skipping views the layout lacks.
     */
    private void applyThemeColors(int color) {
        int theme;
        if (color == -1) {
            theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        activeColor = themeColor;
        theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.play);
        if (prev != null) {
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.pause);
        if (next != null) {
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }
        ImageView durationView = (ImageView) findViewById(R.id.stop);
        if (durationView != null) {
            durationView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for the ringtone type a device with telephony. Each failure shows a long toast; passing
     * all starts SetRingtoneService with the item, the playlist folder and the type, and its
     * result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    Intent intent;
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up lazily and drops the text when the layout has none.
     */
    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Starts playback of row index. The item comes from the adapter, which is given this screen's
     * playlist, and the whole playlist goes to the service with the index in the play intent.
     * Clearing trackTitleView makes updateNowPlaying fetch the new title, since it only sets the
     * title while that reference is null. Without a binding the play intent is also used to bind,
     * and onServiceConnected finishes the update.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Resource name of a RingtoneManager type for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Requests a rebuild of the playlist from the resource arrays. The playlist skeleton is
     * published through setCurrentPlaylist before startService, with shuffle from getPlaylistMode
     * and repeat starting OFF. The result arrives as PLAYLIST_EXPANDED, and the manager is asked
     * to save it afterwards.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197095.PlaylistManager.action.EXPAND", null,
                context, Radio197095_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Radio197095/radio_playlist_416339_432666_197095";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio197095_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio197095_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio197095_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio197095_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio197095_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197095_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and given the new
     * playlist later, a cache sync starts, and the list scrolls to the position saved by
     * savePlaybackState. Launch autoplay then follows the same rule as in onServiceConnected; with
     * nothing pending it returns early.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() ==
                null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio197095));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        updateCacheState();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState; 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean serviceMatches;
            if (autoPlayTrack >= 0) {
                serviceMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !serviceMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                serviceMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !serviceMatches)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE. The list position and saved player
     * state use getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Shuffle mode precedence: stored preference, then this playlist's mode, then the service's,
     * then SEQUENTIAL. A stored name that is no ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in this activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Equivalence by isSameAs, so a reloaded copy still counts as the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as telephony present. Otherwise any phone type other
     * than PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            result = true;
        } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /**
     * When the menu has the refresh item, its action view is expanded now; otherwise
     * refreshProgressActive records the request and onCreateOptionsMenu starts the animation once
     * the item exists. The flag is also saved in the instance state.
     */
    private void startRefreshAnimation() {
        boolean autoRefresh;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            autoRefresh = false;
        } else {
            autoRefresh = true;
        }
        refreshProgressActive = autoRefresh;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Pulls state from the service when it plays this playlist. The title is only refreshed while
     * trackTitleView is null, that is after playTrack or onStop cleared it. The progress loop is
     * removed before being posted again, so repeated calls leave one loop on the time view. An
     * inactive service shows 0:00.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Writes the playlist through the manager service; the playlist itself goes through the
     * manager's static setter, and only the file name is in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197095.PlaylistManager.action.SAVE", null,
                this, Radio197095_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197095_playlist.json");
        Radio197095_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // RecyclerView reports -1 for a row without a position, so negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id carries the action and the item id the row index, which onContextItemSelected
     * decodes: 6 info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. The ringtone entry also
     * needs telephony, and track info is offered only for a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio197095_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return featureChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen
        if (requestCode == 50) {
            // Back from the write-settings screen: with the permission granted and a complete
            // pending request, the sound flow resumes at the storage permission step; without it
            // the request is dropped.
            if (canWriteSettings()) {
                if (!(requestType == -1 || trackIndex == -1)) {
                    setRingtoneWithPermission(requestType, trackIndex);
                }
            } else {
                requestType = -1;
                trackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons and mode indicators. Play hands this playlist to the service and sends the
     * play action with the current index, 0 without a playlist. Next and previous go to the
     * service only when it plays this playlist; otherwise they only move this playlist's index and
     * redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int i = v.getId();
            Intent intent;
            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter prev = recyclerView.getAdapter();
                    if (prev != null) {
                        prev.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (i == R.id.indicator_repeat) {
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    }

    /**
     * Row menu actions. The item id is the row index, and -1 sends the item to the base class.
     * Groups 1 to 3 set a sound after the write-settings and storage permission steps, 4 shares, 6
     * opens track info, and 11 to 19 are download and playback actions on the row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        Intent intent = null;
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId != 6) {
            switch (groupId) {
                case 1:
                    if (ringtoneAllowed) {
                        // With write-settings granted, go straight to the storage permission step;
                        // otherwise ask for write-settings first.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                            return true;
                        }
                        requestWriteSettingsPermission(1, index);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                            return true;
                        }
                        requestWriteSettingsPermission(2, index);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                            return true;
                        }
                        requestWriteSettingsPermission(3, index);
                        return true;
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String title = buildListeningText(audioItem);
                                // An item that gives no text falls back to the station name.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, new Object[]{StationNames.getName(this, stationId)});
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        case 11:
                            // Download the track and start playing it once it is cached
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Each PendingIntent gets its own request code from
                                    // IdGenerator, because PendingIntents that differ only in
                                    // extras count as the same one and would replace each other.
                                    int requestCode = IdGenerator.next();
                                    Playlist currentPlaylist = playlist;
                                    String title = audioItem.title;
                                    Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
                                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio197095_PlaylistManager.getActionPrefix());
                                    if (!(title == null || title.isEmpty())) {
                                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                                    }
                                    // Besides track index and player type, the play intent carries
                                    // the playlist id, the manager's action prefix and a pending
                                    // intent that loads this screen's playlist file.
                                    Intent loadIntent = Radio197095_PlaylistManager.createLoadIntent(this, "Radio197095_playlist.json");
                                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (pendingIntent != null) {
                                        // The bound cache service takes the request directly;
                                        // without a binding the same request goes to
                                        // AudioCacheService as a DOWNLOAD intent with autoplay on.
                                        // Both paths break out to the analytics calls below.
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                                            break;
                                        }
                                        intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                        break;
                                    }
                                    // Reached only when PendingIntent.getService returns null.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            return true;
                        case 12:
                            // Download without autoplay, through the same two paths.
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri);
                                        return true;
                                    }
                                    intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                                    startService(intent);
                                    return true;
                                }
                            }
                            return true;
                        case 13:
                            // Cancelling needs the bound service; without it nothing happens.
                            if (playlist != null && cacheService != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    cacheService.cancelDownload(audioItem.uri);
                                    return true;
                                }
                            }
                            return true;
                        case 14:
                        case 15:
                            playTrack(index);
                            break;
                        case 16:
                            // Pause and stop act only on the row the service is playing from this
                            // playlist.
                            if (audioService != null && playlist != null && playlist
                                    .isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                            return true;
                        case 17:
                            if (audioService != null && playlist != null && playlist
                                    .isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                            return true;
                        case 18:
                            if (audioService != null && playlist != null) {
                                // Resets the row's count to 0, and stops playback first when the
                                // row is the one playing. Without a cache service only that stop
                                // happens; the list is redrawn when either step ran.
                                boolean updateList = false;
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.stopPlayback();
                                    if (cacheService != null) {
                                        cacheService.setCount(playlist.getUri(index), 0);
                                    }
                                    updateList = true;
                                } else if (cacheService != null) {
                                    cacheService.setCount(playlist.getUri(index), 0);
                                    updateList = true;
                                }
                                if (updateList) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            return true;
                        case 19:
                            // Delete through the bound service, or a DELETE intent when unbound.
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    if (cacheService != null) {
                                        cacheService.delete(audioItem.uri);
                                        return true;
                                    }
                                    intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                    return true;
                                }
                            }
                            return true;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
            }
        } else if (playlist != null) {
            // Track info: the item is stored and the progress dialog shown; onPrepareDialog starts
            // the lookup that fills the info dialog.
            AudioItem ai = playlist.getItem(index);
            if (ai != null) {
                ai.type.isLiveStream();
                pendingItem = ai;
                showDialog(DLG_GETTING_TRACK_INFO);
            }
        }
        return true;
    }

    /**
     * Order: inflate the controls stub and wire the buttons, set up the list, restore the saved
     * dialog and title state, read launch autoplay, then obtain the playlist. While the manager is
     * still loading or expanding, the playlist arrives later by broadcast; an expandable playlist
     * is loaded from the saved file; otherwise it is built from the resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ViewStub viewStub;
        setToolbarTitle(R.string.Radio197095_activity_title);
        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id given in the inflated layout instead of overriding it.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener((View.OnClickListener) this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener((View.OnClickListener) this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener((View.OnClickListener) this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A saved pending lookup counts as showing track info when the load age is chosen
                // below.
                trackInfoPending = true;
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
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no autoplay. Any other value is consumed once by onServiceConnected or
            // refreshPlaylistView; a recreated screen does not start it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already busy, a fresh start only sets the expandable flags, and an
        // expansion in progress resumes the refresh animation; the result broadcast delivers the
        // playlist.
        if (Radio197095_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio197095_track_types, R.array.Radio197095_track_files);
                refreshEnabled = playlistExpandable;
            }
            if (Radio197095_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            boolean autoUpdate;
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio197095_track_types, R
                    .array.Radio197095_track_files);
            if (playlistExpandable) {
                refreshEnabled = true;
                autoUpdate = false;
                // With the info dialog showing or pending the max age is 0, otherwise one day.
                if (showingTrackInfo || trackInfoPending) {
                    autoUpdate = true;
                }
                loadPlaylist(autoUpdate ? 0L : 86400000L);
            } else {
                // Not expandable: the playlist is built from the four resource arrays with the
                // same settings expandPlaylist uses, and shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio197095/radio_playlist_416339_432666_197095";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio197095_track_files, R.array
                        .Radio197095_track_titles, R.array.Radio197095_track_descriptions,
                        R.array.Radio197095_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Each dialog is created once, and Activity calls onPrepareDialog before every show.
     * Cancelling the progress dialog stops a running lookup and removes the dialog so the next
     * showDialog creates it anew; with no task running, cancel only dismisses it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DLG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            case DLG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing either way clears showingTrackInfo, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is shown as an action when showShareAction is set; refresh is kept only when
     * refreshEnabled. A refresh requested before the menu existed starts its animation here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (refreshEnabled) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * processed false passes the item to the base class too: the shuffle items do so after
     * changing the mode, and the repeat items only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        Intent intent;
        String aTitle;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.share:
                // Share text: the now-playing text of an active service, unless it is the no-track
                // string, plus the current item's shareable URI; else the playlist's current item;
                // else the station name.
                aTitle = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        aTitle = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (aTitle.length() > 0) {
                            aTitle = aTitle + " ";
                        }
                        aTitle = aTitle + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() !=
                        -1) {
                    aTitle = buildListeningText(playlist.getCurrentItem());
                }
                if (aTitle.length() == 0) {
                    aTitle = getString(R.string.listening_to, new Object[]{StationNames.getName(this, stationId)});
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, aTitle);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }
                break;
            default:
                processed = false;
                break;
        }
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves list position and playback state on each pause; configChanging goes back to false.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Runs before each show. For the progress dialog it starts the lookup that suits pendingItem;
     * for the info dialog it copies the stored fields into the views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleView;
        View label;
        View line;
        TextView info;
        Runnable finalizer;
        switch (id) {
            case DLG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use StreamInfoTask on the URI, unless the URI is the one
                    // remembered as giving nothing, in which case the empty dialog shows at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Radio197095AudioLoadListener(this, item));
                            // The task is stored so the progress dialog's cancel and onDestroy can
                            // stop it.
                            this.infoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    pendingItem = item;
                    TrackInfoCallback listener = new Radio197095TrackInfoCallback(this, item);
                    // Assets are read through a file descriptor from the app's assets; other items
                    // are looked up by URI with RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.infoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves the uri as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException exception) {
                            // When the asset cannot be opened, the lookup state is cleared and
                            // Radio197095ShowInfoRunnable is posted for the item.
                            exception.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio197095ShowInfoRunnable(this, item));
                            }
                            return;
                        }
                    }
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    this.infoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // Nothing is pending, for example after the lookup was cleared. The progress
                // dialog is removed through the handler instead of during its own preparation, and
                // the failure is shown.
                if (this.handler != null) {
                    this.handler.post(new Radio197095ErrorRunnable(this));
                }
                break;
            }
            case DLG_TRACK_INFO:
                // Each section, artist, album, year, stream text and description, shows its
                // heading, separator line and text only when the field is non-empty and hides all
                // three otherwise. An empty title shows the no-title string.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String titleStr;
                        if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                            titleStr = getString(R.string.track_has_no_title);
                        } else {
                            titleStr = this.trackInfoTitle;
                        }
                        titleView.setText(titleStr);
                    }

                    label = this.trackInfoView.findViewById(R.id.artist_heading);
                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    info = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(this.trackInfoArtist);
                            info.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }

                    label = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    info = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(this.trackInfoAlbum);
                            info.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }

                    label = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    info = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(this.trackInfoYear);
                            info.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }

                    label = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    info = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(this.trackInfoShoutcast);
                            info.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                    }

                    label = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    info = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setText(this.trackInfoDescription);
                            info.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the scroll position once the dialog is laid out
                                finalizer = new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Radio197095.this.trackInfoScrollY);
                                    }
                                };
                                scrollView.post(finalizer);
                                break;
                            }
                        } else {
                            break;
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                            break;
                        }
                    }
                } else {
                    break;
                }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage request made with the sound type as request code. A grant sets the
     * sound for the stored trackIndex; the pending request is cleared whatever the answer, and
     * other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        requestType = -1;
        trackIndex = -1;
    }

    /**
     * For expandable playlists the manager's last status decides: EXPANDED expands again, SAVED
     * reloads with a one-day max age, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            PlaylistStatus playlistStatus;
            AdManager.reset();
            playlistStatus = Radio197095_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match the reads in onCreate. The info dialog's scroll position is read from the live
     * scroll view only while the dialog shows; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            // Saving the pending item lets onCreate treat the lookup as still pending after
            // recreation.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The player type preference is read first. The audio service is bound with a START intent
     * unless it is bound or a bind is pending. Receivers are registered only while their field is
     * null, and onStop unregisters and nulls them, so each start registers each receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Context context = this;
            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START",
                    null, context, AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheBound) {
            // bindService's result becomes cacheBound, so a bind that failed is tried again on the
            // next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        if (audioReceiver == null) {
            filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio197095.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio197095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio197095.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio197095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio197095.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Mirrors onStart. The playlist is saved unless the manager is saving or expanding, the sync
     * task is cancelled, both services are unbound and all three receivers unregistered. The
     * cached view references are cleared so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio197095_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            Context context = this;
            context.unbindService(playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // cacheService is cleared here because onServiceDisconnected is not called when the
            // client itself unbinds.
            cacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            this.audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }
        // The progress updates and the blinking stop here; onStart and the service connection
        // start them again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' background alone; primaryTextColor goes to
     * applyThemeColors, where -1 means take the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        if (backgroundColor != -1) {
            LinearLayout parent;
            this.toolbarColor = backgroundColor;
            parent = (LinearLayout) findViewById(R.id.music_controls);
            if (parent != null) {
                parent.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
