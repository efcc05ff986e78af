/*
 * Shows a radio station playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track cache state. The playlist is
 * either built straight from resource arrays or, when expandable, obtained from
 * Radio89267_PlaylistManager, whose load, expand and save results arrive as local broadcasts and
 * are handed to the service through syncPlaylist. AudioService broadcasts drive the play/pause
 * buttons, seek bar, time text and title, and CacheSyncTask reconciles cache flags with files and
 * playback in the background. The track info context action opens progress dialog 3, whose
 * preparation starts a stream, asset or remote lookup; the result fills the trackInfo* fields that
 * dialog 2 displays. Bindings and receivers are set up in onStart and torn down in onStop, and the
 * ringtone, notification and alarm actions pass through write-settings and storage permission
 * steps before SetRingtoneService is started.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the AudioListAdapter rows, so onClick, onItemClick and
 * onCreateItemContextMenu receive the user's input.
 */
public class Radio89267
    extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{

    private static boolean           loggingEnabled   = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

    // Dialog identifiers
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Progress dialog shown while a lookup runs. onPrepareDialog for this id starts the lookup,
     * and the result removes it and opens TRACK_INFO_DIALOG in its place.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * -1 means unset; onCreate replaces it with StationNames.getDefaultIndex, and the share
     * actions use it to name the station when no track text can be built.
     */
    int stationId = -1;

    // Activity Instance State
    private int  pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this remembers which ringtone type (1, 2 or 3) and playlist
     * position wait for a permission or settings result. -1 in both means nothing is pending, and
     * each path that ends the flow resets both.
     */
    private int  pendingTrackIndex   = -1;
     /**
      * True while the info dialog should display its fields. It is saved as ShowingTrackInfo,
      * cleared when the dialog is confirmed or cancelled, and checked by onPrepareDialog before it
      * fills the views.
      */
     boolean trackInfoShowing;
    private PlayerType playerMode         = PlayerType.STREAM;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
     * then starts the spinner and clears it.
     */
    private boolean refreshProgressPending;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * whether onCreate loads through the manager, whether onRestart re-syncs and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. The Stopped and
     * now-playing handlers compare it with the no_track string, and it is saved as StatusText.
     */
    private String statusText;

    // View references
    protected LinearLayoutManager    layoutManager;
    protected RecyclerView recyclerView;
    private ImageButton     playButton;
    private ImageButton     pauseButton;
    private ImageButton     stopButton;
    /**
     * Looked up lazily by setCurrentTime; the blinker toggles its visibility and stopBlinker does
     * nothing while it is still null.
     */
    private TextView        timeCurrentView;
    /**
     * Cleared in playTrack and onStop so the next setTrackTitle looks it up again;
     * updatePlaybackUi sets the title only while it is null.
     */
    private TextView        trackTitleView;
    /**
     * Uri of the last stream that gave no usable info, written by showTrackInfo and by the stream
     * lookup listener. A stream whose uri equals it is not queried again. It is saved under the
     * key LastBad7Html, and volatile makes a write from any thread visible to the main thread.
     */
    volatile String lastBadHtml;

    // Objects, Receivers, Tasks, Handlers, Intents and Listeners
    private MenuItem             refreshMenuItem;
     /**
      * The running lookup, a stream, asset or remote task. Cancelling the progress dialog or
      * destroying the activity cancels it.
      */
     TrackInfoTask        trackInfoTask;
     /**
      * Item whose info is wanted. The context action sets it before opening the progress dialog,
      * onSaveInstanceState stores it as GettingTrackInfo, onCreate restores it, and it is cleared
      * once a result is shown or the lookup is cancelled.
      */
     AudioItem            pendingTrackItem;
    /**
     * The playlist shown in the list. It may be replaced by the service's own instance when both
     * describe the same list, and most playback actions compare it with the service playlist
     * through isSameAs.
     */
    private Playlist             playlist;
    /**
     * Null until the service connection arrives; it is cleared in onDestroy but not on disconnect.
     */
    private AudioService         audioService;
    /**
     * Set by cacheConnection and cleared on disconnect and in onStop. While it is null, the cache
     * actions start AudioCacheService with an intent instead.
     */
    private AudioCacheService    audioCacheService;
    private LocalBroadcastManager          broadcastManager;
    private AudioServiceReceiver    audioReceiver;
    private SetRingtoneReceiver     setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * updateCacheState cancels the previous task before starting a new one, and onStop cancels it,
     * so at most one pass is active at a time.
     */
    private CacheSyncTask        cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the info dialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View                 trackInfoView;
    private CacheSession         cacheHelper;

    /**
     * Handles the AudioService binding. On connect it refreshes the controls, hands this playlist
     * to the service when the service has none or the same list, and then carries out any autoplay
     * request from the launching intent.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
             Radio89267.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
             Radio89267.this.serviceBound = true;
            // Runs before the playlist hand-off so the buttons and time already match what the
            // service is doing.
            updatePlaybackUi();
            // A service that is paused on this playlist makes the time text blink.
            if (Radio89267.this.audioService != null && Radio89267.this.isPlayingPlaylist() && Radio89267.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio89267.startBlinker(Radio89267.this);
            }
            if (Radio89267.this.playlist != null && Radio89267.this.audioService != null) {
                Playlist current = Radio89267.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this playlist without
                // autoplay. A service holding some other list is left alone.
                if (current == null || current.size() == 0) {
                     Radio89267.this.audioService.setPlaylist(Radio89267.this.playlist);
                     Radio89267.this.audioService.playerType = 3;
                     Radio89267.this.audioService.setAutoPlay(false);
                } else if ( Radio89267.this.playlist.isSameAs(current)) {
                     // The service already holds the same list, so the activity takes the
                     // service's instance; both then share one current index and playback state,
                     // and the adapter is pointed at it.
                     Radio89267.this.playlist = current;
                     Radio89267.this.audioService.playerType = 3;
                     Radio89267.this.audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) Radio89267.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }
                // A track from the AutoPlayTrack extra is started only when the service is
                // stopped, or paused on another playlist, so playback already under way is not
                // interrupted. Either way the request is consumed, so it runs at most once.
                if (Radio89267.this.autoPlayTrack >= 0) {
                    if (Radio89267.this.audioService.isStopped() || (Radio89267.this.audioService.isPaused() && !Radio89267.this.playlist.isSameAs(Radio89267.this.audioService.getPlaylist()))) {
                         Radio89267.this.playTrack(Radio89267.this.autoPlayTrack);
                    }
                     Radio89267.this.autoPlayTrack = -1;
                     Radio89267.this.autoPlayPending = false;
                } else if ( Radio89267.this.autoPlayPending) {
                     // With no specific track requested, a pending autoplay starts from position
                     // 0.
                     Radio89267.this.playTrack(0);
                     Radio89267.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
             // Only the bound flag is cleared; audioService keeps its last reference until
             // onDestroy.
             Radio89267.this.serviceBound = false;
        }
    };

    // Service Connections
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
             Radio89267.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
             Radio89267.this.cacheBound = true;
             // mergeFrom("audio_cache.dat") runs before setCacheFile sets this activity's own
             // file, and only then does updateCacheState start a sync now that the cache service
             // is available.
             Radio89267.this.audioCacheService.mergeFrom("audio_cache.dat");
             Radio89267.this.audioCacheService.setCacheFile("Radio89267_cache.dat");
             Radio89267.this.updateCacheState();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
             // onStop also clears audioCacheService, so after either event the cache actions fall
             // back to intents.
             Radio89267.this.audioCacheService = null;
             Radio89267.this.cacheHelper = null;
        }
    };

    /**
     * Request to start from track 0 once both playlist and service exist; serviceConnection or
     * refreshPlaylistAdapter consumes it, whichever sees both first.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack extra, read only on a fresh start; -1 means none, and it
     * is reset to -1 once acted on.
     */
    private int autoPlayTrack             = -1;
     /**
      * Scroll offset of the info dialog's text. It is saved on recreation, reapplied by
      * onPrepareDialog, and reset to 0 whenever new info is filled in.
      */
     int trackInfoScrollY;
     /**
      * These six strings are what the info dialog shows; they are saved in the instance state so a
      * recreated dialog shows the same text.
      */
     String trackInfoTitle;
     String trackInfoAlbum;
     String trackInfoArtist;
     String trackInfoYear;
     String trackInfoShoutcast;
     String trackInfoDescription;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the result display and the error toast, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped by each blinker tick; a tick shows the time view when it is true and hides it when
     * it is false.
     */
    private boolean blinkVisible = false;

    // The track info helpers (Radio89267TrackInfoCallback, Radio89267ShowInfoRunnable) call these while they fill the info dialog's fields
    void clearTrackInfo() {
        // Forget the info task
        this.trackInfoTask = null;
    }

    void refreshTrackInfoState() {
        // No lookup is pending any more
        this.pendingTrackItem = null;
    }

    void updateTrackInfoViews() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        this.trackInfoScrollY = 0;
    }

    /**
     * Shows a stream info result; onPrepareDialog also calls it with TrackInfo2.empty(). A null or
     * empty result records the item's uri in lastBadHtml, so the stream is not queried again next
     * time. The task and pending item are cleared at once, and the dialog swap is posted to the
     * handler, so it runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
            this.lastBadHtml = item.uri;
        }
         this.trackInfoTask = null;
         this.pendingTrackItem = null;
        if (this.handler != null) {
             this.handler.post(new Runnable() {
                @Override
                public final void run() {
                     Radio89267.this.removeDialog( Radio89267.GETTING_TRACK_INFO_DIALOG);
                     Radio89267.populateTrackInfo( Radio89267.this, item, trackInfo);
                     // The scroll is reset and trackInfoShowing set before showDialog, because
                     // onPrepareDialog fills the views only while that flag is true.
                     Radio89267.this.trackInfoScrollY = 0;
                     Radio89267.this.trackInfoShowing = true;
                     Radio89267.this.showDialog( Radio89267.TRACK_INFO_DIALOG);
                     Radio89267.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

     /**
      * Fills the trackInfo* fields from the item and optional stream info. A null result or the
      * TrackInfo2.empty() instance, compared by reference, shows only the item's title and
      * description.
      */
     static void populateTrackInfo( Radio89267 activity, AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastInfo;
        if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
             activity.trackInfoTitle = item.title;
            shoutcastInfo = "";
        } else {
            // With a result, the title becomes the item title, two line separators and the song
            // title when that is non-empty. On Android the separator is "\n", so title "Station"
            // and song "Song" give "Station\n\nSong"; an empty song title leaves just "Station".
            String eol = System.getProperty("line.separator");
            String titleStationInfo = item.title;
            if (trackInfo.getSongTitle().length() > 0) {
                titleStationInfo = titleStationInfo + eol + eol + trackInfo.getSongTitle();
            }
             activity.trackInfoTitle = titleStationInfo;
            int active = trackInfo.status;
            int current = trackInfo.currentListeners;
            int max = trackInfo.maxListeners;
            int peak = trackInfo.peakListeners;
            int bitRate = trackInfo.bitrate;
            int unique = trackInfo.uniqueListeners;
            // Five lines joined by the separator: online or offline from status (any non-zero
            // value counts as online), current and unique listeners, peak, max, and bitrate. For
            // example status 0 gives the offline line while the four count lines still show the
            // numbers.
            shoutcastInfo= activity.getString(active != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + activity.getString(R.string.metadata_current_listeners, current, unique) + eol + activity.getString(R.string.metadata_peak_listeners, peak) + eol + activity.getString(R.string.metadata_max_listeners, max) + eol + activity.getString(R.string.metadata_bitrate, bitRate);
        }
         activity.trackInfoShoutcast = shoutcastInfo;
         // Artist, album and year are blanked on both paths, so only the title and the shoutcast
         // text carry stream details.
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
         activity.trackInfoDescription = item.description;
    }

    /**
     * Background pass over the playlist that brings each item's cache flags in line with the files
     * on disk and with what the service is playing. It returns whether anything changed, so
     * onPostExecute redraws the list only then. The activity's playlist and services are read once
     * at the start, so a later swap does not affect a running pass.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by updateCacheState right after construction and before execute.
         */
        Radio89267 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.radio.playlist;
            AudioCacheService cacheService = this.radio.audioCacheService;
            AudioService audioService = this.radio.audioService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // offlineMode is true when external storage is mounted, and cached files count as
                // present only then; offlineQueueing is true while the network is available and
                // lets queued items start downloading.
                boolean offlineMode = "mounted".equals(Environment.getExternalStorageState());
                boolean offlineQueueing = NetworkState.isAvailable();
                if (audioService != null) {
                    // With isPlayingPlaylist false, the current item is AudioItem.empty(), every
                    // PLAYING or STREAMING item below is set to STOPPED, and no item receives a
                    // playing state.
                    boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled before each item, so updateCacheState or onStop
                    // can end a pass between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                boolean downloaded;
                                // A cached flag survives only when storage is mounted and the file
                                // named by the cache item still exists. Otherwise the flag is
                                // cleared.
                                if (cacheItem.cached) {
                                    // The stored file name is resolved through the cache service
                                    // and must exist on mounted storage for the flag to stay set.
                                    downloaded = offlineMode && Radio89267.isCachedFile(this.radio, cacheItem.fileName);
                                    if (!downloaded) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An item in state DOWNLOADED without the cached flag is
                                    // confirmed by the file check, or reset to NONE when the file
                                    // is gone; changed is set either way.
                                    downloaded = offlineMode && Radio89267.isCachedFile(this.radio, cacheItem.fileName);
                                    if (downloaded) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when the network is up, but only
                                // when they are downloadable and not streams.
                                if (offlineQueueing && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        cacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrentTrack)) {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the service's current track of this playlist is set to
                                    // STOPPED.
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs even when the track had no cache entry: a playing service
                            // marks it STREAMING or PLAYING and a paused one marks it PAUSED;
                            // otherwise it is left as it is.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the cached and DOWNLOADED flags are checked against
                    // the files; playing states and queued downloads are left untouched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(offlineMode && Radio89267.isCachedFile(this.radio, cacheItem.fileName))) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (offlineMode && Radio89267.isCachedFile(this.radio, cacheItem.fileName)) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService audioCacheService = cacheService;
            }
            // Boxed so onPostExecute can cast the Object result back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object taskResult) {
            Boolean result = (Boolean) taskResult;
            // A cancelled task, or a pass that changed nothing, leaves the list alone; otherwise
            // the whole adapter is redrawn.
            if (!isCancelled() && result.booleanValue() && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Background colour of the control bar, set by onToolbarSwatchReady when the swatch is not -1.
     */
    private int              toolbarSwatch;
    private SeekBar seekBar;
    /**
     * Both colours start at the same fixed value and are replaced by applyToolbarTheme.
     */
    private int         textColor       = -536870913;
    private int        accentColor     = -536870913;
    /**
     * serviceBound is true once connected, and serviceBindRequested marks a bind in progress so
     * onStart and playTrack do not bind twice; onStop unbinds if either is set.
     */
    private boolean  serviceBound       = false;
    private boolean  serviceBindRequested = false;
    /**
     * Holds bindService's return value, so it becomes true as soon as the bind is accepted, before
     * the connection arrives.
     */
    private boolean      cacheBound;
    private boolean  configChanging;
    /**
     * Flags for the context menu entries: ringtone, notification and alarm start disabled and
     * share enabled, and onContextItemSelected checks the same flags again before acting.
     */
    private boolean        ringtoneAllowed     = false;
    private boolean     notificationAllowed = false;
    private boolean           alarmAllowed        = false;
    private boolean         shareAllowed        = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean      showShareAction     = true;

    // Toasts
    private Toast       toast           = null;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to AudioService's local broadcasts; it is registered in onStart and unregistered in
     * onStop. Every broadcast is ignored unless the service is playing this activity's playlist,
     * so another playlist's playback does not move this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio89267.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                int position;
                // The STATE extra must hold a PlaybackState name; valueOf throws for null or an
                // unknown name.
                String state = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stop resets the seek bar and time, shows the play button and ends blinking;
                    // the title is blanked unless it already shows the no_track text.
                    case Stopped:
                        Radio89267.resetSeekBar(Radio89267.this);
                        Radio89267.this.updatePlayPauseButtons(false);
                        Radio89267.stopBlinker(Radio89267.this);
                        if (Radio89267.this.statusText != null && !Radio89267.this.statusText.equals(Radio89267.this.getString(R.string.no_track))) {
                            Radio89267.this.setTrackTitle("");
                        }
                        break;
                    // Paused keeps the position on screen but makes the time text blink.
                    case Paused:
                        Radio89267.this.updatePlayPauseButtons(false);
                        Radio89267.startBlinker(Radio89267.this);
                        break;
                    // Playing resyncs the controls through updatePlaybackUi, which also restarts
                    // the one-second progress updates.
                    case Playing:
                        Radio89267.this.updatePlaybackUi();
                        Radio89267.this.updatePlayPauseButtons(true);
                        Radio89267.stopBlinker(Radio89267.this);
                        break;
                    // Preparing shows the new now-playing text and resets the position to 0:00
                    // before the track starts.
                    case Preparing:
                        if (Radio89267.this.audioService != null) {
                            Radio89267.this.setTrackTitle(Radio89267.this.audioService.getNowPlayingText());
                        }
                        Radio89267.this.updatePlayPauseButtons(true);
                        Radio89267.stopBlinker(Radio89267.this);
                        if (Radio89267.this.seekBar != null) {
                            Radio89267.this.seekBar.setProgress(0);
                        }
                        Radio89267.this.setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // After every state change the list is redrawn and a cache sync runs, so the row
                // states follow playback.
                RecyclerView.Adapter itemList = Radio89267.this.recyclerView.getAdapter();
                if (itemList != null) {
                    itemList.notifyDataSetChanged();
                }
                Radio89267.this.updateCacheState();
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                // onStop drops the seek bar reference, so it is looked up again here; without a
                // seek bar only the time text changes.
                if (Radio89267.this.seekBar == null) {
                    Radio89267.this.seekBar = (SeekBar) Radio89267.this.findViewById(R.id.seekbar);
                }
                if (Radio89267.this.seekBar != null) {
                    position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    Radio89267.this.seekBar.setProgress(position);
                    Radio89267.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    Radio89267.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows the no_track string. While the service is stopped
                // a non-empty text is blanked, unless the title is null or already shows no_track,
                // in which case the new text is displayed.
                String title = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = Radio89267.this.getString(R.string.no_track);
                } else if (Radio89267.this.audioService != null && Radio89267.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio89267.this.statusText != null && !Radio89267.this.statusText.equals(Radio89267.this.getString(R.string.no_track))) {
                    title = "";
                }
                Radio89267.this.setTrackTitle(title);
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast shows its message in the title line; a missing message
                // changes nothing.
                String message = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio89267.this.setTrackTitle(message);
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
     * Handles the results of load, expand and save requests sent to Radio89267_PlaylistManager.
     * The new playlist itself is read from Radio89267_PlaylistManager.getLoadedPlaylist(), not
     * from the broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Becomes true when the service has no playlist or the same list, meaning the new
            // playlist must also be handed to the service.
            boolean updateNeeded = false;
            Playlist current;
            String action = intent.getAction();
            Playlist.RepeatMode loadRepeatMode;
            Playlist.ShuffleMode loadShuffleMode;
            if ("com.seltetra.radios.de.elsalvador.Radio89267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio89267.this.audioService != null) {
                    current = Radio89267.this.audioService.getPlaylist();
                    if (current == null || current.isSameAs(Radio89267.this.playlist)) {
                        updateNeeded = true;
                    }
                }
                // Repeat and shuffle are set to this activity's stored modes on every load (repeat
                // OFF when none is stored), not taken from the file.
                Playlist.RepeatMode defaultRepeatMode = Radio89267.this.getDefaultRepeatMode();
                Playlist.ShuffleMode defaultShuffleMode = Radio89267.this.getShuffleMode();
                // When the manager holds no playlist nothing is updated.
                Playlist newPlaylist = Radio89267_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio89267.this.playlist = newPlaylist;
                    Radio89267.this.playlist.repeatMode = defaultRepeatMode;
                    Radio89267.this.playlist.shuffleMode = defaultShuffleMode;
                     // syncPlaylist carries the playing track's index into the new instance before
                     // the adapter switches to it.
                     Radio89267.syncPlaylist( Radio89267.this, Radio89267.this.playlist);
                    Radio89267.this.refreshPlaylistAdapter();
                    // A load result is saved again right away; the expand path below does not call
                    // savePlaylist, because its request already carries SAVE_AFTER_EXPANDING.
                    Radio89267.this.savePlaylist();
                    if (updateNeeded) {
                        Radio89267.this.audioService.setPlaylist(Radio89267.this.playlist);
                        Radio89267.this.audioService.playerType = 3;
                    }
                    Radio89267.this.updatePlaybackUi();
                    if (Radio89267.this.audioService != null && Radio89267.this.isPlayingPlaylist() && Radio89267.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio89267.startBlinker(Radio89267.this);
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio89267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist from the resource arrays
                // through an expand request.
                Radio89267.this.expandPlaylist();
            } else if ("com.seltetra.radios.de.elsalvador.Radio89267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio89267.this.audioService != null) {
                    current = Radio89267.this.audioService.getPlaylist();
                    if (current == null || current.isSameAs(Radio89267.this.playlist)) {
                        updateNeeded = true;
                    }
                }
                loadRepeatMode = Radio89267.this.getDefaultRepeatMode();
                loadShuffleMode = Radio89267.this.getShuffleMode();
                Playlist expandedPlaylist = Radio89267_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    Radio89267.this.playlist = expandedPlaylist;
                    Radio89267.this.playlist.repeatMode = loadRepeatMode;
                    Radio89267.this.playlist.shuffleMode = loadShuffleMode;
                     Radio89267.syncPlaylist( Radio89267.this, Radio89267.this.playlist);
                    Radio89267.this.refreshPlaylistAdapter();
                    if (updateNeeded) {
                        Radio89267.this.audioService.setPlaylist(Radio89267.this.playlist);
                        Radio89267.this.audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops whether or not an expanded playlist was available.
                Radio89267.this.endRefreshAnimation();
            } else if ("com.seltetra.radios.de.elsalvador.Radio89267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.seltetra.radios.de.elsalvador.Radio89267.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name when present. Only
                // ERROR_EXPANDING needs action here: it stops the refresh spinner.
                String playlistStatus = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    switch (PlaylistStatus.valueOf(playlistStatus)) {
                        case ERROR_EXPANDING:
                            Radio89267.this.endRefreshAnimation();
                            break;
                        case ERROR_LOADING:

                            break;
                        case ERROR_SAVING:

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility, so the paused time text appears and disappears on
            // alternate ticks; stopBlinker makes it visible again.
            if ( Radio89267.this.timeCurrentView != null) {
                 Radio89267.this.timeCurrentView.setVisibility( Radio89267.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                 Radio89267.this.blinkVisible = !Radio89267.this.blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time once, then reposts itself after 1000 ms only while the service
     * is playing, so the loop ends by itself on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int position;
            if ( Radio89267.this.audioService != null) {
                if ( Radio89267.this.seekBar != null) {
                    position =  Radio89267.this.audioService.getPosition();
                    if (position != -1) {
                         Radio89267.this.seekBar.setProgress(position);
                         Radio89267.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                         Radio89267.this.seekBar.setProgress(position);
                         Radio89267.this.setCurrentTime("0:00");
                    }
                    if ( Radio89267.this.audioService.isPlaying()) {
                         // The repost goes through the seek bar when it exists, otherwise through
                         // the time view; updatePlaybackUi removes a copy queued on the time view
                         // before posting a fresh one.
                         Radio89267.this.seekBar.postDelayed( Radio89267.this.progressRunnable, 1000);
                        return;
                    }
                    return;
                }
                position =  Radio89267.this.audioService.getPosition();
                if (position != -1) {
                     Radio89267.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                     Radio89267.this.setCurrentTime("0:00");
                }
                if ( Radio89267.this.audioService.isPlaying()) {
                     Radio89267.this.timeCurrentView.postDelayed( Radio89267.this.progressRunnable, 1000);
                }
            }
        }
    };
    private int lastRotation = -1;



    /**
     * Builds the share text for one item: the title, then artist, album and year in parentheses
     * joined by ", " when present, then the uri if it is shareable. For example title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)". An untitled item falls back to its bare
     * uri. A non-empty result is wrapped in listening_to; an empty one is returned as is, and
     * callers then use the station name.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String trackInfo = "";
        if (!(audioItem == null || audioItem.title == null || audioItem.title.length() <= 0)) {
            trackInfo = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveArtist || haveAlbum || haveYear) {
                trackInfo = trackInfo + " (";
                if (haveArtist) {
                    trackInfo = trackInfo + artist;
                    if (haveAlbum) {
                        trackInfo = trackInfo + ", " + album;
                    }
                    if (haveYear) {
                        trackInfo = trackInfo + ", " + year;
                    }
                } else if (haveAlbum) {
                    trackInfo = trackInfo + album;
                    if (haveYear) {
                        trackInfo = trackInfo + ", " + year;
                    }
                } else if (haveYear) {
                    trackInfo = trackInfo + year;
                }
                trackInfo = trackInfo + ")";
            }
            if (audioItem.hasShareableUri()) {
                if (trackInfo.length() > 0) {
                    trackInfo = trackInfo + " ";
                }
                trackInfo = trackInfo + audioItem.uri;
            }
        } else if (!(audioItem == null || audioItem.uri == null || audioItem.uri.length() <= 0)) {
            trackInfo = audioItem.uri;
        }
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : trackInfo;
    }

    /**
     * The request is stored first so the permission callbacks can finish it. Without
     * WRITE_EXTERNAL_STORAGE it asks for the permission, after a rationale dialog when the system
     * says one is due, and onRequestPermissionsResult continues from there. With the permission
     * granted the ringtone flow starts here and the pending pair is cleared.
     */
    private void setTypeWithPermission(int requestCode, int track) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = track;
        if (!(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The positive button asks for the permission. The negative button,
                            // or any other result, drops the request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code becomes the permission request code, so
                                // onRequestPermissionsResult can tell which ringtone type was
                                // meant.
                                ActivityCompat.requestPermissions(Radio89267.this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio89267.this.pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio89267.this.pendingRequestCode = -1;
                                Radio89267.this.pendingTrackIndex = -1;
                                return;
                            default:
                                Radio89267.this.pendingRequestCode = -1;
                                Radio89267.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio89267.this.pendingRequestCode = -1;
                        Radio89267.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }

        // Request codes map to ringtone types: 1 → TYPE_RINGTONE, 2 → TYPE_NOTIFICATION,
        // 3 → TYPE_ALARM. getRingtoneTypeName uses the same type values.
        switch (requestCode) {
            case 1:
                startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMillis as MAX_AGE_MILLISECS;
     * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 while track
     * info is involved and 86400000 ms (24 hours) otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio89267.PlaylistManager.action.LOAD", null, this, Radio89267_PlaylistManager.class);
        loadIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio89267_playlist.json");
        loadIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The mode is applied to both the activity's playlist and the service's, which may be separate
     * instances, and stored as PLAYLIST_MODE so getShuffleMode and later expansions pick it up.
     * commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = null;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The service's mode is changed through setRepeatMode, then the local playlist is updated and
     * REPEAT_MODE stored; getDefaultRepeatMode applies that value to every loaded or expanded
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by its which argument; the
     * cancel listener covers the dialog being cancelled without a button.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only while playing this activity's playlist, otherwise play is shown, so
     * exactly one of the two is visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only if the cache service is bound, the name is non-empty and the resolved file exists.
     */
    private static boolean isCachedFile(Radio89267 activity, String path) {
        AudioCacheService cacheService = activity.audioCacheService;
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }


    /**
     * True when the uri differs from the last one recorded as giving no stream info; null gives
     * false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Used when the app may not write system settings. OK opens the system's write-settings screen
     * for this package with request code 50, and onActivityResult resumes the flow; any other
     * answer drops the pending request.
     */
    private void showWriteSettingsRationale(int requestCode, int track) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = track;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                        Radio89267.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio89267.this.pendingRequestCode = -1;
                        Radio89267.this.pendingTrackIndex = -1;
                        return;
                    default:
                        Radio89267.this.pendingRequestCode = -1;
                        Radio89267.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio89267.this.pendingRequestCode = -1;
                Radio89267.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service without moving playback. When the service holds a different
     * list, it returns and changes nothing. For the same list in another instance, the current
     * track index is carried over, and in every case that reaches the end, newPlaylist also takes
     * the service's playback state.
     */
    private static void syncPlaylist(Radio89267 activity, Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = activity.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // The service playlist is another instance than newPlaylist, but describes the
                // same list. Find the playing track inside newPlaylist so playback
                // does not jump.
                if (audioServicePlaylist != newPlaylist) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only if it still points at the
                    // service's current item; otherwise the current item is searched in
                    // newPlaylist, first as an item and then by uri. For example a matching index
                    // 4 is reused as is, while a stale one leads to the search, and only an index
                    // that isValidIndex accepts is applied.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), activity.audioService.getCurrentItem())) {
                        AudioItem activeTrackItem = activity.audioService.getCurrentItem();
                        if (activeTrackItem != null) {
                            trackIndex = newPlaylist.indexOf(activeTrackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(activeTrackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = activity.audioService.getState();
            }
            // Reached when the service had no playlist or holds the same list, including the case
            // where newPlaylist is already the service's own instance.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null)
            if (message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
    }

    /**
     * -1 means no colour was given: the text colour then comes from the toolbar_theme attribute,
     * and if that attribute is missing the previous textColor stays. The accent colour is derived
     * from the same theme with textColor passed as its second argument. textColor then tints the
     * play, pause and stop icons and the title and time texts.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        this.accentColor = this.textColor;
        int swatchId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (swatchId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, swatchId), this.textColor);
        }
        ImageView buttonImage = (ImageView) findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView submitButton = (TextView) findViewById(R.id.track_title);
        if (submitButton != null) {
            submitButton.setTextColor(this.textColor);
        }
        submitButton = (TextView) findViewById(R.id.time_current);
        if (submitButton != null) {
            submitButton.setTextColor(this.textColor);
        }
        buttonImage = (ImageView) findViewById(R.id.stop);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Needs mounted external storage and an item at a valid position. Streams cannot be used, and
     * a ringtone (TYPE_RINGTONE) also needs phone hardware. Every refusal is shown as a long
     * toast.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem clickedItem = null;
                if (playlist.isValidIndex(position)) {
                    clickedItem = playlist.getItem(position);
                }
                if (clickedItem != null) {
                    if (clickedItem.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneHardware() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", clickedItem);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String timeString) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeString);
        }
    }

    /**
     * Does nothing until the time view has been looked up; after stopping, the view is forced
     * visible because the last tick may have hidden it.
     */
    private static void stopBlinker(Radio89267 activity) {
        if (activity.blinker != null && activity.timeCurrentView != null) {
            activity.blinker.stop();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the playlist to the position, then hands it to the service with autoplay off and
     * starts the service's play action with TRACK_INDEX. The item is read from the adapter only to
     * check that the position exists; without it, or without a bound service, the index still
     * moves but nothing is started. An unbound service is bound here and the controls refresh on
     * connect; otherwise they refresh at once.
     */
    private void playTrack(int position) {

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Cleared so updatePlaybackUi, which sets the title only while this view is null,
            // writes the new track's text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the text survives into the saved
     * state.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The stored REPEAT_MODE name, or OFF when none is stored; valueOf throws for an unknown
     * stored name.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        String storedMode = this.getAudioPreferences().getString("REPEAT_MODE", null);
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid. Any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Gives the manager a playlist built by the expander with an AUTOMATIC source, the current
     * shuffle mode, repeat OFF and this class as owner, and sends the resource array ids so the
     * manager fills and saves it. The result arrives as PLAYLIST_EXPANDED or ERROR, and the
     * refresh spinner runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio89267.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio89267_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio89267/radio_playlist_416339_432666_89267";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio89267_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio89267_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio89267_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio89267_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio89267_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio89267_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        beginRefreshAnimation();
    }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        if (this.cacheSyncTask != null) {
            // cancel(true) may interrupt the old pass; it also stops at its next isCancelled check
            // and skips its list refresh.
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.radio = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, starts a cache sync,
     * scrolls to the saved listIndex, and then runs any pending autoplay when the service is
     * bound. This mirrors the autoplay step in serviceConnection, so whichever of the two sees
     * both playlist and service first handles the request.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio89267));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }
            updateCacheState();
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            boolean samePlaylist;

            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // A service that is not stopped is taken over only when it is paused on
                    // another playlist, so a playing one keeps going. The request is cleared in
                    // both branches.
                    if (!this.audioService.isStopped()) {
                        if (this.audioService.isPaused() && !samePlaylist) {
                            playTrack(this.autoPlayTrack);
                        }
                        this.autoPlayTrack = -1;
                        this.autoPlayPending = false;
                        return;
                    }
                    playTrack(this.autoPlayTrack);
                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (!this.audioService.isStopped()) {
                        if (this.audioService.isPaused() && !samePlaylist) {
                            playTrack(0);
                        }
                        this.autoPlayPending = false;
                        return;
                    }
                    playTrack(0);
                    this.autoPlayPending = false;
                }
            }
        }
    }

    /**
     * A named preferences file, unlike getPreferences, which is keyed by this activity's class
     * name.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sources in order: stored PLAYLIST_MODE, the activity playlist's mode, the service's mode,
     * then SEQUENTIAL. For example with nothing stored and no playlist yet but a bound service,
     * the service's mode is used.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String storedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 if none, as listIndex for refreshPlaylistAdapter to
     * scroll back to, plus the playlist's state name and current index. Nothing is saved before
     * the layout manager exists.
     */
    private void savePlaybackState() {
        int listIndex;
        if (this.layoutManager != null) {
            listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition != -1) {
                listIndex = firstVisiblePosition;
            }
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares by isSameAs, not identity, so a different instance of the same list counts as
     * playing.
     */
    private boolean isPlayingPlaylist() {
        if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    private static void startBlinker(Radio89267 activity) {
        if (activity.blinker != null) {
            activity.blinker.start();
        }
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as phone hardware. Only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without the menu item, the
     * request is remembered and onCreateOptionsMenu starts it.
     */
    private void beginRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshProgressPending = false;
            return;
        }
        this.refreshProgressPending = true;
    }

    /**
     * Looks the seek bar up again because onStop drops the reference.
     */
    private static void resetSeekBar(Radio89267 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu creation does not
     * start a spinner.
     */
    private void endRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshProgressPending = false;
    }

    /**
     * Acts only while the service plays this playlist. It sets the time, schedules
     * progressRunnable after 1000 ms while playing, removing any copy already queued on the time
     * view first, and sets the play/pause buttons; the title is written only while trackTitleView
     * is null.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                int position;
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                position = this.audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist travels through the manager's static setLoadedPlaylist, not the intent, so it
     * is set before the service is started; the result comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio89267.PlaylistManager.action.SAVE", null, this, Radio89267_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio89267_playlist.json");
        Radio89267_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. Track info (group 6) is added only for a non-null item,
     * and the ringtone entry also needs phone hardware.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasPhoneHardware()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio89267_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 returns from the write-settings screen. If access is now granted and a request is
     * pending, the storage permission step continues with the same type and position; otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setTypeWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Prev and next go to the service only while it plays this playlist; otherwise they
     * move the local playlist's index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, as read by getShuffleMode, switches back to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there
                // is no playlist.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Dispatch is by group id, with the row position in the item id. Groups 1 to 3 first need
     * system settings write access and then storage permission, 4 shares, 11 to 19 drive cache and
     * playback for one row, and 6 starts the track info lookup. Item id -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int contextId = item.getItemId();
        if (contextId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (this.ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setTypeWithPermission(1, contextId);
                            } else {
                                showWriteSettingsRationale(1, contextId);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (canWriteSettings()) {
                                setTypeWithPermission(2, contextId);
                            } else {
                                showWriteSettingsRationale(2, contextId);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (canWriteSettings()) {
                                setTypeWithPermission(3, contextId);
                            } else {
                                showWriteSettingsRationale(3, contextId);
                            }
                            return true;
                        }
                        break;
                    case 4: {
                        int errorStringId;
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(contextId);
                                if (audioItem != null) {
                                    String trackInfoText = formatNowPlaying(audioItem);
                                    // An item with neither title nor uri is shared with the
                                    // station name instead.
                                    if (trackInfoText.length() == 0) {
                                        trackInfoText = getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", trackInfoText);
                                } else {
                                    errorStringId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                errorStringId = R.string.error_no_playlist;
                                Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    // Download then play: a PendingIntent for the service's PLAY action, carrying
                    // the track index, playlist id, manager prefix, title and a PendingIntent that
                    // reloads the saved playlist, is handed to the cache service with the
                    // download; the intent fallback sends it as AUTOPLAY_INTENT with AUTOPLAY
                    // true. Each PendingIntent gets a fresh IdGenerator request code, so it is
                    // kept apart from earlier ones.
                    case 11: {
                        if (this.playlist == null) {
                            break;
                        }
                        AudioItem audioItem = this.playlist.getItem(contextId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist thisPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", contextId);
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                            if (thisPlaylist != null) {
                                playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", thisPlaylist.id);
                            }
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio89267_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio89267_PlaylistManager.createLoadIntent(this, "Radio89267_playlist.json");
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent fileCacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    fileCacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                                    fileCacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                    fileCacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(fileCacheIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        break;
                    }
                    // Plain download without autoplay, for downloadable non-stream items only; a
                    // DOWNLOAD intent is sent when the cache service is not bound.
                    case 12: {
                        if (this.playlist == null) {
                            break;
                        }
                        AudioItem cacheDownloadItem = this.playlist.getItem(contextId);
                        if (cacheDownloadItem != null && cacheDownloadItem.isDownloadable() && !cacheDownloadItem.type.isStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(cacheDownloadItem.uri);
                                return true;
                            }
                            Intent serviceIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", cacheDownloadItem.uri);
                            serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                            return true;
                        }
                        break;
                    }
                    case 13:
                        // Cancelling needs the bound cache service; otherwise nothing happens.
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem cacheCancelItem = this.playlist.getItem(contextId);
                            if (cacheCancelItem != null) {
                                this.audioCacheService.cancelDownload(cacheCancelItem.uri);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Groups 14 and 15 both play the row.
                        playTrack(contextId);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    case 16:
                        // Pause and stop (groups 16 and 17) apply only to the row the service is
                        // currently on in this same playlist.
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(contextId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(contextId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break;
                    case 18:
                        // Resets the row's cache count to 0, stopping playback first when the row
                        // is the current track, and redraws the list after either change.
                        if (this.audioService != null && this.playlist != null) {
                            boolean needUpdate = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(contextId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.stopPlayback();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setCount(this.playlist.getUri(contextId), 0);
                                }
                                needUpdate = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setCount(this.playlist.getUri(contextId), 0);
                                needUpdate = true;
                            }
                            if (needUpdate) {
                                RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                                if (recyclerAdapter != null) {
                                    recyclerAdapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case 19:
                        if (this.playlist != null) {
                            // Deletes the cached file, directly through the bound service or with
                            // a DELETE intent.
                            AudioItem cacheDeleteItem = this.playlist.getItem(contextId);
                            if (cacheDeleteItem != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteFile(cacheDeleteItem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", cacheDeleteItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                // The item is stored and the progress dialog opened; onPrepareDialog then starts
                // the lookup for it.
                AudioItem audioItem = this.playlist.getItem(contextId);
                if (audioItem != null) {
                    audioItem.type.isStream();
                    this.pendingTrackItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            // A group that breaks out of the switch, including one whose action could not run,
            // still counts as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the control bar, wires the buttons and list, restores the track info and title
     * state, and then obtains the playlist. An expandable one is loaded from the manager's saved
     * file, or expanded if that fails; a fixed one is built straight from the resource arrays.
     * When the manager is already busy, it is left to finish and only the refresh spinner is
     * resumed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio89267_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own XML.
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        // true while the track info dialog is shown or its data is still being fetched
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = trackInfoActive;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means a lookup was under way, which counts as active track
            // info for the load below.
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoActive = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so a recreation does not replay it.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Radio89267_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio89267_track_types, R.array.Radio89267_track_files);
            if (this.playlistExpandable) {
                long playlistAgeMs;
                this.needRefreshAction = true;
                // MAX_AGE is 0 while track info is showing or pending, and 86400000 ms (24 hours)
                // otherwise.
                if (this.trackInfoShowing || trackInfoActive) {
                    playlistAgeMs = 0;
                } else {
                    playlistAgeMs = 86400000;
                }
                loadPlaylist(playlistAgeMs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio89267/radio_playlist_416339_432666_89267";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Radio89267_track_files, R.array.Radio89267_track_titles, R.array.Radio89267_track_descriptions, R.array.Radio89267_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                this.playlist = trackExpander.build();
                refreshPlaylistAdapter();

            }
        } else {
            // Only a fresh start recomputes these flags; after recreation the saved values stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio89267_track_types, R.array.Radio89267_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio89267_PlaylistManager.isExpanding(this)) {
                beginRefreshAnimation();
            }
        }
        // The volume keys control playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take the text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }


    /**
     * Builds the two managed dialogs once; their contents are set in onPrepareDialog, which runs
     * on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing or cancelling clears trackInfoShowing, so a recreated activity
                        // does not reopen the dialog.
                        Radio89267.this.trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio89267.this.trackInfoShowing = false;
                    }
                }).create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and forgets the item; removeDialog discards
                        // the dialog so the next showDialog builds a fresh one. With no task
                        // running the dialog just closes.
                        if (Radio89267.this.trackInfoTask != null) {
                            Radio89267.this.trackInfoTask.cancel(true);
                            Radio89267.this.trackInfoTask = null;
                            Radio89267.this.pendingTrackItem = null;
                            Radio89267.this.removeDialog(Radio89267.GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is always an action button (SHOW_AS_ACTION_ALWAYS) when enabled. The refresh item
     * is kept only for expandable playlists, and a spinner requested before the menu existed
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressPending) {
                beginRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup and stops the blinker; unbinding is done in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.blinker.stop();
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items set consumed. The shuffle items apply their mode but still go on to the
     * superclass, and the repeat items do so only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll and playback position before the playlist is expanded
                // again.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();

                getActivityTitleForAnalytics();

                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                break;
            case R.id.share:
                String trackInfoText = "";
                // Share text prefers the service's now-playing text plus the current item's uri
                // when shareable, then the playlist's current item, then the station name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        trackInfoText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentAudioItem = this.audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.hasShareableUri()) {
                        if (trackInfoText.length() > 0) {
                            trackInfoText = trackInfoText + " ";
                        }
                        trackInfoText = trackInfoText + currentAudioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackInfoText = formatNowPlaying(this.playlist.getCurrentItem());
                }
                if (trackInfoText.length() == 0) {
                    trackInfoText = getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", trackInfoText);
                startActivity(sendIntent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                consumed = true;
                break;
            default:
                break;
        }
        if (consumed) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saving on every pause keeps the list position for refreshPlaylistAdapter after a restart.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.configChanging = false;
    }

    /**
     * For the info dialog it copies the trackInfo* fields into the views; for the progress dialog
     * it starts the lookup that fits the pending item. Streams go to StreamInfoTask unless the uri
     * is the last one that gave no info, assets are read from the app's assets through an
     * AssetFileDescriptor, and anything else goes to RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Fields are applied only while trackInfoShowing is set. A dialog restored after it
            // was closed keeps its old contents.
            if (!this.trackInfoShowing || this.trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A null or empty title shows the track_has_no_title string.
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }
            // Each optional field has a heading, a line and a text view, shown together
            // (VISIBLE) or hidden together (GONE) depending on whether the field is non-empty.
            // The same three locals are reused for album, year, shoutcast and description.
            View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
            View lineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headingView = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll restore is posted, so it runs after the views just changed
                        // have been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio89267.this.trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isStream()) {
                    // A stream uri equal to lastBadHtml skips the network query and shows the
                    // item's own title and description at once.
                    if (isNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio89267AudioLoadListener(this, item));
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoCallback fileListener = new Radio89267TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String trackFile = item.uri;
                        String trackPath = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is folder/file when the playlist has a non-empty folder;
                        // for example folder "music" and uri "a.mp3" give "music/a.mp3", while no
                        // folder gives just "a.mp3".
                        String assetPath = trackPath != null && !"".equals(trackPath) ? trackPath + "/" + trackFile : trackFile;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio89267ShowInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the progress dialog is removed and the user told. The removal
            // is posted, so it runs after this prepare call returns.
            if (this.handler != null) {
                this.handler.post(new Radio89267ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes and type mapping match setTypeWithPermission: 1 → TYPE_RINGTONE,
     * 2 → TYPE_NOTIFICATION, 3 → TYPE_ALARM. The pending position is cleared whether
     * or not the permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the background re-syncs an expandable playlist with the manager: an
        // EXPANDED status expands again, a SAVED one reloads with a one-day max age, and other
        // statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Radio89267_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        // Runs only when the activity is torn down for a configuration change, so the flag marks
        // that case.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        // The dialog's scroll is read from the live view only while it is showing; otherwise the
        // key is absent and onCreate defaults it to 0.
        if (this.trackInfoShowing && this.trackInfoView != null) {

            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the audio service, with BIND_AUTO_CREATE creating it if needed, and
     * registers the three local receivers. Everything is undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.serviceBindRequested)) {
            this.serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

            bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!this.cacheBound) {
            // bindService's return value is stored directly, so a refused bind leaves cacheBound
            // false and the next onStart tries again.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter audioIntent;
        if (this.audioReceiver == null) {
            audioIntent = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            audioIntent.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");

            audioIntent.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");

            audioIntent.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");

            audioIntent.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");

            audioIntent.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioIntent);
            }
        }
        if (this.setRingtoneReceiver == null) {
            audioIntent = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            audioIntent.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");

            audioIntent.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, audioIntent);
            }
        }
        if (this.playlistManagerReceiver == null) {
            audioIntent = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio89267.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioIntent.addAction("com.seltetra.radios.de.elsalvador.Radio89267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioIntent.addAction("com.seltetra.radios.de.elsalvador.Radio89267.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioIntent.addAction("com.seltetra.radios.de.elsalvador.Radio89267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioIntent.addAction("com.seltetra.radios.de.elsalvador.Radio89267.PlaylistManager.broadcast.ERROR");

            audioIntent.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, audioIntent);
            }
        }

        // Runs with whatever audioService reference is still held; the connection callback
        // refreshes the controls again once bound.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless a save is already running, then undoes everything
        // onStart set up. Views cached from findViewById are dropped so they are looked up again,
        // and the refresh spinner is stopped.
        super.onStop();
        if (this.playlistExpandable) {
            if (!Radio89267_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }

        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            // Unbinds even when only a bind request is outstanding, and clears both flags so
            // onStart binds again.
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;

        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        endRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int titleColor) {
        LinearLayout musicControls;
        // A swatch of -1 leaves the control bar's background unchanged; titleColor is passed on,
        // where -1 means the colour comes from the theme.
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
            musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarSwatch);
            }
        }
        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
