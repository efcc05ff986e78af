/*
 * Runs one radio station's screen: it lists the station's tracks in a RecyclerView, drives
 * AudioService through action intents, and mirrors the service's state in the play, pause, title
 * and time views. onStart binds the audio and cache services and registers three local broadcast
 * receivers. onStop saves an expandable playlist, cancels the cache task, unbinds the services,
 * unregisters the receivers and stops the time loop and the pause blink. The playlist is built
 * directly from resource arrays, or, when expandable, loaded or expanded by
 * Radio249189_PlaylistManager, which reports back through PlaylistManagerReceiver; each new
 * playlist is synced into the service, bound to the adapter and checked against the cache by
 * PlaylistCacheTask. Long-press menu items carry the track position as item id and an action code
 * as group id, and lead to track info dialogs, downloads, playback commands, or ringtone setting
 * behind write-settings and storage permission checks.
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
 * Acts as the click listener of the play, pause and stop buttons and as the adapter's item-click
 * and context-menu callback, so row taps and long presses arrive here with a row position.
 */
public class Radio249189 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it with the
     * key "material".
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

    /**
     * "Radio" lowercased gives "radio", so the result is always "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    ////////
    // instance fields

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Null until audioServiceConnection receives the binder, and cleared again in onDestroy;
     * onStop unbinds but keeps this reference. Code that talks to the service tests it for null
     * first.
     */
    private AudioService audioService;
    /**
     * Each of the three receivers is non-null exactly while it is registered: onStart creates and
     * registers it when null, and onStop unregisters and clears it. The null test keeps a second
     * onStart from registering a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * serviceBindRequested is set as soon as bindService is called, while serviceBound is set only
     * once the connection arrives. onStop unbinds when either is set, so a bind that has not
     * connected yet is undone as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one cache task is kept; updateCacheState cancels the previous task before it starts
     * a new one, and onStop cancels it and drops it.
     */
    private PlaylistCacheTask playlistCacheTask;
    private AudioCacheService audioCacheService;
    /**
     * Holds bindService's return value, so it becomes true when the bind is accepted, before
     * onServiceConnected runs. In that gap, and after a disconnect, audioCacheService can be null
     * while this stays true.
     */
    private boolean audioCacheBound;
    private CacheSession cacheConnectionRef;

    /**
     * The text last passed to setTrackTitle. It is saved with the instance state and shown again
     * in onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED handling compare it with the
     * no_track string.
     */
    private String statusText;

    /**
     * -1 means not chosen yet; onCreate then takes the default index from StationNames. The
     * station name is the last fallback of both share messages.
     */
    int stationId = -1;

    /**
     * Only set when onToolbarSwatchReady gets a primary color other than -1; it then colors the
     * controls background.
     */
    private int toolbarColor;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;

    /**
     * Keeps this starting value until applyThemeColors finds a toolbar theme or is passed a swatch
     * color. It is then the tint of the play, pause and stop icons and the color of the title and
     * time text.
     */
    private int themeColor = -536870913;

    /**
     * applyThemeColors copies themeColor into this field, then replaces it with the toolbar
     * theme's accent color when a toolbar theme is found.
     */
    private int themeTextColor = -536870913;

    // restore state
    private boolean needRefreshAction;

    /**
     * True from the moment a non-configuration instance is handed over during a configuration
     * change until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Records that the refresh progress should show while refreshMenuItem does not exist yet.
     * onCreateOptionsMenu then calls updateRefreshAction once the item is there. The flag is saved
     * with the instance state, so the request survives recreation.
     */
    private boolean startProgressWhenReady;

    // pending permissions
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest: the request is 1, 2 or 3 for ringtone, notification
     * sound or alarm, and the type is the track position from the context menu. -1 in either field
     * means no ringtone action is waiting for a permission.
     */
    private int pendingPermissionType = -1;

    /**
     * Gates the share entry of the long-press menu and its handling in onContextItemSelected.
     */
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the toolbar share item instead of pinning it to the
     * bar.
     */
    private boolean shareMenuVisible = true;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when needRefreshAction
     * is false. updateRefreshAction and hideRefreshAction do nothing to the menu while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * While these three are false, onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries, and onContextItemSelected does nothing for groups 1 to 3.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationSoundEnabled = false;

    private boolean alarmSoundEnabled = false;

    /**
     * True when the playlist goes through Radio249189_PlaylistManager (load, expand, save) rather
     * than being built directly from resources. It is saved with the instance state, and onStop
     * and onRestart read it.
     */
    private boolean playlistExpandable;

    ////////
    // time display during playback

    private boolean titleVisible = false;

    // blinks the current time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick sets the view from titleVisible and then flips it. titleVisible starts
                // false, so the first tick hides the time, the next shows it, and so on; stopBlink
                // makes the view visible again.
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    ////////
    // track info

    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the live view, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * These strings fill dialog 2. onPrepareDialog shows a field's heading, divider line and text
     * only when the string is non-empty; the title falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is non-null while the lookup behind dialog 3 runs.
     * onCreate treats a restored value as a lookup still in progress.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * The uri of the last live stream whose status lookup gave no info. hasNewHtml compares
     * against it so that stream is not queried again. Only one uri is remembered, so a failure on
     * another stream replaces it. volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBadHtml;

    ////////
    // auto-play

    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 for none, and a flag
     * for starting from track 0. Both are used once a playlist and the service are both present,
     * in onServiceConnected or updateAdapter, and then cleared.
     */
    private int autoPlayTrack = -1;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread. The track info callbacks use it to change the dialogs from there.
     */
    private final Handler handler = new Handler();

    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Takes the service from the binder, refreshes the controls, then reconciles the service's
     * playlist with this screen's playlist and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // audioService is still tested for null in the steps below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The controls are refreshed before the playlists are reconciled, so the play and
            // pause state shows at once. refreshPlaybackUi does nothing until the service is on
            // this playlist.
            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // When the service holds a non-empty playlist that isSameAs ours, the screen adopts
            // the service's object, so both share one current index and playback state. When the
            // service holds none or an empty one, ours is handed to it. A different non-empty
            // playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same player type value 3 that the bind intent's PLAYER_TYPE extra
                        // carries; auto-play on the service is turned off at every handover.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A requested track wins over the pending flag. It starts only if the service is
                // stopped, or paused on another playlist. For example, AutoPlayTrack 4 with the
                // service paused on this same playlist plays nothing. Both values are cleared
                // either way, so one request starts at most one track.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // With no track requested, a pending auto-play starts from the first track,
                // without the stopped or paused check above.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Takes the cache service from the binder, points it at this screen's cache file and checks
     * the playlist against it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            // The entries of the shared "audio_cache.dat" are merged in first, then the service is
            // pointed at this screen's own file. updateCacheState follows because a cache task
            // that ran while the service was null changed nothing.
            audioCacheService.mergeFrom("audio_cache.dat");
            audioCacheService.setCacheFile("Radio249189_cache.dat");
            updateCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheBound stays true here, so onStop still unbinds; code that uses the cache
            // tests audioCacheService for null.
            audioCacheService = null;
            cacheConnectionRef = null;
        }
    };

    /**
     * Shows the service's position once a second. It posts itself again 1000 ms later only while
     * the service is playing, so a pause or stop ends the loop after one more tick. A position of
     * -1 means none is known and shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // With a progress bar present the loop continues through the bar,
                        // otherwise through the time view; onStop and refreshPlaybackUi remove it
                        // through currentTimeView.
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the views, restores saved state, then obtains the playlist in one of three ways
     * depending on whether the manager is busy and whether the playlist is expandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249189_activity_title);

        // The controls come from the music_controls stub. -1 is View.NO_ID, so the inflated root
        // keeps the id from its own layout instead of taking one from the stub. A null result
        // hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when its field is still null. updateControlsVisibility
        // later uses the same fields and looks them up again if they are missing.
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
        // setHasFixedSize declares that adapter changes never change the RecyclerView's own size.
        // This matters because many places here call notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // Becomes true when the saved state shows the info dialog open or a lookup in progress.
        // The playlist load below then asks for a maximum age of 0 instead of one day.
        boolean retainingTrackInfo = false;
        if (savedInstanceState != null) {
            retainingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = retainingTrackInfo;
            // Every key read here must match the one written in onSaveInstanceState, including
            // "LastBad7Html" as spelled.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                retainingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service is bound, so the title line
            // is not blank across a rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the launching intent. A recreated instance has a saved state,
        // so the same track is not auto-played twice.
        if (intent != null && savedInstanceState == null) {
            // -1 means no auto-play track was requested. A recreated activity does not request
            // it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from the saved file, and a
        // plain one is built now from the resource arrays and bound to the adapter. When the
        // manager is already loading or expanding, nothing new is started and the screen waits for
        // its broadcast; only a fresh launch then recomputes the expandable flag, and a running
        // expansion shows the refresh progress.
        if (!Radio249189_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249189_track_types, R.array.Radio249189_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load a cached playlist of up to one day old unless track info is being restored
                loadPlaylist((!showingTrackInfo && !retainingTrackInfo) ? 86400000L : 0L);
            } else {
                // expandPlaylist gives the manager's playlist the same path, source and repeat
                // values, and takes its shuffle mode from getPlaylistMode as well.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio249189/radio_playlist_416339_432666_249189";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio249189_track_files, R.array.Radio249189_track_titles, R.array.Radio249189_track_descriptions, R.array.Radio249189_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Here playlist and audioService are both still null in a fresh instance, so
                // without a stored PLAYLIST_MODE getPlaylistMode yields SEQUENTIAL.
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                // Creates the adapter on first use, starts the cache check and scrolls back to the
                // saved list position.
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio249189_track_types, R.array.Radio249189_track_files);
            }
            if (Radio249189_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the color from the toolbar theme; onToolbarSwatchReady
        // calls it again with a real swatch color.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a lookup is in progress; onCreate takes the key's presence as a sign
        // to keep the dialogs' data.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live scroll view only while the dialog shows. Otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so a change made in the preferences while
        // the screen was stopped takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        ////////
        // service binding

        if (!serviceBound && !serviceBindRequested) {
            // The flag is set before bindService, so onStop unbinds even if the connection has not
            // arrived. The guard also prevents a second bind while one is pending. The START
            // action and player type 3 match what playTrack and onClick send.
            serviceBindRequested = true;
            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!audioCacheBound) {
            // A refused bind leaves audioCacheBound false, so the next onStart tries again.
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        ////////
        // broadcast receiver registration

        if (audioServiceReceiver == null) {
            // These are local broadcasts and reach only receivers in this process. The five
            // actions are the service's state, title, position, track and error notices handled by
            // AudioServiceReceiver.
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
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The manager's load, save, expand and error results; PlaylistManagerReceiver reacts
            // to the loaded, not-loaded, expanded and error actions.
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio249189.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio249189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio249189.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio249189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio249189.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses whatever service reference is held. After a fresh bind, onServiceConnected
        // refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop, but not while the manager is saving or
        // expanding, so a second save is not started beside that work.
        if (playlistExpandable && !Radio249189_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The task holds this activity and changes its adapter when it ends, so it is cancelled
        // before the screen goes to the background.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        ////////
        // service unbinding

        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Clearing audioCacheService makes a cache task started later find no cache and change
        // nothing.
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheService = null;
        }

        ////////
        // broadcast receiver registration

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

        // The position loop and the blinking stop here; onStart and onServiceConnected start them
        // again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlink();

        // Dropping these two views makes them be looked up again. With trackTitleView null, the
        // next refreshPlaybackUi also rewrites the title from the service.
        trackTitleView = null;
        progressBar = null;

        // Collapses the refresh progress and clears any deferred start, since the menu may be
        // rebuilt before it shows again.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // reload or re-expand the playlist after the activity is restarted
        if (playlistExpandable) {
            AdManager.reset();
            // Only two statuses lead to work here. EXPANDED starts a new expansion, and SAVED
            // reloads the saved file if it is less than a day old. Any other status leaves the
            // playlist as it is.
            PlaylistStatus status = Radio249189_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryDarkColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the write settings screen
        if (requestCode == 50) {
            // 50 is the request code that requestWriteSettingsPermission passes to the settings
            // screen. When the permission was granted, the saved ringtone request goes on to the
            // storage check. When it was refused, the request is forgotten.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The parameter shadows the field. -1 means "take the text color of the toolbar theme", and
     * any other value is used as it is. With -1 and no toolbar theme the field keeps its previous
     * value. For example, a first call with -1 in a screen with no toolbar theme leaves the
     * starting value in place, and themeTextColor copies it.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        this.themeTextColor = this.themeColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // The accent lookup receives the chosen color as its second argument.
            this.themeTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN paints every opaque pixel of the icon in the chosen color and keeps the
            // icon's alpha, so the icon shape stays and only its color changes.
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249189_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh progress requested before the menu existed is shown now, since refreshMenuItem
        // has only just been found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();

        // The message is chosen in this order. If the service is active, its now-playing text is
        // used unless empty or no_track, and a shareable uri of its current item is added.
        // Otherwise the playlist's current item is described. As a last resort the station name is
        // used. For example, now-playing "Hit" with a shareable uri U gives listening_to("Hit"), a
        // space, then U.
        if (itemId == R.id.share) {
            String msg = "";
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += audioItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = getNowPlayingText(playlist.getCurrentItem());
                }
            }

            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(shareIntent);
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (itemId == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on || itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            switch (itemId) {
                case R.id.shuffle_mode_on: {
                    mode = Playlist.ShuffleMode.SHUFFLE;

                    break;
                }
                case R.id.shuffle_mode_off: {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;

                    break;
                }
            }
            setShuffleMode(mode, null);
        } else if (itemId == R.id.repeat_mode_single || itemId == R.id.repeat_mode_all || itemId == R.id.repeat_mode_off) {
            // Without a playlist nothing changes and the item falls through to the superclass.
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                switch (itemId) {
                    case R.id.repeat_mode_single: {
                        mode = Playlist.RepeatMode.ONE_TRACK;

                        break;
                    }
                    case R.id.repeat_mode_all: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;

                        break;
                    }
                    case R.id.repeat_mode_off: {
                        mode = Playlist.RepeatMode.OFF;

                        break;
                    }
                }
                setRepeatMode(mode, null);
                handled = true;
            } else {
                handled = false;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: {
                // set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }

                break;
            }
            case 2: {
                // set notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }

                break;
            }
            case 3: {
                // set alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }

                break;
            }
            case 4: {
                // share item
                if (!shareEnabled) {
                    break;
                }

                // getNowPlayingText gives an empty string for an item with neither title nor uri;
                // the station name is used then.
                String msg = "";
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        msg = getNowPlayingText(audioItem);
                        if (msg.length() == 0) {
                            msg = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, msg);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }

                break;
            }
            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Dialog 3 does the work: onPrepareDialog reads gettingTrackInfo and
                        // starts the lookup that fits the item.
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }
            case 11: {
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Both pending intents get fresh request codes from IdGenerator. Flags 0
                        // would otherwise return an existing pending intent with the same request
                        // code and matching intent, carrying the old extras. This way each
                        // download keeps its own track index and title.
                        int requestCode = IdGenerator.next();

                        // The PLAY intent that fires after the download names the track, player
                        // type, playlist id and manager prefix, so the service can play the right
                        // track even if this screen is gone. The nested LOAD pending intent lets
                        // that playlist be read again from the saved json file.
                        Intent alarmIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
                        alarmIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", itemId);
                        alarmIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            alarmIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", playlist.id);
                        }
                        alarmIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio249189_PlaylistManager.getActionPrefix());
                        if (audioItem.title != null && !audioItem.title.isEmpty()) {
                            alarmIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", audioItem.title);
                        }

                        Intent loadIntent = Radio249189_PlaylistManager.createLoadIntent(this, "Radio249189_playlist.json");
                        alarmIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent alarmPendingIntent = PendingIntent.getService(this, requestCode, alarmIntent, 0);
                        // The action ends with a toast and counts as handled.
                        if (alarmPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service receives the download and the play intent
                        // directly. Otherwise the service is started with the same data as
                        // DOWNLOAD intent extras, with AUTOPLAY set to true.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, alarmPendingIntent);
                        } else {
                            // ensure the download service is started
                            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", alarmPendingIntent);
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }
            case 12: {
                // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same two routes as above, but AUTOPLAY is false and no play intent is
                        // attached.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            }
            case 13: {
                // cancel
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }
            case 14:
            case 15: {
                // play
                playTrack(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
            case 17: {
                // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
            case 18: {
                // restart
                if (audioService != null && playlist != null) {
                    boolean itemReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isPlayable(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setCount(playlist.getUri(itemId), 0);
                        }
                        itemReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCount(playlist.getUri(itemId), 0);
                        itemReset = true;
                    }

                    if (itemReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            case 19: {
                // delete from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent starts
                        // it with the uri.
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // track info

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // trackInfoView is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset. OK and cancel both clear
                // showingTrackInfo, so a closed dialog is not reopened after recreation.
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                // get track info

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup and forgets its item.
                        // removeDialog discards the managed dialog so it is built anew next time
                        // and is not restored after recreation.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            Radio249189.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Nothing is filled unless showTrackInfo has marked the dialog as showing and the
                // view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    // title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleText = trackInfoTitle;
                        if (!(titleText != null && titleText.length() > 0)) {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        textView.setText(titleText);
                    }

                    // artist

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    // album

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    // year

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    // shoutcast

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    // description

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout has measured the
                                // new text. Until then the scroll view's content is not yet laid
                                // out, so scrolling earlier would not reach the saved offset.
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            case 3: {
                // Live streams are queried for stream status unless that uri failed last time, in
                // which case empty info is shown at once. Other items use AssetInfoTask for
                // bundled files and RemoteInfoTask for anything else.
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // only query the stream if its url hasn't failed before

                        if (hasNewHtml(audioItem.uri)) {
                            gettingTrackInfo = audioItem;

                            StreamInfoTask task = new StreamInfoTask(new Radio249189AudioLoadListener(this, audioItem));
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfo = audioItem;

                        TrackInfoCallback listener = new Radio249189TrackInfoCallback(this, audioItem);

                        // An asset uri is relative to the playlist folder. For example, folder
                        // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
                        // leaves the uri unchanged.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = audioItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    uri = assetFolder + "/" + uri;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new Radio249189ShowInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // there is no item to get info for

                    if (handler != null) {
                        handler.post(new Radio249189ErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    // The stream info helper (Radio249189AudioLoadListener) hands its result here
    void handleTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        // A status page that could not be had leaves empty info: the failing url is remembered,
        // so the next request for this stream skips the network query.
        if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
            lastBadHtml = audioItem.uri;
        }
        showTrackInfo(audioItem, trackInfo);
    }

    // The track info helpers (Radio249189TrackInfoCallback, Radio249189ShowInfoRunnable) call these while they fill the info dialog's fields
    void clearTrackInfo() {
        // Forget the info task
        trackInfoTask = null;
    }

    void refreshTrackInfoState() {
        // No lookup is pending any more
        gettingTrackInfo = null;
    }

    void updateTrackInfoViews() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    // Runs the playlist cache task again, in place of one still running
    private void updateCacheState() {
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
        }
        playlistCacheTask = new PlaylistCacheTask();
        // activity must be set before execute, since doInBackground reads the playlist and both
        // services through it.
        playlistCacheTask.activity = this;
        playlistCacheTask.execute();
    }

    /**
     * A null uri also counts as not new. A live item without a uri therefore goes straight to
     * empty info without a query.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once and then, on the UI thread, closes the progress dialog,
     * fills the info fields and opens dialog 2. TrackInfo2.empty() is compared by reference, as
     * the value that means "no info".
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio249189.this.removeDialog(3);
                    String icecast;
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");

                        // A non-empty song title goes under the item title after a blank line;
                        // otherwise the item title is used alone.
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? audioItem.title + nl + nl + trackInfo.getSongTitle()
                                : audioItem.title;

                        // A status of 0 picks the offline text and any other value the online
                        // text. Then come current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, one per line.
                        icecast = getString(trackInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + nl
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + nl
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + nl
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + nl
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        icecast = "";
                    }
                    trackInfoShoutcast = icecast;
                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // fields for stream and remote info alike.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio249189.this.showDialog(2);
                    Radio249189.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * False when the cache service is gone or the name is null or empty; otherwise it checks the
     * service's path for the name on disk. PlaylistCacheTask calls it on its worker thread.
     */
    private boolean cachedFileExists(String file) {
        AudioCacheService cache = audioCacheService;
        return cache != null && file != null && file.length() > 0
                && new File(cache.getFilePath(file)).exists();
    }

    /**
     * Saves the first fully visible row for the scroll restore in updateAdapter, and the
     * playlist's state and current index. NO_POSITION, as in an empty list or a row taller than
     * the view, is stored as 0. commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which the receiver
     * starts expandPlaylist. A max age of 0 is used when track info is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio249189.PlaylistManager.action.LOAD", null, this, Radio249189_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio249189_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A playlist with this screen's path, source and modes is placed in the manager's static
     * holder, and the resource array ids travel in the intent. The result comes back as
     * PLAYLIST_EXPANDED, where the receiver takes the playlist from the same holder. The
     * application context addresses the service, so the intent is not tied to this activity
     * instance.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio249189.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249189_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio249189/radio_playlist_416339_432666_249189";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio249189_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249189_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249189_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249189_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249189_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio249189_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh progress, or defers it until the menu exists.
        updateRefreshAction();
    }

    /**
     * Binds the playlist to the list, starts the cache check, restores the saved list position and
     * runs any pending auto-play. Without a bound service the auto-play waits; onServiceConnected
     * handles it once the service connects.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // This activity is the adapter's item-click and context-menu listener, so row taps
            // come back as onItemClick and long presses as onCreateItemContextMenu.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249189));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        updateCacheState();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // The same rules as in onServiceConnected apply. A requested track plays only when the
            // service is stopped, or paused on another playlist, and the request is then cleared
            // whether or not it played.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * The current index is moved even when the service is missing. Playback starts only when the
     * adapter has an item at that position and the service is known. The service then receives
     * this playlist and a PLAY intent with the index.
     */
    private void playTrack(int trackNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackNum) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackNum);
            startService(intent);

            // A null title view makes refreshPlaybackUi write the new track's title.
            trackTitleView = null;

            // When the service is not bound yet, it is bound with the same PLAY intent;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * The playlist travels through the manager's static holder, not through the intent, so it is
     * put there before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio249189.PlaylistManager.action.SAVE", null, this, Radio249189_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio249189_playlist.json");
        Radio249189_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * There are four cases. A service with no playlist simply receives newPlaylist. A service
     * holding the same object keeps it and has the playback state copied onto it again. A
     * different object that isSameAs newPlaylist has its current track carried over, then
     * newPlaylist replaces it. A service on an unrelated playlist is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service holds another list object that also isn't the same playlist as
                // the new one, the service is on some other playlist. It is left untouched and
                // newPlaylist is not handed over.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index is -1 or does not point at its current item, the
                    // current item is searched in newPlaylist, first by indexOf and then by uri.
                    // For example, a service index of -1 while playing uri U selects the row of
                    // newPlaylist whose uri is U, if one exists.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A stored PLAYLIST_MODE wins. Without one, the playlist's mode is used, then the service's,
     * and SEQUENTIAL comes last. valueOf throws for a stored name that is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * One preferences file holds PLAYLIST_MODE and REPEAT_MODE. setShuffleMode and setRepeatMode
     * write it; getPlaylistMode and PlaylistManagerReceiver read it.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True only when the service's playlist isSameAs this screen's. The service receiver, the
     * controls and prev/next use this test to act only on this screen's playback.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid position, a track that is
     * not a live stream, and a phone unless the type is not a ringtone. Each failed check gives
     * its own toast. For example, a device without a phone radio asking for TYPE_RINGTONE gets the
     * wifi toast. On success SetRingtoneService does the work.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (isCellularPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by the permission flows are valid; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeNameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeNameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeNameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(typeNameId);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, which means no voice
     * radio, counts as not a phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Pause shows only while playing and while the service is on this playlist; otherwise play
     * shows. For example, with the service playing some other playlist, this screen shows play.
     */
    private void updateControlsVisibility(boolean isPlaying) {
        boolean isPlayingPlaylist = false;
        if (isPlaying && isPlayingPlaylist()) {
            isPlayingPlaylist = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Does nothing unless the service is on this playlist. An inactive service shows 0:00; an
     * active one shows its title (only when the title view must be looked up again), its position
     * and, while playing, restarts the time loop.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                // Starts the one-second position loop, in place of one still pending. This is the
                // usual way it starts after binding or resuming.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControlsVisibility(audioService.isPlaying());
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // While the service is on this playlist, prev and next go to the service. Otherwise
            // only the local selection moves and the list is redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
        } else if (viewId == R.id.indicator_shuffle) {
            // SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL, each with
            // its own toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a playlist
            // the mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; it only
     * compares the action and changes no state.
     */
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
     * Takes the manager's results. Loaded and expanded playlists replace this screen's playlist
     * and are synced into the service and the list. A failed load starts an expansion. An
     * expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean usingServicePlaylist = false;
            if ("com.seltetra.radios.de.elsalvador.Radio249189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it says whether the service was free
                // or on the old playlist.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    usingServicePlaylist = true;
                }
                // A loaded playlist starts with the stored repeat mode (OFF when none is stored)
                // and the current shuffle mode, whatever was stored in the file.
                String storedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeat != null ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio249189_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list is saved again right away, and the service receives it if it
                    // was free or on the old list. The controls are refreshed, and a paused
                    // service restarts the blink, because the receivers only report changes after
                    // this point.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (usingServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            // No usable saved playlist came back, so the playlist is built again from the
            // resources.
            if ("com.seltetra.radios.de.elsalvador.Radio249189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.Radio249189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    usingServicePlaylist = true;
                }
                String storedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeat != null ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio249189_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (usingServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress ends even when no playlist came back.
                hideRefreshAction();
                return;
            }
            // PLAYLIST_SAVED needs no reaction. For ERROR, only ERROR_EXPANDING ends the refresh
            // progress. valueOf throws for a status name that is not a PlaylistStatus constant.
            if (!"com.seltetra.radios.de.elsalvador.Radio249189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.seltetra.radios.de.elsalvador.Radio249189.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    /**
     * Before API 23 there is no runtime check for this permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request, then explains it in a dialog. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles. Cancel, back
     * or any other button forgets the request.
     */
    private void requestWriteSettingsPermission(int request, int type) {
        pendingPermissionRequest = request;
        pendingPermissionType = type;

        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Stores the pending request first, so every later path can read it. Without the storage
     * permission, it either explains and then asks or asks directly; the answer arrives in
     * onRequestPermissionsResult. With the permission, it sets the sound at once and clears the
     * pending state.
     */
    private void ensureStoragePermission(int request, int type) {
        pendingPermissionRequest = request;
        pendingPermissionType = type;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The field is read when the button is clicked, so the request
                                // code is the one still pending then. Codes 1 to 3 match the cases
                                // of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio249189.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            return;
        }

        // permission granted
        switch (pendingPermissionRequest) {
            case 1: {
                setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);

                break;
            }
            case 2: {
                setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }
            case 3: {
                setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);

                break;
            }
            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancel by
     * back or outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * One Toast is kept and reused, so quick repeated taps replace the text instead of queueing
     * toasts. Empty or null messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // reuse an existing toast

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The mode is set on both this screen's playlist and the service's, which may be the same
     * object, and stored in the preferences. The menu path passes a null message and shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, and this screen's playlist directly. The
     * mode is stored as REPEAT_MODE, which the playlist receiver applies to every newly loaded or
     * expanded list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * With no title the uri stands alone. Otherwise the title gets the present parts of album,
     * artist and year in parentheses, with the stream uri after it. For example, title "Song",
     * album "A", year "1999" and a stream give "Song (A, 1999) " plus the uri. The result is
     * wrapped in the listening_to format; an empty one stays empty, so the caller's station-name
     * fallback applies.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            if (audioItem.title == null || audioItem.title.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    s = audioItem.uri;
                }
            } else {
                s = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    s += " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }

                    s += ")";
                }

                if (audioItem.hasShareableUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }

                    s += audioItem.uri;
                }
            }
        }
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    private void setTrackTitle(String s) {
        // statusText is updated even when the view cannot be found, so the text still goes into
        // the saved state.
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Does nothing while the time view is unknown. Otherwise it stops the timer and makes the time
     * visible, because a blink tick may have left it hidden.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar at 0 and the time at 0:00, looking up the bar again when onStop has dropped it.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    //////////
    // refresh action

    private void updateRefreshAction() {
        boolean deferStart = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            deferStart = true;
        }
        startProgressWhenReady = deferStart;
    }

    /**
     * Collapses the refresh progress and cancels any deferred start.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Uses the group ids that onContextItemSelected expects and the position as item id. The track
     * info entry needs an item, and the ringtone entry also needs a phone and its flag. An invalid
     * position gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reacts only while the service is on this playlist. Each playback state sets the controls,
     * title, time and blink. Any state change then redraws the list and checks the cache again,
     * since the playing row's state changed.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ignore broadcasts from playlists other than our own
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf rejects anything
                // else, null included.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows pause ahead of time and resets the time, so the controls do
                    // not wait for playback to begin.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlsVisibility(true);
                        stopBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updateControlsVisibility(false);
                        stopBlink();
                        // A stopped service clears the title, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // refreshPlaybackUi restarts the one-second time loop for the new
                        // playback.
                        refreshPlaybackUi();
                        updateControlsVisibility(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updateControlsVisibility(false);
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar == null) {
                    progressBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (progressBar != null) {
                    // A broadcast without SEEK_POSITION counts as position 0.
                    int pos = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // An empty title shows no_track. A non-empty title is blanked while the service is
                // stopped and the view does not show no_track. For example, with the service
                // stopped and the title "Song", the new text becomes "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)
                    && "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache service's entries for this playlist into line with the files on storage and
     * the service's playback, off the UI thread. It then redraws the list if any entry changed.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Radio249189 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // The playlist is read from the activity once, on the worker thread. The loops below
            // use this local, so a playlist replaced meanwhile is not mixed in.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            // Set whenever an entry is changed, so onPostExecute redraws the list only when
            // needed.
            boolean cached = false;

            if (playlist != null && cache != null) {
                boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                // Queued downloads start only while the network is available and the item is
                // downloadable and not a live stream.
                boolean isDownloadAllowed = NetworkState.isAvailable();

                if (audioService != null) {
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another playlist, each item is compared against
                    // AudioItem.empty().
                    AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cache.contains(key)) {
                                CacheItem entry = cache.getItem(key);
                                // A kept entry stays kept only while storage is mounted with its
                                // file still on disk. Otherwise it loses the keep flag.
                                if (entry.cached) {
                                    if (!(storageMounted && activity.cachedFileExists(entry.fileName))) {
                                        cache.setDownloaded(key, false);
                                        cached = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && activity.cachedFileExists(entry.fileName)) {
                                        cache.setDownloaded(key, true);
                                    } else {
                                        cache.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    cached = true;
                                }

                                CacheItem.CacheState state = entry.state;
                                if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrentItem)) {
                                    cache.setState(key, CacheItem.CacheState.STOPPED);
                                    cached = true;
                                }
                            }

                            // The current item takes the service's live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state the
                            // entry is left unchanged.
                            if (playingPlaylist && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                cache.setState(key, state);
                                cached = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the files are checked: a kept entry loses its
                    // mark when its file is gone, and a downloaded one is kept or reset to NONE.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (cache.contains(key)) {
                                CacheItem entry = cache.getItem(key);

                                if (entry.cached) {
                                    if (storageMounted && activity.cachedFileExists(entry.fileName)) {
                                        continue;
                                    }
                                    cache.setDownloaded(key, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && activity.cachedFileExists(entry.fileName)) {
                                        cache.setDownloaded(key, true);
                                    } else {
                                        cache.setState(key, CacheItem.CacheState.NONE);
                                    }
                                }

                                cached = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(cached);
        }

        @Override
        protected void onPostExecute(Object cacheWarmed) {
            // Runs on the UI thread. The list is redrawn only if the task was not cancelled, some
            // entry changed and the view still exists.
            if (!isCancelled() && (Boolean) cacheWarmed && activity.recyclerView != null) {
                // the cache was modified, so refresh the list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
