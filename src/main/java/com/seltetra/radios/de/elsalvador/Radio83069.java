/*
 * Shows a radio playlist screen: it builds or loads the playlist, lists it in a RecyclerView, and
 * drives playback through a bound AudioService while a bound AudioCacheService keeps per-track
 * download and play states. onStart binds both services and registers three local-broadcast
 * receivers, and onStop saves an expandable playlist, cancels the cache sync task, unbinds and
 * unregisters. Loading and expansion run in Radio83069_PlaylistManager, which reports back through
 * PlaylistManagerReceiver; that receiver adopts the manager's static current playlist, reapplies
 * stored shuffle and repeat modes and hands the playlist to the playback service. Player
 * broadcasts update the title, time text, seek bar, play/pause buttons and a blink timer, and
 * CacheSyncTask reconciles cache states off the main thread before redrawing the rows. Context
 * menu group ids select the actions: track info dialogs, setting sounds through permission flows,
 * sharing, downloading and deleting.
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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the play, pause and stop buttons, and it receives row
 * clicks and row context menu requests from AudioListAdapter. These lead into playTrack, onClick
 * or onContextItemSelected, which act on the playlist field and the bound audioService.
 */
public class Radio83069 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    //**********************************************************
    // Private internal classes used to implement some features
    //**********************************************************

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action is ignored unless the playback service holds a playlist that isSameAs
            // this screen's playlist. Playback started from another playlist therefore never moves
            // this screen's title, time, seek bar or buttons.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

                // The STATE extra must carry the exact name of a PlaybackState constant, because
                // valueOf throws for any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A track being prepared starts from zero, so the seek bar and time text are
                    // reset here before any position broadcast arrives. The title is taken from
                    // the service because the new track's text may differ from the last one shown.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // While paused, the time text blinks through blinkTimer. Preparing, Playing
                    // and Stopped all stop the blinking, and stopBlinking leaves the time view
                    // visible.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        // updateNowPlaying restarts the once-a-second progress updater, which
                        // stops rescheduling itself whenever the service is not playing.
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // On stop, the title is blanked only when it shows real text. When it
                        // already holds the no_track placeholder it is left alone, so the
                        // placeholder stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // After every state change the rows are redrawn. updateCacheState then restarts
                // CacheSyncTask, so each row's cache state (PLAYING, PAUSED, STREAMING and so on)
                // follows the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seekbar position
                if (seekBar == null) {
                    // onStop sets seekBar to null, so it is looked up again here. When the layout
                    // has no seek bar, only the time text is updated.
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0, which moves the seek bar to its
                    // start and shows the formatted zero position.
                    int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text shows the no_track placeholder. Non-empty
                // text becomes an empty title when the service is already Stopped and the title
                // shows real text, matching the Stopped state branch. This way a late text
                // broadcast cannot bring back a stopped track's title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if (!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)
                    && "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                // Display the track (and service) error message
                String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                // Only the ERROR action reaches this branch; TRACK_CHANGED, although registered in
                // onStart, matches no branch here. A null message leaves the current title in
                // place.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the results of the Radio83069_PlaylistManager service. LOADED and EXPANDED adopt
     * the playlist left in the manager's static current-playlist slot. NOT_LOADED falls back to
     * expanding the playlist from resources, and an ERROR broadcast with status ERROR_EXPANDING
     * ends the refresh animation that expandPlaylist started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it must compare the
                // service's playlist with the playlist this screen showed until now. It is also
                // true when the service holds no playlist, so an idle service receives the newly
                // loaded playlist.
                boolean prevServicePlayingCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat comes from the stored REPEAT_MODE on every load (OFF when none is
                // stored). Shuffle comes from getShuffleMode, so neither mode is taken from the
                // saved file.
                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                // setRepeatMode stores the mode with name(), so the stored string round-trips
                // through valueOf. A string that names no RepeatMode constant would make valueOf
                // throw.
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result leaves the current playlist, adapter and service untouched.
                Playlist savedPlaylist = Radio83069_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist runs before updateAdapter so that, when the rows are drawn, the
                    // new playlist already carries the service's current track index and playback
                    // state.
                    syncPlaylist(playlist);

                    // Update display and current track index
                    updateAdapter();
                    // The adopted playlist, now carrying the stored modes, is written back through
                    // the manager. The EXPANDED branch below skips this step because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();

                    if (prevServicePlayingCurrent) {
                        // Update playlist object in playback service
                        audioService.setPlaylist(playlist);
                        // Wherever this class hands a playlist to the service it also writes 3 to
                        // playerType, the same value it sends as the PLAYER_TYPE extra.
                        audioService.playerType = 3;
                    }
                    // The now-playing view and the paused blinking are refreshed only after a
                    // load; the EXPANDED branch skips both.
                    updateNowPlaying();
                    // Use the blink timer if the playlist is already active and paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved playlist exists, the list is rebuilt by expansion. The
                // manager answers later with PLAYLIST_EXPANDED or with an ERROR broadcast carrying
                // ERROR_EXPANDING.
                expandPlaylist();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED, but without saving, updateNowPlaying or
                // blinking. prevServicePlayingCurrent is again taken before the playlist field
                // changes.
                boolean prevServicePlayingCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Radio83069_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    // Update display and current track index
                    updateAdapter();

                    if (prevServicePlayingCurrent) {
                        // Update playlist object in playback service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager left no playlist in its slot, so the refresh
                // animation does not stay on after an expansion result arrives.
                stopRefreshAnimation();
            } else if (!"com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; when the extra is missing, nothing
                // changes.
                String statusName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            // fall-through intentional
                        case ERROR_SAVING:
                            break;
                        // Only a failed expansion touches the UI here, since expansion is the job
                        // that started the refresh animation. Failed loads and saves fall through
                        // without any effect.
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
            if (!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles the cache service's per-track flags and states with the files on disk and with
     * the playback service, off the main thread. owner must be set before execute, because
     * doInBackground dereferences it. onStop cancels the task.
     */
    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        // cancel(true) only marks the old task. Its loop checks isCancelled on each track and its
        // onPostExecute skips the redraw, so a stale result does not trigger notifyDataSetChanged.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // A fresh task object is created each time because an AsyncTask instance can be executed
        // only once.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Declared with raw types, so doInBackground returns its boolean result boxed as an Object and
     * onPostExecute casts it back. All activity state is read through owner from the background
     * thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio83069 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a cache flag or state is written. Starting the download of a
            // QUEUED item does not set it, since that call writes no flag here.
            boolean changed = false;
            // The playlist and both service references are read once at the start. A playlist or
            // service replaced on the main thread during the run is therefore not seen until the
            // next run.
            Playlist playlist = owner.playlist;
            AudioCacheService cacheService = owner.audioCacheService;
            AudioService audioService = owner.audioService;
            if (playlist != null && cacheService != null) {
                // With storage not mounted, fileNameExists is always false. Every cached
                // entry is then marked uncached, and every DOWNLOADED entry goes back to NONE.
                boolean dataEnabled = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                // QUEUED downloads are started only while NetworkState reports Wi-Fi; on other
                // networks, queued items stay queued.
                boolean wifiEnabled = NetworkState.isWifi();

                if (audioService != null) {
                    // True when the service's playlist isSameAs this screen's playlist; only then
                    // can an item of this list be the service's current item.
                    boolean isOwnerPlaylistActive =
                            playlist.isSameAs(audioService.getPlaylist());

                    // When another playlist is active, currAudio is AudioItem.empty(). In that
                    // case !isOwnerPlaylistActive alone sends each PLAYING or STREAMING entry of
                    // this list to STOPPED below, and the playing-flag block is skipped.
                    AudioItem currAudio = isOwnerPlaylistActive ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // Once the task is cancelled, the loop stops at the next track, and later
                    // tracks stay as they are until the next run.
                    for (int track = 0; track < trackCount && !isCancelled(); ++track) {
                        AudioItem audio = playlist.getItem(track);
                        if (audio == null) {
                            continue;
                        }

                        // The item's uri is the key for each cache service call in this loop, so
                        // two playlist items with the same uri share one cache entry.
                        String key = audio.uri;
                        boolean isCurrent = audio.isSameAs(currAudio);
                        if (cacheService.contains(key)) {
                            CacheItem cacheItem = cacheService.getItem(key);

                            // Sync cached flags & files
                            if (cacheItem.cached) {
                                // A cached entry loses its cached flag when its file is gone, or
                                // when the file cannot be checked because external storage is not
                                // mounted. Example: cached=true, file deleted → setDownloaded(key,
                                // false) and changed=true.
                                boolean fileNameExists = dataEnabled
                                        && owner.isCacheFileExists(cacheItem.fileName);

                                if (!fileNameExists) {
                                    cacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileNameExists = dataEnabled
                                        && owner.isCacheFileExists(cacheItem.fileName);
                                if (fileNameExists) {
                                    cacheService.setDownloaded(key, true);
                                } else {
                                    cacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state is read from the cacheItem fetched before the flag updates
                            // above.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Example: on Wi-Fi, a QUEUED entry for a downloadable, non-live item
                            // starts downloading. A live stream or a non-downloadable item stays
                            // QUEUED.
                            if (wifiEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audio.isDownloadable() && !audio.type.isLiveStream()) {
                                    cacheService.download(audio.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                // Reset stale playing states of items that are not current
                                if (!isOwnerPlaylistActive || !isCurrent) {
                                    cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If playlist is active, set playing flag
                            if (isOwnerPlaylistActive && isCurrent) {
                                // The current item of the active playlist gets STREAMING or
                                // PLAYING while the service plays, and PAUSED while it is paused.
                                // A stopped service leaves whatever state the entry already had.
                                if (audioService.isPlaying()) {
                                    cacheService.setState(key,
                                            audioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        } else if (isOwnerPlaylistActive && isCurrent) {
                            if (audioService.isPlaying()) {
                                cacheService.setState(key,
                                        audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Iterate all audio items in playlist for AudioCacheService items
                    int trackCount = playlist.size();
                    // Without a bound playback service, only the file flags are reconciled. No
                    // downloads are started and no playing states are touched.
                    for (int track = 0; track < trackCount && !isCancelled(); ++track) {
                        AudioItem audio = playlist.getItem(track);
                        if (audio == null) {
                            continue;
                        }

                        String key = audio.uri;
                        if (cacheService.contains(key)) {
                            CacheItem cacheItem = cacheService.getItem(key);
                            // Sync cached flags
                            if (cacheItem.cached) {
                                boolean fileNameExists = dataEnabled
                                        && owner.isCacheFileExists(cacheItem.fileName);
                                if (!fileNameExists) {
                                    cacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileNameExists = dataEnabled
                                        && owner.isCacheFileExists(cacheItem.fileName);
                                if (fileNameExists) {
                                    cacheService.setDownloaded(key, true);
                                } else {
                                    cacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cache = owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The cast matches doInBackground, whose single return hands back the boxed changed
            // flag.
            boolean redrawNeeded = (Boolean) o;
            // Only a run that wrote some flag or state redraws the rows.
            if (!isCancelled() && redrawNeeded) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //**********************************************************
    // Private class data
    //**********************************************************

    private static AndromoActivity.ActivityChecker activityHelper =
            new AndromoActivity.ActivityChecker();

    private static boolean enabled = true;

    private int toolbarColor;
    /**
     * -1 means not chosen yet. onCreate replaces it with StationNames.getDefaultIndex, and the
     * share texts use it to name the station.
     */
    int brandId = -1;

    /**
     * Hold the sound request (1 ringtone, 2 notification, 3 alarm, the same numbers as the context
     * menu groups) and the track index across the write-settings and storage permission dialogs.
     * -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced on each onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private Playlist playlist;
    private CacheSession serviceLoader;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cached title view. playTrack and onStop set it to null, and updateNowPlaying rewrites the
     * title only while it is null.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Starting control colour; applyThemeColors replaces it and derives themeColor from it.
     */
    private int controlColor = 0xDfffffff;
    private int themeColor = 0xDfffffff;
    private AudioService audioService;
    /**
     * serviceBindRequested is set before bindService is called, so onStart does not bind a second
     * time while the connection is still pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds. As initialized
     * here, only sharing is offered, and the ringtone, notification and alarm entries stay out.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once it finds the item.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh menu item. It follows playlistExpandable in onCreate and is saved across
     * recreation.
     */
    private boolean needRefresh;
    /**
     * True when the track resources need expansion through the playlist manager. Such playlists
     * are loaded, saved and refreshed through the manager instead of being built directly.
     */
    private boolean playlistExpandable;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private View trackInfoView;
    /**
     * True while the track info dialog is shown; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched, and the task fetching it. The result comes back
     * through onTrackInfoReady, which clears both.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose info lookup returned nothing. For that uri,
     * onPrepareDialog skips the lookup and shows empty info at once.
     */
    volatile String lastBadHtml;
    /**
     * Visibility that the next blink tick applies to the time view; each tick flips it.
     */
    private boolean timeVisible = false;
    private CacheSyncTask cacheSyncTask;
    /**
     * Copy of the last text passed to setTrackTitle. It is saved and restored across recreation,
     * and compared with the no_track string when deciding whether to blank the title.
     */
    private String statusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Display rotation read in onCreate; -1 when no display was returned.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed by
     * whichever of onServiceConnected and updateAdapter first sees both a playlist and the
     * service, and it is cleared there even when playback is not started.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps a reference to the service; the checks below allow for that
            // reference returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases. If the service already holds this same non-empty playlist, the screen
            // adopts the service's object and with it the current position. If the service holds
            // no playlist or an empty one, it receives this one. If it holds a different non-empty
            // playlist, that playlist is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Take over the service's copy of this playlist
                        playlist = servicePlaylist;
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
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist (&& binds tighter than ||). Example: the service is playing another
                // station → nothing starts, yet autoPlayTrack is still reset to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Returning here skips the autoPlayPending branch, so a connection starts at
                    // most one autoplay.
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
            // Only the bound flag is cleared. The audioService reference stays set until
            // onDestroy, so later calls still reach the old object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Entries from audio_cache.dat are merged in before setCacheFile points the service at
            // this screen's own file. updateCacheState then runs with the cache service available.
            audioCacheService.mergeFrom("audio_cache.dat");
            audioCacheService.setCacheFile("Radio83069_cache.dat");
            updateCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Both the service reference and serviceLoader are dropped, so CacheSyncTask and the
            // context menu actions take their paths for a missing cache service.
            audioCacheService = null;
            serviceLoader = null;
        }
    };

    // Toggles the time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick applies the current timeVisible value and then flips it, so successive
                // ticks alternate between visible and invisible. stopBlinking ends on VISIBLE.
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    // Updates the seek bar and time display once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is passed to the seek bar as it is, but the time text shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The updater reposts itself only while the service is playing, so the chain
                    // ends by itself on pause or stop; updateNowPlaying starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the time text is updated, and the time view carries the
                // repost.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    //**********************************************************
    // Inherited interface implementations
    //**********************************************************

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int contextMenuPosition) {
        // Nothing is added for an invalid position, so the menu stays empty.
        if (playlist != null && playlist.isValidIndex(contextMenuPosition)) {
            AudioItem audio = playlist.getItem(contextMenuPosition);
            if (audio != null) {
                menu.setHeaderTitle(audio.title);
                // Each entry uses its group id for the action (6 info, 1 ringtone, 2 notification,
                // 3 alarm, 4 share) and the track position as its item id; onContextItemSelected
                // reads both back. The info entry is added only when the item exists.
                menu.add(6, contextMenuPosition, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a telephony-capable device, as decided by
            // isPhoneDevice.
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(1, contextMenuPosition, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, contextMenuPosition, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, contextMenuPosition, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, contextMenuPosition, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView != null) {
            int x = clickedView.getId();
            // Play hands the whole playlist to the service and asks it to start at the playlist's
            // current index, or at 0 when there is no playlist.
            if (x == R.id.play) {
                if (audioService != null) {
                    // Play track at current position in playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (x == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (x == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (x == R.id.prev) {
                // While this playlist is loaded in the service, the service moves to the previous
                // track. Otherwise only the local current index moves and the rows are redrawn,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (x == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (x == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, which prefers
                // the stored preference over the playlist's own mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (x == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist the current mode
                // counts as OFF, so a tap selects ONE_TRACK.
                Playlist.RepeatMode currRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track position and goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: pendingItem must be set before showDialog(3), because onPrepareDialog for
        // the progress dialog starts the lookup from it.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audio = playlist.getItem(itemId);
                if (audio != null) {
                    audio.type.isLiveStream();
                    pendingItem = audio;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound groups 1–3 share one flow. When the app may write system settings, the storage
            // permission step runs at once. Otherwise the user is first sent to grant
            // write-settings access, and onActivityResult with code 50 resumes from
            // pendingRequestCode and pendingTrackIndex.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(itemId);
                        if (audio != null) {
                            String titleText = getNowPlayingText(audio);
                            // getNowPlayingText returns an empty string only when the item has
                            // neither title nor uri; the station name is then shared instead.
                            if (titleText.length() == 0) {
                                titleText = getString(R.string.listening_to,
                                        StationNames.getName(this, brandId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, titleText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Download, then play: a play intent for this track is wrapped in a PendingIntent and
            // given to the cache service together with the download request. The play intent also
            // carries the playlist id, the manager's preference prefix, the title when present,
            // and a PendingIntent that reloads the saved playlist file.
            case 11:
                // Download, then play
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(itemId);
                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        // Request codes come from IdGenerator.next(), so each PendingIntent stays
                        // distinct instead of matching an earlier one built from an equal intent.
                        int requestCode = IdGenerator.next();
                        String title = audio.title;
                        Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio83069_PlaylistManager.getPreferencesPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio83069_PlaylistManager.createLoadIntent(this,
                                "Radio83069_playlist.json");
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent there is nothing to autoplay, so the download is
                        // not started.
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the service is
                        // started with a DOWNLOAD intent carrying the same uri, the autoplay flag
                        // and the PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audio.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audio.uri);
                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(itemId);
                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        // Download only: the same two paths as above, with autoplay false and no
                        // play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audio.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audio.uri);
                        downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it, the request is dropped.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audio = playlist.getItem(itemId);
                    if (audio != null) {
                        audioCacheService.cancelDownload(audio.uri);
                        return true;
                    }
                }
                return true;
            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the selected row is the current track of the
                // playlist loaded in the service; any other row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                // For the current track of the active playlist, playback stops before the cache
                // count for its uri is set to 0. For any other track only the count is reset,
                // which needs the cache service. The rows are redrawn only when one of these ran.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setCount(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCount(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(itemId);
                    if (audio != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent
                        // carrying the uri starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.delete(audio.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audio.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                // Unknown group ids go to the base class.
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio83069_activity_title);

        // Inflate the music control panel
        final ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub becomes the player control panel. With NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout. If inflation yields nothing, the stub is hidden.
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.radio_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View musicControlView = musicControlStub.inflate();
            if (musicControlView == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not already cached; updatePlayButtons uses the same
        // lazy lookup.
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

        // R.id.recycler must be present, because onClick, playTrack and the state receiver call
        // recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (brandId == -1) {
            brandId = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoPending;
        // Restores the track info fields and status text saved by onSaveInstanceState. A restored
        // pendingItem means a lookup was running, which also counts as track info pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Check for track index to begin playing (from notification)
        Intent intent = getIntent();
        // Read only on first creation, so recreation after a rotation does not replay an autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file, and the
        // manager answers through PlaylistManagerReceiver. Any other playlist is built right here
        // from the four resource arrays.
        if (!Radio83069_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio83069_track_types, R.array.Radio83069_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Load the saved playlist unless it is older than 1 day
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Built directly, so updateAdapter can show it at once. Repeat starts as OFF and
                // shuffle comes from getShuffleMode.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio83069/radio_playlist_416339_432666_83069";
                Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Radio83069_track_files,
                        R.array.Radio83069_track_titles, R.array.Radio83069_track_descriptions,
                        R.array.Radio83069_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                updateAdapter();
            }
        } else {
            // While the manager is still busy, no new job is started. Flags are recomputed only on
            // fresh creation and otherwise come from the saved state. A running expansion resumes
            // the refresh animation, which the EXPANDED broadcast later stops.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio83069_track_types, R.array.Radio83069_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio83069_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The following handles volume control buttons if no track is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ad banner
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Initialize current play/pause & seek bar colors
        applyThemeColors(0xffffffff);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown during a
        // lookup. Each is created once until removeDialog, and onPrepareDialog fills it on every
        // show.
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                    int which) {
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
                break;
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and removes dialog 3,
                        // so the next showDialog(3) builds a fresh dialog and starts a new lookup.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled, the share item is shown as an action with its icon; when it is
        // disabled, the item is removed.
        if (shareMenuEnabled) {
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
        // The refresh item is kept only when needRefresh is set. A refresh animation requested
        // before the menu existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup and stops the blink timer; the service reference is dropped
        // last.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry always answers with the no_current_track message.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved first, since updateAdapter restores it once the
                // expanded playlist arrives.
                saveListIndex();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // The shuffle entries leave handled false, so after the mode changes the base class
            // also receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists; otherwise the base
                // class gets them.
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.share: {
                handled = true;
                String titleText = "";
                // Share text, in order of preference. First, the active service's now-playing text
                // wrapped in listening_to, plus the current item's uri when it is remote. Next,
                // the playlist's current item through getNowPlayingText. Last, listening_to with
                // the station name. Example: text "News" and remote uri u → listening_to("News"),
                // a space, then u.
                if (audioService != null
                        && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        titleText = getString(R.string.listening_to, nowPlayingText);
                    }
                    // Append audio item URL for active services, if any
                    AudioItem audio = audioService.getCurrentItem();
                    if (audio != null && audio.isRemote()) {
                        if (titleText.length() > 0) {
                            titleText += " ";
                        }
                        titleText += audio.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    titleText = getNowPlayingText(playlist.getCurrentItem());
                }

                // Localized brand title if still no available selection
                if (titleText.length() == 0) {
                    titleText = getString(R.string.listening_to, StationNames.getName(this, brandId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, titleText);
                startActivity(intent);
                break;
            }
            // Stop needs the bound service; without it nothing happens, but the item still counts
            // as handled.
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The first fully visible row is stored whenever the screen leaves the foreground, so
        // updateAdapter can scroll back to it.
        saveListIndex();

        configChanging = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Filled on each show from the trackInfo fields. Each section (artist, album, year,
            // shoutcast, description) appears with its heading and divider line only when its text
            // is non-empty, and is hidden otherwise.
            case 2:
                // Display track info dialog
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(
                                trackInfoTitle != null
                                        && trackInfoTitle.length() > 0
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the restored
                                // trackInfoScrollY can take effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // The lookup source depends on the item: live streams are queried as streams,
                // assets are read from the app's assets, and anything else is fetched by URL.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Get track info from the stream if live, as an asset if local,
                    // or finally from the URL
                    if (pendingItem.type.isLiveStream()) {
                        // A live stream whose uri equals the recorded lastBadHtml is not queried
                        // again, and empty info is shown at once.
                        if (isNewBadHtml(pendingItem.uri)) {
                            pendingItem = item;
                            pendingTask = new StreamInfoTask(new Radio83069ItemListener(this, item));
                            pendingTask.execute(new String[]{pendingItem.uri});
                        } else {
                            onTrackInfoReady(pendingItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new Radio83069TrackInfoCallback(this, item);

                        if (pendingItem.isAsset()) {
                            pendingTask = new AssetInfoTask(listener);
                            try {
                                String uri = pendingItem.uri;
                                // Assets are opened relative to the playlist folder when one is
                                // set. Example: folder "radio" and uri "a.mp3" open "radio/a.mp3".
                                String dir = playlist != null ? playlist.folder : null;
                                if (dir != null && !"".equals(dir)) {
                                    uri = dir + "/" + uri;
                                }
                                ((AssetInfoTask) pendingTask).execute(
                                        new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending state is cleared.
                                // The dialog swap is posted in a runnable so it runs after the
                                // current showDialog call returns.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio83069ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Download info via HTTP or HTTPS
                            pendingTask = new RemoteInfoTask(listener);
                            ((RemoteInfoTask) pendingTask).execute(new String[]{pendingItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // Preparing the progress dialog with no pending item posts an error runnable
                    // instead of starting a lookup.
                    handler.post(new Radio83069ErrorRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1–3 match the sound groups passed to requestPermissions; on a grant, the
        // remembered track is set as that sound. The pending values are cleared after every
        // result, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status re-expands, a
        // SAVED status reloads with a one-day maximum age, and any other status leaves the list
        // alone.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio83069_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The keys mirror those read in onCreate. The scroll offset is taken from the live dialog
        // and saved only while the dialog is shown.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent carrying PLAYER_TYPE 3; BIND_AUTO_CREATE creates the service
        // if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is tried again on the
            // next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters each one and
        // nulls its field, so every start registers each receiver once.
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings the title, time and buttons up to date; updateNowPlaying does nothing until a
        // service reference exists, and onServiceConnected calls it again.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The playlist is saved on stop unless the manager is already saving or expanding it.
            if (!Radio83069_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if it never connected, so a pending
        // connection is released too.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unlike audioService, audioCacheService is cleared here, so cache actions use their
        // intent paths until the next bind.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped, so the next title and seek bar updates look them up again.
        trackTitleView = null;
        seekBar = null;

        // Reset refresh button
        stopRefreshAnimation();
    }

    //**********************************************************
    // Overridden base class methods
    //**********************************************************

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83069_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access
        // is still missing, the pending request is dropped; otherwise the storage permission step
        // continues with the remembered group and track.
        switch (requestCode) {
            case 50:
                if (!canWriteSettings()) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                else if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int windowColor) {
        // A defaultColor of 0xffffffff leaves the control panel background unchanged; any other
        // value becomes its background.
        if (defaultColor != 0xffffffff) {
            toolbarColor = defaultColor;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(windowColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //**********************************************************
    // Private helper methods
    //**********************************************************

    private final Handler handler = new Handler();

    private void applyThemeColors(int windowColor) {
        // A windowColor of 0xffffffff, which onCreate passes, selects the accent colour of the
        // toolbar theme, keeping the current controlColor as fallback; any other value is used as
        // it is. themeColor is then the same theme's accent, again with controlColor as fallback.
        if (windowColor == 0xffffffff) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                controlColor = ThemeUtils.getAccentColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeResId), controlColor);
            }
        } else {
            controlColor = windowColor;
        }

        themeColor = controlColor;
        int contentThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (contentThemeResId != 0) {
            themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, contentThemeResId), controlColor);
        }

        // Set colors
        ImageView canvas = (ImageView) findViewById(R.id.play);
        // The play, pause and stop icons are tinted with SRC_IN, and the title and time texts take
        // the same colour; themeColor is not applied here.
        if (canvas != null) {
            canvas.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        canvas = (ImageView) findViewById(R.id.pause);
        if (canvas != null) {
            canvas.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackCanary = (TextView) findViewById(R.id.track_title);
        if (trackCanary != null) {
            trackCanary.setTextColor(controlColor);
        }
        TextView timeCanary = (TextView) findViewById(R.id.time_current);
        if (timeCanary != null) {
            timeCanary.setTextColor(controlColor);
        }
        canvas = (ImageView) findViewById(R.id.stop);
        if (canvas != null) {
            canvas.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            // These values go to the activity's own preferences, not to the named file from
            // getPrefs; updateAdapter reads listIndex back. commit writes synchronously.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.action.SAVE", null,
                this, Radio83069_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                "Radio83069_playlist.json");
        // The SAVE intent carries only the file name. The playlist is handed over through the
        // manager's static slot, which is set before the service is started.
        Radio83069_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The current index is set first so the service and the rows agree on the chosen
            // track.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audio = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audio = adapter.getItem(trackIndex);
        }
        // An index the adapter cannot resolve stops here, after the playlist's current index has
        // already moved.
        if (audio == null) {
            return;
        }
        if (audioService != null) {
            // Play track at given position in playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling the cached title view makes updateNowPlaying rewrite the title with the new
            // track's text.
            trackTitleView = null;

            // If the service object exists but is no longer bound, the play intent is also used to
            // bind again, and onServiceConnected then refreshes the display.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio83069_PlaylistManager.class);

        // The manager's slot is seeded with a playlist built from the name, modes and owner class
        // alone. The manager is given the four resource arrays and asked to save the expanded
        // result to the playlist file.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio83069/radio_playlist_416339_432666_83069";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio83069_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83069_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83069_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83069_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83069_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                "Radio83069_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Update action bar button if present to indicate activity
        startRefreshAnimation();
    }

    private static String getAnalyticsEvent() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M, writing system settings needs no runtime grant, so the result stays
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void loadPlaylist(long expireAge) {
        // Start a load of the existing playlist file
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83069.PlaylistManager.action.LOAD", null,
                this, Radio83069_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                "Radio83069_playlist.json");
        // The MAX_AGE_MILLISECS extra carries the caller's limit. onCreate and onRestart pass
        // 86400000 (one day); onCreate passes 0 while track info is showing or pending.
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", expireAge);
        startService(intent);
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preference file, so they outlast the
        // activity and are reapplied whenever a playlist is loaded or expanded.
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds a playlist that isSameAs this one, whether or not it is
        // playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            // The new mode is written into both the screen's playlist and the service's playlist
            // object, which may be different objects. It is also stored under PLAYLIST_MODE, which
            // getShuffleMode reads first.
            playlist.shuffleMode = mode;
        }
        Playlist prevPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (prevPlaylist != null) {
            prevPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // Repeat goes to the service through setRepeatMode, to the local playlist and to
        // REPEAT_MODE, which the playlist receiver reapplies after each load or expansion.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    //**********************************************************
    // Private implementation
    //**********************************************************

    private void startRefreshAnimation() {
        // Without the menu item yet, the request is remembered in progressWhenReady, and
        // onCreateOptionsMenu starts the animation later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing progressWhenReady also cancels a request made before the menu existed.
        progressWhenReady = false;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so repeated mode changes replace the message instead of queuing
            // new toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // The track info helpers call these while they fill the info dialog's fields
    static void clearTrackInfo(Radio83069 radio) {
        // Forget the info task
        radio.pendingTask = null;
    }

    static void savePlayerState(Radio83069 radio) {
        // The lookup is no longer pending, so saved state does not restore it
        radio.pendingItem = null;
    }

    static void updateTrackInfoViews(Radio83069 radio) {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        radio.trackInfoScrollY = 0;
    }

    void onTrackInfoReady(final AudioItem item, final TrackInfo2 info) {
        // The pending fields are cleared at once, on the calling thread; the dialog swap is posted
        // to the main handler.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed, not just dismissed, so it is rebuilt for the next
                    // lookup. The info fields are filled before showDialog(2) so that
                    // onPrepareDialog sees them.
                    removeDialog(3);
                    updateTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that yielded no info is recorded in lastBadHtml, so the next
                    // request for the same uri skips the lookup.
                    if (isNewBadHtml(item.uri) && item.type.isLiveStream()
                            && (info == null || info == TrackInfo2.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private void updateTrackInfo(AudioItem item, TrackInfo2 info) {
        String newTitle;
        String newShoutcast;
        // Without info, the title is the item's title alone and the shoutcast text is empty, which
        // hides that section in the dialog.
        if (info == null || info == TrackInfo2.empty()) {
            newTitle = item.title;
            newShoutcast = "";
        } else {
            String br = System.getProperty("line.separator");
            // With a song title, the item title and the song title are joined by two line
            // separators. Example: "Station" and "Song" give "Station", a blank line, then "Song".
            newTitle = info.getSongTitle().length() > 0 ?
                    item.title + br + br + info.getSongTitle()
                    : item.title;

            // A status of 0 is shown as offline and any other value as online. The remaining
            // lines give listener counts and bitrate, one per line.
            newShoutcast = getString(info.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    br + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) +
                    br + getString(R.string.metadata_peak_listeners,
                    info.peakListeners) +
                    br + getString(R.string.metadata_max_listeners,
                    info.maxListeners) +
                    br + getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackInfoTitle = newTitle;
        trackInfoShoutcast = newShoutcast;
        // Artist, album and year are always cleared, so those sections stay hidden; the
        // description comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewBadHtml(String url) {
        // A null url is never new. lastBadHtml starts null, so any non-null url counts as new
        // until one is recorded.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCacheFileExists(String fileName) {
        final AudioCacheService cache = audioCacheService;
        boolean result = false;
        // A missing cache service or an empty file name counts as no file; the full path comes
        // from the cache service.
        if (cache != null
                && fileName != null && fileName.length() > 0) {
            String path = cache.getFilePath(fileName);
            File file = new File(path);
            result = file.exists();
        }
        return result;
    }

    // Passes the playlist to the playback service, keeping the service's current track
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service already holds this exact object, its index is left as it is and
                // only the playback state is copied.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A different playlist in the service is left there, and nothing is handed
                        // over.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item matches the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first with indexOf and then by uri. Example: service on item U, which the
                    // new list holds at index 2 → the current index becomes 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no playlist simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so onSaveInstanceState still saves
        // the latest title.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Show the pause button only while this playlist is playing
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Example: playing is true but the service holds another playlist → the play button stays
        // visible and pause stays hidden.
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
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

    private void updateNowPlaying() {
        // Does nothing unless the service holds this playlist, so another playlist's playback
        // never shows here.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is rewritten only when the cached title view is null, which playTrack
                // and onStop arrange; otherwise the receiver's text broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing pending callbacks before posting keeps a single updater chain
                    // instead of several ticking in parallel.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // An inactive service shows 0:00.
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private boolean isPhoneDevice() {
        // On Wifi only devices there is no phone, so disable ringtone feature
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE disables the ringtone
        // feature.
        return telManager == null
                || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateAdapter() {
        // Don't crash if the list view is not yet built
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as its click and context menu listener;
        // later calls only swap the playlist into it.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter audioListAdapter = new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio83069);
            recyclerView.setAdapter(audioListAdapter);
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }
        // Each new playlist triggers a cache reconciliation. Then the first visible row stored by
        // saveListIndex is restored, or row 0 when none is stored.
        updateCacheState();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int currPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currPosition);
            }
        }

        // Start a pending auto-play once both the playlist and the audio service are available
        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected: play only when the service is stopped, or paused
            // on another playlist. autoPlayTrack is cleared either way, and autoPlayPending plays
            // track 0.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                // With no autoplay pending, the method ends here.
                return;
            }
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Order of preference: the stored PLAYLIST_MODE, then the playlist's mode, then the
        // service's mode, then SEQUENTIAL. A stored string must name a ShuffleMode constant, as
        // setShuffleMode writes it with name().
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void resetProgress() {
        // The seek bar is looked up again when onStop dropped it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Blinking stops only when the time view is known, and the view is then left visible, so a
        // stopped or playing track is not left blinked out.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startSetRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index and item,
        // not a live stream, and a phone device for ringtones; each failure shows its own toast.
        // Otherwise SetRingtoneService receives the item, the playlist folder for assets and the
        // ringtone type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Get currently selected item
            AudioItem audio = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audio = playlist.getItem(trackIndex);
                }
                if (audio != null) {
                    if (audio.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audio);
                        // If this is an asset, need the folder path
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // If no external storage, then cannot write to ringtones
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // The request is remembered first so that onRequestPermissionsResult or the rationale
        // dialog can resume or clear it.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises showing a rationale, the user confirms first. OK requests
            // the permission with pendingRequestCode, while cancel or back clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio83069.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, requestCode);
            }
        } else {
            // With storage access granted, the group maps to its RingtoneManager type, and the
            // pending request is cleared.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package; its
                                // return arrives in onActivityResult with code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used by this class are accepted.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private String getNowPlayingText(AudioItem audio) {
        String title = "";
        if (audio != null) {
            title = audio.title;
            if (title != null && title.length() > 0) {
                // Append "(album, artist, year)" for the parts that are present
                String album = audio.album;
                String artist = audio.artist;
                String year = audio.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", album "A", artist "B" → "Song (A, B)"; with only an
                // artist, "Song (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Append the item's URL for sharing
                if (audio.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audio.uri;
                }
            } else {
                // Without a title, the URI is used, or an empty string if the URI is also missing.
                // A non-empty result is wrapped in the listening_to string.
                title = audio.uri;
                if (title == null || title.length() <= 0) {
                    title = "";
                }
            }
        }
        // A non-empty result is wrapped in listening_to. A null item, or an item with no title and
        // no uri, yields an empty string, which both share paths replace with the station name.
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }
}
