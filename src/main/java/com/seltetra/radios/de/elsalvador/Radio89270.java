/*
 * Shows one playlist of radio tracks in a list and drives its playback through a bound
 * AudioService, while a bound AudioCacheService tracks the download and play state of the tracks.
 * onCreate either asks Radio89270_PlaylistManager to load the saved playlist or builds it straight
 * from resource arrays. When loading fails, the manager's PLAYLIST_NOT_LOADED broadcast makes the
 * activity expand the playlist from those arrays instead. PlaylistManagerReceiver turns the
 * manager's broadcasts into the playlist field and hands it to the service, and
 * AudioServiceReceiver updates the controls from the service's broadcasts while the service holds
 * this same playlist. onStart binds both services and registers the receivers, and onStop saves
 * the playlist, unbinds and unregisters. Context menu groups lead to ringtone setting through
 * permission prompts, sharing, track info dialogs, downloads and playback commands, and
 * CacheSyncTask reconciles cache entries with files on storage in the background.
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
import android.support.v4.view.MenuItemCompat;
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

import com.seltetra.radios.de.elsalvador.AndromoActivity.ActivityChecker;
import com.seltetra.radios.de.elsalvador.AudioListAdapter.ContextMenuListener;
import com.seltetra.radios.de.elsalvador.AudioListAdapter.ItemClickListener;
import com.seltetra.radios.de.elsalvador.AudioService.PlaybackState;
import com.seltetra.radios.de.elsalvador.CacheItem.CacheState;
import com.seltetra.radios.de.elsalvador.Playlist.AdvanceReason;
import com.seltetra.radios.de.elsalvador.Playlist.PlaylistExpander;
import com.seltetra.radios.de.elsalvador.Playlist.PlaylistSource;
import com.seltetra.radios.de.elsalvador.Playlist.RepeatMode;
import com.seltetra.radios.de.elsalvador.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio89270 extends AndromoActivity
    implements
        View.OnClickListener, ItemClickListener, ContextMenuListener
{
    // --------------------------------------------------------------------------------------------
    private static final String AUDIO_FILE_OR_FOLDER = "Radio89270";
    /**
     * Stub name joined under the audio folder name to form PLAYLIST_FILEPATH, the path given to
     * the PlaylistExpander in both expandPlaylist and onCreate.
     */
    private static final String PLAYLIST_FILE_STUB = "radio_playlist_416339_432666_89270";
    /**
     * JSON file the playlist manager is pointed at; it goes out as the FILENAME extra of the LOAD,
     * SAVE and EXPAND intents and into createLoadIntent for the download-and-play pending intent.
     */
    private static final String PLAYLIST_FILENAME = AUDIO_FILE_OR_FOLDER + "_playlist.json";
    /**
     * Folder and stub joined with a slash, for example "Radio89270/" followed by the stub; this is
     * the path set on each PlaylistExpander built here.
     */
    private static final String PLAYLIST_FILEPATH = AUDIO_FILE_OR_FOLDER + "/" + PLAYLIST_FILE_STUB;

    // --------------------------------------------------------------------------------------------
    private static final String URI_CACHE_FILENAME = "audio_cache.dat";
    /**
     * File the cache service is told to use once connected, after it has merged entries from
     * URI_CACHE_FILENAME; prefixing the folder name gives this screen its own track cache file.
     */
    private static final String TRACK_INFO_FILENAME = AUDIO_FILE_OR_FOLDER + "_cache.dat";

    // --------------------------------------------------------------------------------------------
    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether a parent can be reached for the "material" key.
     */
    private static ActivityChecker parentNavigator = new ActivityChecker();

    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and
     * the share actions use it to name the station when no track text can be built.
     */
    int stationIndex = -1;

    /**
     * Background color from the latest toolbar swatch other than -1, painted onto the
     * music_controls layout.
     */
    private int toolbarSwatch;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so that
     * onSaveInstanceState can store it; the receivers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set by playbackConnection when the service connects and cleared in onDestroy; onStop unbinds
     * without clearing it, so callers check isPlayingThisPlaylist or null before use.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * and clears it, so a second onStart never registers a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True after onStart's bindService succeeds or the cache connection arrives, false after
     * onStop unbinds; onStart binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects and again after a disconnect or onStop; CacheSyncTask
     * and the download context actions read it and fall back to intents when it is null.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one sync runs at a time: updateCacheState cancels this task before replacing it, and
     * onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text, saved across recreation and applied after layout
     * in onPrepareDialog; reset to 0 when new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog sections; onPrepareDialog hides any section whose text is
     * null or empty, and the values survive recreation through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way; non-null means a lookup is pending, which
     * onSaveInstanceState stores as GettingTrackInfo and onCreate treats like an open info dialog.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * showTrackInfo clears it once results arrive.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Uri of the last live stream whose lookup returned no metadata; hasNewHtml is false for it,
     * so opening that stream's info again skips the StreamInfoTask and shows the empty info
     * straight away.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable for the resource arrays; it decides whether onCreate loads
     * through the manager or builds the list directly, and whether onRestart reloads and onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection starts track 0 outright, while refreshList starts it
     * only if the service is stopped or paused on another playlist.
     */
    private boolean refreshPending;
    private boolean activityRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu, or null before the menu exists or when the action was
     * removed; the refresh animation is drawn by expanding and collapsing its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu item existed; onCreateOptionsMenu
     * starts the animation once the item is found, and the flag survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu; when false onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is open; its OK button and cancel clear it, and a true value
     * saved in the bundle makes onCreate load the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private CacheSession infoStatusTask;

    /**
     * Views looked up lazily through findViewById; onStop clears seekBar and trackTitleView, and
     * playTrack clears trackTitleView, so they are fetched again on the next use.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row awaiting a permission answer; -1
     * in both means nothing is pending, and every exit path of the permission flow resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick successive mode changes replace the shown text
     * rather than queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Start values that applyToolbarTheme replaces; the current accentColor is passed to
     * ThemeUtils.getAccentColor when the toolbar has its own theme.
     */
    private int accentColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true,
     * since a bind can be in flight before it connects.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the ringtone, notification, alarm and share entries of the row context menu and their
     * handlers; a false flag keeps the entry out of the menu.
     */
    private boolean ringtoneAvailable = false;
    private boolean notificationSoundAvailable = false;
    private boolean alarmSoundAvailable = false;
    private boolean shareAvailable = true;
    private boolean showShareAction = true;

    /**
     * Visibility the next blink tick applies to the time view; the blink runnable flips it after
     * each tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so posts from the info callbacks run on the UI
     * thread, where the dialogs can be shown and removed.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh start; -1 means
     * none, and the service connection or refreshList consumes it once.
     */
    private int autoPlayTrack = -1;

    // --------------------------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    // --------------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playback service's local broadcasts; every action is ignored unless the
         * service currently holds this screen's playlist, so another screen's playback never
         * changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) return;

            if("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                switch(PlaybackState.valueOf(state)) {
                    // Stopped resets the bar and clock, shows the play button, stops the blinking
                    // and leaves the clock visible, since the blinker may have hidden it; the
                    // title is blanked unless it already shows no_track.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(timeBlinker != null && timeView != null) {
                            timeBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text and the pause button at once,
                    // before any position exists, so the clock starts at 0:00.
                    case Preparing:
                        if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if(timeBlinker != null && timeView != null) {
                            timeBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Playing refreshes the clock and restarts the one-second progress updater
                    // through updatePlaybackUi, and stops any pause blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if(timeBlinker != null && timeView != null) {
                            timeBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the last position and starts the blinker, which flashes the
                    // clock until another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(timeBlinker != null) timeBlinker.start();
                        break;

                    default: break;
                }
                // After any state change the rows are redrawn and the cache sync reruns, so the
                // row of the playing track moves to its new PLAYING, STREAMING or PAUSED cache
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
                updateCacheState();
            }
            else if("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar is looked up again here because onStop clears it; with no bar only the
                // clock text is updated.
                if(seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; a real text is blanked while the service is
                // stopped and the title is not no_track, so a late update does not bring back a
                // title the Stopped case cleared.
                String nowPlayingText =
                    intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if(audioService != null &&
                       audioService.getState() == PlaybackState.Stopped &&
                       statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title; a missing message leaves the title as it
                // is.
                String errorText =
                    intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if(errorText != null) setTrackTitle(errorText);
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's replies; a new playlist is taken from
         * Radio89270_PlaylistManager.getCurrentPlaylist, since the broadcast itself carries no
         * playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.seltetra.radios.de.elsalvador.Radio89270.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the one this screen showed until now; a service holding no
                // playlist counts as a match.
                boolean isPlayerPlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));

                // A loaded playlist starts with the stored repeat mode (off when none is stored)
                // and the shuffle mode from getPlaylistMode.
                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                RepeatMode repeatMode = storedRepeatMode != null ? RepeatMode.valueOf(storedRepeatMode) : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();

                // A null result leaves the current playlist and list untouched.
                Playlist loadedPlaylist = Radio89270_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and state are copied into the new playlist
                    // before the list is drawn, so the playing row shows correctly on the first
                    // refreshList.
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    // Writes the loaded playlist back through the manager with the repeat and
                    // shuffle modes just applied.
                    savePlaylist();
                    if(isPlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // After a reload while paused, the clock keeps blinking.
                    if(audioService != null && isPlayingThisPlaylist() &&
                       audioService.getState() == PlaybackState.Paused)
                    {
                        if(timeBlinker != null) timeBlinker.start();
                    }
                }
            }
            else if("com.seltetra.radios.de.elsalvador.Radio89270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                // A failed load falls back to expanding the playlist from the resource arrays,
                // which also starts the refresh animation.
                expandPlaylist();
            } else if("com.seltetra.radios.de.elsalvador.Radio89270.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                // Same takeover as for a loaded playlist, without an explicit save or playback UI
                // update; the spinner stops whether or not a playlist came back.
                boolean isPlayerPlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));

                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                RepeatMode repeatMode = storedRepeatMode != null ? RepeatMode.valueOf(storedRepeatMode) : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio89270_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    if(isPlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if("com.seltetra.radios.de.elsalvador.Radio89270.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action))
            {
            }
            else if("com.seltetra.radios.de.elsalvador.Radio89270.PlaylistManager.broadcast.ERROR"
                .equals(action))
            {
                // valueOf throws on an unknown status name; only an expansion error stops the
                // spinner, the other errors leave the screen as it is.
                String status =
                    intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if(status != null) {
                    switch(PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;

                        default: break;
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // Unwraps the service from the binder, marks the binding done and brings the controls up
        // to date before reconciling playlists.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder) binder;
            Radio89270.this.audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if(audioService != null && isPlayingThisPlaylist() &&
               audioService.getState() == PlaybackState.Paused)
            {
                if(timeBlinker != null) timeBlinker.start();
            }

            // If the service already holds a non-empty copy of the same playlist, the screen
            // adopts the service's object so both share the current index and state; if the
            // service has none or an empty one, it receives this playlist; a different non-empty
            // playlist is left alone.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if(adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An auto-play track starts only when the service is stopped, or paused on another
                // playlist, so it does not interrupt playback already running; the request is then
                // dropped so it runs once.
                if(autoPlayTrack >= 0) {
                    if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if(refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // The cache service first merges URI_CACHE_FILENAME and then switches to this screen's
        // TRACK_INFO_FILENAME, after which the sync reconciles the playlist's entries with
        // storage.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder) binder;
            Radio89270.this.audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;

            audioCacheService.mergeFrom(Radio89270.URI_CACHE_FILENAME);
            audioCacheService.setCacheFile(Radio89270.TRACK_INFO_FILENAME);
            updateCacheState();
        }

        // Clears the service reference so CacheSyncTask and the context actions fall back to
        // intents or do nothing.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheService = null;
            infoStatusTask = null;
        }
    };

    // --------------------------------------------------------------------------------------------
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        // Each call shows the clock if the flag is set and hides it otherwise, then flips the
        // flag, so successive calls alternate.
        @Override
        public void run() {
            if(timeView != null) {
                timeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run shows the position and posts itself
     * again with a 1000 ms delay, and the chain ends when the service is no longer playing. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService == null) return;

            if(seekBar != null) {
                int seekPosition = audioService.getPosition();
                if(seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }
                if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                int seekPosition = audioService.getPosition();
                if(seekPosition != -1) setTimeText(TimeFormatter.format(seekPosition));
                else setTimeText("0:00");
                if(audioService.isPlaying()) timeView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // --------------------------------------------------------------------------------------------
    public Radio89270() {}

    // --------------------------------------------------------------------------------------------
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean isDetailActivity() { return false; }
    /**
     * Delegates to the shared ActivityChecker with the "material" key.
     */
    @Override protected boolean isParentReachable() { return parentNavigator.isReachable(this, "material"); }
    @Override protected void setContentView() { setContentView(R.layout.audio_main); }

    // --------------------------------------------------------------------------------------------
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // --------------------------------------------------------------------------------------------
    private String buildNowPlayingText(AudioItem item)
    {
        // Builds share text for an item: the title followed by album, artist and year in
        // parentheses, separated by commas and skipping empty ones, then the uri when shareable.
        // For title "Song", album "A" and artist "B" the text is "Song (A, B)". With no title the
        // uri alone is used, and with neither an empty string is returned unformatted.
        String trackInfo = "";
        if(item != null) {
            String trackTitle = item.title;
            if(trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if(haveAlbum || haveArtist || haveYear) {
                    trackInfo = trackTitle + " (";
                    if(haveAlbum) {
                        trackInfo += album;
                        if(haveArtist) trackInfo += ", " + artist;
                        if(haveYear) trackInfo += ", " + year;
                    }
                    else if(haveArtist) {
                        trackInfo += artist;
                        if(haveYear) trackInfo += ", " + year;
                    }
                    else if(haveYear) {
                        trackInfo += year;
                    }
                    trackTitle = trackInfo + ")";
                }

                // A shareable uri is appended after a space; otherwise the text is the title with
                // its details alone.
                if(item.hasShareableUri()) {
                    if(trackTitle.length() > 0) trackInfo = trackTitle + " ";
                    trackInfo += item.uri;
                }
                else {
                    trackInfo = trackTitle;
                }
            }
            else {
                String title = item.uri;
                if(title != null && title.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        // Non-empty text is placed into the listening_to string; an empty result stays empty so
        // callers can detect it and use the station name instead.
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : trackInfo;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1, 2 and 3 match the context menu groups and map to ringtone, notification
        // and alarm; the row comes from pendingTrackIndex, since the callback carries only the
        // code. Other codes go to the superclass.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared whatever the outcome, including a denial or a foreign request
        // code.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // --------------------------------------------------------------------------------------------
    private void saveWithPermission(int requestCode, int position)
    {
        // Stores the request before asking, because the permission result reports only the code;
        // with storage permission already granted the sound is set at once.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says to explain, a dialog asks first; OK requests the permission,
            // while Cancel, other buttons and dismissal drop the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode, which saveWithPermission set to
                                // requestCode before the dialog was shown.
                                ActivityCompat.requestPermissions(Radio89270.this, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener ccl = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), pl, ccl);
            }
            else {
                // No explanation needed: the permission is requested directly and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        }
        else {
            // Permission already held: the code picks the sound type, and a code other than 1, 2
            // or 3 does nothing before the pending state is cleared.
            switch(requestCode) {
                case 1:
                    setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // --------------------------------------------------------------------------------------------
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one click listener, which tells them apart by the button constant;
        // back or an outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // --------------------------------------------------------------------------------------------
    private void loadPlaylist(long expiration)
    {
        // Asks the playlist manager service to load PLAYLIST_FILENAME, passing the maximum age in
        // milliseconds; PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
        Intent loadIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio89270.PlaylistManager.action.LOAD",
            null, this, Radio89270_PlaylistManager.class);
        loadIntent.putExtra(
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", Radio89270.PLAYLIST_FILENAME);
        loadIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(loadIntent);
    }

    // --------------------------------------------------------------------------------------------
    private void savePlaylist()
    {
        // The playlist is handed over through the manager's static current playlist before the
        // SAVE intent starts, since the intent carries only the file name.
        Intent saveIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio89270.PlaylistManager.action.SAVE",
            null, this, Radio89270_PlaylistManager.class);
        saveIntent.putExtra(
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", Radio89270.PLAYLIST_FILENAME);
        Radio89270_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // --------------------------------------------------------------------------------------------
    private void expandPlaylist()
    {
        // Uses the application context for the intent; the expander is built without tracks, and
        // the resource array ids go in the intent for the manager to expand from.
        Intent expandIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio89270.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio89270_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = Radio89270.PLAYLIST_FILEPATH;
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The seeded playlist carries the path, shuffle mode, repeat OFF and owner class name that
        // an expanded playlist starts from.
        Radio89270_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio89270_track_files);
        expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio89270_track_titles);
        expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio89270_track_descriptions);
        expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio89270_track_types);
        expandIntent.putExtra(
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", Radio89270.PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED branch does
        // not call savePlaylist.
        expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
        startRefreshAnimation();
    }

    // --------------------------------------------------------------------------------------------
    private ShuffleMode getPlaylistMode()
    {
        // Shuffle mode is taken from the stored PLAYLIST_MODE, then the current playlist, then the
        // service, then SEQUENTIAL; valueOf throws on an unknown stored name.
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        ShuffleMode playlistMode = storedMode != null ? ShuffleMode.valueOf(storedMode) : null;
        if(playlistMode == null) {
            if(playlist != null) playlistMode = playlist.shuffleMode;
            else if(audioService != null) playlistMode = audioService.getShuffleMode();
            else playlistMode = ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    // --------------------------------------------------------------------------------------------
    // Takes over the current track and player state from the service's copy of this playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a playlist.
        if(audioService == null || newPlaylist == null) return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null) {
            Playlist.isLoggingEnabled();
            // Different object for the same playlist: the service's index is trusted only if its
            // item is the player's current item; otherwise the player's item is searched in the
            // new list, first by equality and then by uri. For a service index 4 holding another
            // item and the player's item found at 2, the new index is 2.
            if(servicePlaylist != newPlaylist) {
                // A service playing a different playlist keeps it; the new one is not handed over.
                if(!servicePlaylist.isSameAs(newPlaylist)) return;
                int index = servicePlaylist.getCurrentIndex();
                if(index == -1 ||
                   !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem playerItem = audioService.getCurrentItem();
                    if(playerItem != null) {
                        index = newPlaylist.indexOf(playerItem);
                        if(index == -1) index = newPlaylist.indexOfUri(playerItem.uri);
                    }
                    else index = -1;
                }
                // An index not found (-1) leaves the new playlist's own current index.
                if(newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
            }
            // The new playlist takes the service's playback state even when it is the service's
            // own object.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    // --------------------------------------------------------------------------------------------
    private void startRefreshAnimation()
    {
        // Without the menu item the request is remembered in progressWhenReady, and
        // onCreateOptionsMenu starts the animation once the item exists.
        progressWhenReady = true;
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
    }

    // --------------------------------------------------------------------------------------------
    private void stopRefreshAnimation()
    {
        // Collapsing the action view ends the spinner; the pending request is dropped either way.
        if(refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    // --------------------------------------------------------------------------------------------
    private void savePosition()
    {
        // Stores the first fully visible row, 0 when none is fully visible, in the activity's own
        // preferences, separate from getPrefs; refreshList scrolls back to it. commit writes
        // synchronously before pause or refresh go on.
        if(layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio89270_activity_title);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    // --------------------------------------------------------------------------------------------
    private void applyToolbarTheme(int swatchAccentColor)
    {
        // -1 means no swatch color: with a toolbar theme its accent color becomes the accent,
        // without one the accent stays as it was. The clock, title and play, pause and stop icons
        // are then tinted with it.
        if(swatchAccentColor == -1) {
            final int myToolbarTheme =
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(myToolbarTheme != 0) {
                // The toolbar has its own theme, apply it to the title and icons
                Context c = ThemeUtils.getThemedContext(this, myToolbarTheme);
                int colorAccent = ThemeUtils.getAccentColor(c, accentColor);
                swatchAccentColor = colorAccent;
                accentColor = colorAccent;
            }
        }
        else accentColor = swatchAccentColor;

        // Text color defaults to the accent and is replaced by the toolbar theme's text color when
        // a toolbar theme exists.
        toolbarTextColor = accentColor;
        final int myToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(myToolbarTheme != 0) {
            // The toolbar has its own theme, apply it to the title and icons
            Context c = ThemeUtils.getThemedContext(this, myToolbarTheme);
            toolbarTextColor = ThemeUtils.getTextColor(c);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView ttv = (TextView) findViewById(R.id.track_title);
        if(ttv != null) ttv.setTextColor(accentColor);

        TextView tcv = (TextView) findViewById(R.id.time_current);
        if(tcv != null) tcv.setTextColor(accentColor);

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if(stopIcon != null) {
            stopIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        // A swatch color of -1 leaves the control bar background unchanged; the text color always
        // goes to applyToolbarTheme.
        if(swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarTheme(swatchTextColor);
    }

    // --------------------------------------------------------------------------------------------
    private SharedPreferences getPrefs()
    {
        // Shared preferences holding REPEAT_MODE and PLAYLIST_MODE, read by getPlaylistMode and
        // the playlist receiver.
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity",
            Context.MODE_PRIVATE);
    }

    // --------------------------------------------------------------------------------------------
    private boolean isPlayingThisPlaylist()
    {
        // True when the service holds the same playlist, whether or not it is playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // --------------------------------------------------------------------------------------------
    private boolean canWriteSettings()
    {
        // Before API 23 no WRITE_SETTINGS grant is needed, so this is true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    // --------------------------------------------------------------------------------------------
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no
        // phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // --------------------------------------------------------------------------------------------
    private boolean cacheFileExists(String fileName)
    {
        // Called from CacheSyncTask's background thread; the field is read once into a local so a
        // disconnect on the UI thread cannot null it between the check and getFilePath. Null or
        // empty names give false.
        AudioCacheService cache = audioCacheService;
        return cache != null && fileName != null && fileName.length() > 0 &&
            new File(cache.getFilePath(fileName)).exists();
    }

    // --------------------------------------------------------------------------------------------
    private void setRingtoneOfType(int position, int ringtoneType)
    {
        // Setting a sound needs mounted external storage and a valid playlist row; each failure
        // shows its own toast.
        String extStorageState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            AudioItem item = null;
            if(playlist != null) {
                if(playlist.isValidIndex(position)) item = playlist.getItem(position);
                if(item != null) {
                    // Live streams cannot become a ringtone, and TYPE_RINGTONE is refused on
                    // devices without a phone. Anything else goes to SetRingtoneService, which reports
                    // back through the RINGTONE_SET and ERROR broadcasts.
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if(!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent srIntent = new Intent(this, SetRingtoneService.class);
                        srIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
                        srIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        srIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(srIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // --------------------------------------------------------------------------------------------
    private String ringtoneTypeName(int type)
    {
        // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid; any other value throws
        // IllegalArgumentException.
        switch(type){
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    // --------------------------------------------------------------------------------------------
    private void setTrackTitle(String title)
    {
        // The text is stored even when the view cannot be found, so it can be saved and restored.
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) trackTitleView.setText(title);
    }

    // --------------------------------------------------------------------------------------------
    private void setTimeText(String timeText)
    {
        if(timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if(timeView != null) timeView.setText(timeText);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void onDelayedAdLoad()
    {
        // Loads the banner into contentAdLayout once the delayed ad load fires.
        super.onDelayedAdLoad();

        AdManager.loadBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // --------------------------------------------------------------------------------------------
    private void requestSettingsPermission(int requestCode, int position)
    {
        // Stores the pending request, then explains and opens the system screen for modifying
        // settings for this package; onActivityResult with code 50 resumes the request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener ccl = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), pl, ccl);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the settings screen: with the grant in place the request goes on to the
        // storage permission step through saveWithPermission; without it the pending request is
        // dropped.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // --------------------------------------------------------------------------------------------
    private void updatePlaybackUi()
    {
        // Does nothing unless the service holds this playlist.
        if(audioService == null || !isPlayingThisPlaylist()) return;

        if(audioService.isActive()) {
            // A null title view, as left by playTrack and onStop, means the title has to be
            // refreshed from the service.
            if(trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
            int seekPosition = audioService.getPosition();
            String timeString = (seekPosition != -1) ?
                TimeFormatter.format(seekPosition) : "0:00";
            setTimeText(timeString);

            // Removing the callback first keeps a single one-second update chain when this runs
            // repeatedly.
            if(audioService.isPlaying() && timeView != null) {
                timeView.removeCallbacks(progressUpdater);
                timeView.postDelayed(progressUpdater, 1000);
            }
        }
        else setTimeText("0:00");

        updatePlayPauseButtons(audioService.isPlaying());
    }

    // --------------------------------------------------------------------------------------------
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only while the service plays this playlist; otherwise the play
        // button shows.
        boolean showLikePlaying = isPlaying && isPlayingThisPlaylist();
        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            if(showLikePlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) {
            if(showLikePlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    // --------------------------------------------------------------------------------------------
    private void refreshList()
    {
        // Creates the adapter the first time, with this activity as click and context menu
        // listener, and later just swaps in the playlist; then reruns the cache sync and scrolls
        // back to the saved row.
        if(recyclerView == null) return;

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                this, this, playlist, R.layout.audio_list_row_radio89270));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if(adapter != null) adapter.setPlaylist(playlist);
        }

        updateCacheState();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if(playlist != null && audioService != null) {
            // Auto-play and refreshPending start a track only when the service is stopped, or
            // paused on another playlist; refreshPending is cleared only when one of these
            // branches ran.
            if(autoPlayTrack >= 0) {
                boolean isPlayerPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isPlayerPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if(refreshPending) {
                boolean isPlayerPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isPlayerPlaylist)) {
                    playTrack(0);
                }
            }
            else return;
            refreshPending = false;
        }
    }

    // --------------------------------------------------------------------------------------------
    private void playTrack(int position)
    {
        // The index is set even when nothing can play, so the selection sticks.
        if(playlist != null) playlist.setCurrentIndex(position);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter
            .getItem(position) : null;

        // Playing needs both a row item from the adapter and a bound service; the service gets
        // this playlist and the row index in a play intent.
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);

            // startService keeps the service running past this screen's binding.
            startService(playIntent);

            // Clearing the cached title view makes updatePlaybackUi fetch the title from the
            // service.
            trackTitleView = null;
            // Binds with the play intent when not bound yet; otherwise the controls update at
            // once.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata)
    {
        // Called when a lookup finishes: the task fields are cleared at once, and the dialog work
        // is posted to the UI thread, where the progress dialog (3) is removed and the info dialog
        // (2) shown.
        infoLoadTask = null;
        trackInfoItem = null;
        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // With metadata the title is the item title, a blank line and the song title,
                    // for "Station" and "Tune" giving "Station", an empty line, then "Tune"; the
                    // Shoutcast section lists status, listeners, peak, maximum and bitrate on
                    // separate lines.
                    if(metadata != null && metadata != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                            ((item.title + lineSeparator + lineSeparator) + metadata.getSongTitle()) : item.title;
                        trackInfoShoutcast =
                            getString(
                                metadata.status != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + lineSeparator +
                            getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineSeparator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSeparator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so their sections stay hidden in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that returned no metadata is remembered in lastBadHtml, so
                    // later opens skip its stream lookup.
                    if(hasNewHtml(item.uri) && item.type.isLiveStream()
                            && (metadata == null || metadata == TrackInfo2.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    // --------------------------------------------------------------------------------------------
    private static String analyticsEventName()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // --------------------------------------------------------------------------------------------
    private void setPlaylistMode(ShuffleMode mode, String msg)
    {
        // The service's playlist may be a separate object, so both copies get the mode; the stored
        // PLAYLIST_MODE makes getPlaylistMode return it from now on.
        if(playlist != null) playlist.shuffleMode = mode;
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0) showToast(msg);
    }

    // --------------------------------------------------------------------------------------------
    private void setRepeatMode(RepeatMode mode, String msg)
    {
        // The stored REPEAT_MODE is applied to playlists that later arrive from the manager.
        if(audioService != null) audioService.setRepeatMode(mode);
        if(playlist != null) playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0) showToast(msg);
    }

    // --------------------------------------------------------------------------------------------
    private void showToast(String msg)
    {
        // Empty or null messages show nothing.
        if(msg != null && msg.length() > 0) {
            if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // --------------------------------------------------------------------------------------------
    // onCreate
    // --------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and list, restores saved state, then either starts a load through
        // the manager or builds the playlist from resources.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio89270_activity_title);

        // Inflates the radio control bar into the music_controls stub; NO_ID keeps the inflated
        // root's own id, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) stub.setVisibility(View.GONE);
        }

        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);

        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);

        if(stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if(stopButton != null) stopButton.setOnClickListener(this);

        // The recycler view is expected to exist; later code uses it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(stationIndex == -1) stationIndex = StationNames.getDefaultIndex(this);

        boolean gettingTrackInfo = false;
        // Keys match those written in onSaveInstanceState; a pending lookup item counts as getting
        // track info.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh start reads the auto-play extra, so recreation does not start the track
        // again.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // While the manager is loading or expanding no new request is started.
        if(!Radio89270_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio89270_track_types, R.array.Radio89270_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // A load accepts a saved playlist up to 86400000 ms, one day, old; the age drops
                // to 0 when track info was showing or being fetched.
                long expiration = 86400000L;
                if(showingTrackInfo || gettingTrackInfo) {
                    expiration = 0;
                }
                loadPlaylist(expiration);
            }
            else {
                // Manual selections
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = Radio89270.PLAYLIST_FILEPATH;
                // fromResources returns the expander that is configured and built next; the list
                // is drawn at once without the manager or a refresh action.
                expander = expander.fromResources(this,
                    R.array.Radio89270_track_files, R.array.Radio89270_track_titles,
                    R.array.Radio89270_track_descriptions, R.array.Radio89270_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // Manager busy: a fresh start computes the flags, while recreation keeps the restored
            // ones; an expansion in progress shows the spinner.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio89270_track_types, R.array.Radio89270_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Radio89270_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // The WindowManager is used without a null check.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) rotation = display.getRotation();

        // Tints the controls from the theme before any toolbar swatch arrives.
        applyToolbarTheme(-1);
    }

    // --------------------------------------------------------------------------------------------
    @Override protected void onUserLeaveHint() { }

    // --------------------------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown during a
        // lookup; the info dialog's OK and cancel clear showingTrackInfo.
        switch(id) {
            case 2:
                {
                    trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    Dialog dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                    return dlg;
                }

            case 3:
                {
                    // Cancelling the progress dialog cancels the running lookup, forgets the item
                    // and removes the dialog so it is created again next time; without a task the
                    // cancel does nothing more.
                    ProgressDialog dlg = new ProgressDialog(this);
                    dlg.setMessage(getString(R.string.getting_track_info));
                    dlg.setIndeterminate(true);
                    dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(infoLoadTask != null) {
                                infoLoadTask.cancel(true);
                                infoLoadTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dlg;
                }

            default: return super.onCreateDialog(id);
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on each showDialog: for 2 it fills the info view from the trackInfo fields, hiding
        // each section whose text is null or empty, together with its heading and line.
        super.onPrepareDialog(id, dialog);

        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(tv != null) {
                    // An empty title shows track_has_no_title instead.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if(tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if(artistLine != null) artistLine.setVisibility(View.GONE);
                    if(tv != null) tv.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if(tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if(albumLine != null) albumLine.setVisibility(View.GONE);
                    if(tv != null) tv.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if(tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if(yearLine != null) yearLine.setVisibility(View.GONE);
                    if(tv != null) tv.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if(tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if(tv != null) tv.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if(tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The saved scroll is applied through post, after the text has been
                            // laid out.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if(tv != null) tv.setVisibility(View.GONE);
                }
            }
        }
        else if(id == 3) {
            // For 3 each showing starts a new lookup chosen by item type: a live stream not marked
            // bad gets a StreamInfoTask, a marked one shows empty info at once, an asset gets an
            // AssetInfoTask and anything else a RemoteInfoTask; no item posts the error runnable.
            final AudioItem item = trackInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio89270AudioLoadListener(this, item));
                        infoLoadTask = task;
                        task.execute(item.uri);
                    }
                    else showTrackInfo(item, TrackInfo2.empty());
                }
                else {
                    trackInfoItem = item;
                    TrackInfoCallback infoListener = new Radio89270TrackInfoCallback(this, item);
                    if(item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoListener);
                        infoLoadTask = task;
                        try {
                            // Asset paths are prefixed with the playlist folder when one is set,
                            // so folder "f" and uri "a.mp3" open "f/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            String fileName = item.uri;
                            if(folder != null && !folder.equals("")) {
                                fileName = folder + "/" + fileName;
                            }
                            task.execute(getAssets().openFd(fileName));
                        }
                        catch(IOException e) {
                            // An asset that cannot be opened drops the lookup and shows the item's
                            // info without metadata.
                            e.printStackTrace();
                            infoLoadTask = null;
                            trackInfoItem = null;
                            if(uiHandler != null) {
                                uiHandler.post(new Radio89270ShowInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(infoListener);
                        infoLoadTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                if(uiHandler != null) {
                    uiHandler.post(new Radio89270ErrorRunnable(this));
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Runs the cache sync task again, in place of one still running
    private void updateCacheState()
    {
        if(cacheSyncTask != null) cacheSyncTask.cancel(true);
        // The new task gets this activity before execute, because doInBackground reads the
        // playlist and services through it.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // --------------------------------------------------------------------------------------------
    private boolean hasNewHtml(String fileName)
    {
        // True for any non-null name other than the stream last marked as returning no metadata.
        if(fileName == null) return false;
        return !fileName.equals(lastBadHtml);
    }

    // --------------------------------------------------------------------------------------------
    // The track info helpers (Radio89270TrackInfoCallback, Radio89270ShowInfoRunnable) call these while they fill the info dialog's fields
    void clearTrackInfo()
    {
        // Forget the info task
        infoLoadTask = null;
    }

    void updateTrackInfoDisplay()
    {
        // No lookup is pending any more
        trackInfoItem = null;
    }

    void refreshTrackInfoViews()
    {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share action is forced to always show with the share icon; the refresh action stays
        // only when needRefreshAction is set, and a pending refresh animation starts once it is
        // found.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        refreshMenuItem = null;
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshMenuItem != null && progressWhenReady) startRefreshAnimation();
        }
        else menu.removeItem(R.id.refresh);

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true; unhandled ones, including the shuffle items that leave
        // handled false, go to the superclass.
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The visible row is saved first, so refreshList scrolls back to it when the
                // expanded playlist arrives.
                savePosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes need a playlist; without one the item falls through to the
            // superclass.
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            // Stops the service whichever playlist it holds.
            case R.id.stop: {
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            // Share text uses the service's now-playing text when active and not no_track, plus a
            // shareable uri; failing that, the playlist's current item; and finally the station
            // name.
            case R.id.share: {
                String shareText = "";
                if(audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 &&
                       !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem svcItem = audioService.getCurrentItem();
                    if(svcItem != null && svcItem.hasShareableUri()) {
                        if(shareText.length() > 0) shareText += " ";
                        shareText += svcItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            default: break;
        }
        if(!handled) {
            if(super.onOptionsItemSelected(item)) return true;
            else return false;
        }
        return true;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's group id encodes the action and its item id the row position, which
        // onContextItemSelected reads back; the info entry needs an item, and the ringtone entry
        // also needs a phone.
        AudioItem item = null;
        if(playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneAvailable && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationSoundAvailable) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmSoundAvailable) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAvailable) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item id -1 carries no row, so such items go to the superclass.
        int position = item.getItemId();
        if(position == -1) return super.onContextItemSelected(item);

        switch(item.getGroupId()) {
            // Groups 1 to 3 set a sound: with WRITE_SETTINGS held they go to the storage
            // permission step, otherwise the settings screen is requested first; the group number
            // is the request code.
            case 1:
                if(ringtoneAvailable) {
                    if(canWriteSettings())
                        saveWithPermission(1, position);
                    else requestSettingsPermission(1, position);
                }
                return true;

            case 2:
                if(notificationSoundAvailable) {
                    if(canWriteSettings())
                        saveWithPermission(2, position);
                    else requestSettingsPermission(2, position);
                }
                return true;

            case 3:
                if(alarmSoundAvailable) {
                    if(canWriteSettings())
                        saveWithPermission(3, position);
                    else requestSettingsPermission(3, position);
                }
                return true;

            // Shares the row's text, or the station name when the row gives none; with sharing
            // turned off the switch breaks and still returns true.
            case 4:
                if(shareAvailable) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem aItem = playlist.getItem(position);
                        if(aItem != null) {
                            CharSequence shareText = buildNowPlayingText(aItem);
                            if(shareText.length() == 0) {
                                String station = StationNames.getName(this, stationIndex);
                                String trackInfo = getString(R.string.listening_to, station);
                                shareText = trackInfo;
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if(intent != null) startActivity(intent);
                    return true;
                }
                break;

            // Remembers the row's item and opens the progress dialog; onPrepareDialog starts the
            // lookup.
            case 6:
                if(playlist != null) {
                    AudioItem aItem = playlist.getItem(position);
                    if(aItem != null) {
                        aItem.type.isLiveStream();
                        trackInfoItem = aItem;
                        showDialog(3);
                    }
                }
                return true;

            // Downloads a non-live downloadable track and plays it afterwards: the play intent
            // carries the row, player type 3, playlist id, manager prefix, title and a pending
            // LOAD intent for PLAYLIST_FILENAME.
            case 11:
                if(playlist != null) {
                    AudioItem aItem = playlist.getItem(position);
                    if(aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents distinct,
                        // since intents differing only in extras would otherwise match an existing
                        // one.
                        int requestCode = IdGenerator.next();
                        String title = aItem.title;
                        Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID",
                            playlist.id);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio89270_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio89270_PlaylistManager.createLoadIntent(this,
                            Radio89270.PLAYLIST_FILENAME);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Through the bound cache service when available, otherwise by a DOWNLOAD
                        // intent with autoplay and the pending play intent.
                        if(audioCacheService != null) {
                            audioCacheService.download(aItem.uri, false, true, playPendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                "com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", aItem.uri);
                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT",
                                playPendingIntent);
                            startService(downloadIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Same download path without playing afterwards.
            case 12:
                if(playlist != null) {
                    AudioItem aItem = playlist.getItem(position);
                    if(aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.download(aItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                "com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", aItem.uri);
                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if(playlist != null && audioCacheService != null) {
                    AudioItem aItem = playlist.getItem(position);
                    if(aItem != null) audioCacheService.cancelDownload(aItem.uri);
                }
                return true;

            case 14:
            case 15:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop apply only to the row the service is currently playing from this
            // playlist.
            case 16:
                if(audioService != null && playlist != null &&
                   playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;

            case 17:
                if(audioService != null && playlist != null &&
                   playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            // Resets the row's cache count to 0, stopping playback first when it is the current
            // row of this playlist, and redraws the list when something changed.
            case 18:
                if(audioService != null && playlist != null) {
                    boolean changed = false;
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if(audioCacheService != null) {
                            audioCacheService.setCount(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if(audioCacheService != null) {
                        audioCacheService.setCount(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // Deletes the cached file through the bound service or a DELETE intent.
            case 19:
                if(playlist != null) {
                    AudioItem aItem = playlist.getItem(position);
                    if(aItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.delete(aItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent(
                                "com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", aItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default: return super.onContextItemSelected(item);
        }
        return true;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected void onPause()
    {
        // Saves the visible row whenever the screen leaves the foreground.
        super.onPause();
        savePosition();
        activityRetained = false;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected void onResume() { super.onResume(); }

    // --------------------------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // An expandable playlist is refreshed from the manager's last status: EXPANDED expands
        // again, SAVED loads with a one-day maximum age, other statuses do nothing.
        if(playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio89270_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The scroll offset is read from the live dialog view only while the info dialog shows;
        // otherwise no offset is stored and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if(trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected void onStart()
    {
        // Binds the playback service once through the START action with player type 3, binds the
        // cache service, registers the three receivers when absent and refreshes the controls.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this,
                AudioService.class);
            bindIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if(!cacheBound) {
            // bindService's result is stored, so a failed bind leaves cacheBound false and is
            // tried again on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter aintent = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            aintent.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            aintent.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            aintent.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            aintent.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            aintent.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, aintent);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter aintent =
                new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            aintent.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            aintent.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, aintent);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter pIntent =
                new IntentFilter("com.seltetra.radios.de.elsalvador.Radio89270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pIntent.addAction("com.seltetra.radios.de.elsalvador.Radio89270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pIntent.addAction("com.seltetra.radios.de.elsalvador.Radio89270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pIntent.addAction("com.seltetra.radios.de.elsalvador.Radio89270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pIntent.addAction("com.seltetra.radios.de.elsalvador.Radio89270.PlaylistManager.broadcast.ERROR");
            pIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, pIntent);
            }
        }

        // Returns early when the service has not connected yet; the connection callback refreshes
        // the controls then.
        updatePlaybackUi();
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected void onStop()
    {
        // The playlist is saved unless the manager is already saving or expanding.
        super.onStop();

        if(playlistExpandable && !Radio89270_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when a bind was merely requested too, since bindService was called in onStart
        // even if the connection has not arrived.
        if(serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, and the spinner is
        // collapsed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        // Cancels a running info lookup, stops the blinker and drops the service reference before
        // the activity goes away.
        if(infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        trackInfoItem = null;

        timeBlinker.stop();
        audioService = null;

        super.onDestroy();
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0) return;

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v)
    {
        if(v == null) return;

        int id = v.getId();
        // Play hands this playlist to the service and starts the current index, or 0 without a
        // playlist, with player type 3.
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", currentTrack);
                playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

                startService(playIntent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause) {
            if(audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if(id == R.id.stop) {
            if(audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if(id == R.id.prev) {
            // With the service on this playlist the step goes to the service; otherwise only this
            // playlist's current index moves and the rows are redrawn.
            if(isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if(playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode reports,
            // and shows a toast for the new mode.
            if(getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
            // counts as OFF, so the next mode is ONE_TRACK.
            RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            switch(repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Radio89270 activity;

        @Override
        protected final void onCancelled() { }

        @Override
        protected final Object doInBackground(Object[] param)
        {
            // The fields are read once into locals, so later changes on the UI thread do not
            // affect this pass.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if(playlist != null && cache != null) {
                // onWiFi holds whether external storage is mounted, and autoDownload whether
                // NetworkState reports a network.
                boolean onWiFi = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean autoDownload = NetworkState.isAvailable();
                if(audioService != null) {
                    boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another playlist, ourPlaylist is false, which keeps
                    // the player-state branch below from running and sends any PLAYING or
                    // STREAMING entry to STOPPED.
                    AudioItem playerItem = ourPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int pSize = playlist.size();
                    // The loop checks isCancelled on each row, so a cancel from updateCacheState
                    // or onStop ends it early.
                    for(int i=0; i<pSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            boolean isPlayerItem = item.isSameAs(playerItem);
                            String itemFile = item.uri;
                            if(cache.contains(itemFile)) {
                                CacheItem cacheItem =
                                    cache.getItem(itemFile);
                                if(cacheItem.cached) {
                                    // A cached item loses its cached mark when storage is not
                                    // mounted or when its file is gone.
                                    if(!onWiFi || !activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        cache.setDownloaded(itemFile, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheState.DOWNLOADED) {
                                    // A downloaded item becomes cached only with storage mounted and
                                    // the file present; otherwise it goes back to NONE.
                                    if(onWiFi && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        cache.setDownloaded(itemFile, true);
                                    }
                                    else {
                                        cache.setState(itemFile, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState status = cacheItem.state;
                                // Queued entries start downloading when a network is available and
                                // the track is downloadable and not live.
                                if(autoDownload && status == CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                }
                                else if(status == CacheState.PLAYING ||
                                    status == CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // player's current item is replaced by STOPPED.
                                    if(!ourPlaylist || !isPlayerItem) {
                                        cache.setState(itemFile, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The player's current row gets STREAMING, PLAYING or PAUSED from the
                            // service, even when the cache had no entry for it.
                            if(ourPlaylist && isPlayerItem) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        cache.
                                            setState(itemFile, CacheState.STREAMING);
                                    }
                                    else {
                                        cache.
                                            setState(itemFile, CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if(audioService.isPaused()) {
                                    cache.
                                        setState(itemFile, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file and storage rules above apply; play states are
                    // left untouched.
                    int pSize = playlist.size();
                    for(int i=0; i<pSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String itemFile = item.uri;
                            if(cache.contains(itemFile)) {
                                CacheItem cacheItem =
                                    cache.getItem(itemFile);
                                if(cacheItem.cached) {
                                    if(!onWiFi || !activity.cacheFileExists(cacheItem.fileName)) {
                                        cache.setDownloaded(itemFile, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheState.DOWNLOADED) {
                                    if(onWiFi && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        cache.setDownloaded(itemFile, true);
                                    }
                                    else {
                                        cache.setState(itemFile, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean tells onPostExecute whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the UI thread; the rows are redrawn only when something changed and the task
            // was not cancelled.
            boolean changed = ((Boolean) result).booleanValue();
            if(!isCancelled()) {
                if(changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
