/*
 * Shows this radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, while a bound AudioCacheService keeps each track's download and play state.
 * onStart binds both services and registers three local broadcast receivers; onStop unbinds them,
 * unregisters the receivers and cancels the cache sync pass. The playlist is either built at once
 * from four resource arrays or, when it is expandable, requested from Radio197104_PlaylistManager,
 * which reports back by broadcast and passes the playlist through its static loaded-playlist slot.
 * Service broadcasts drive the title, seek bar, time text and play/pause buttons. Context menu
 * items set ringtones through a two-step permission flow, share tracks, show track info dialogs
 * and manage cached downloads.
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
 * Serves as the click listener for the control buttons and as the row click and context menu
 * listener of AudioListAdapter; refreshTrackList passes this activity to the adapter's constructor
 * three times to fill these roles.
 */
public class Radio197104 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
                   AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it,
     * with the "material" key, whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityChecker parentChecker =
            new AndromoActivity.ActivityChecker();

    /**
     * Root view of the track info dialog (id 2). onCreateDialog creates it, and onPrepareDialog
     * and onSaveInstanceState read it, so it stays null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings hold what the info dialog shows. fillTrackInfo sets them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog copies
     * them into the views, hiding any section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is under way. It is set before showDialog(3) and cleared when the
     * result arrives, when the progress dialog is cancelled, or in onDestroy. It is saved as a
     * parcelable, so a recreated activity still sees the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The one running info lookup task, whether stream, asset or remote. The progress dialog's
     * cancel listener and onDestroy cancel it; showTrackInfo drops the reference once a result is
     * handled.
     */
    TrackInfoTask metadataTask;
    /**
     * Stream URI whose last lookup produced no info. isNewHtml compares against it so the same
     * stream is not queried again and gets empty info straight away. It is volatile so that a
     * write becomes visible to every thread that reads it.
     */
    volatile String lastBad7Html;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Current cache sync pass. updateCacheState replaces it, cancelling the old one first, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * pendingRequestCode holds the requested sound kind (1 ringtone, 2 notification, 3 alarm), and
     * pendingRingtoneType holds the track position, not a RingtoneManager type. A value of -1 in
     * either means nothing is waiting. Each permission path resets both once it finishes or is
     * declined.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * ARGB colour for the control icons, track title and time text. The default is white with
     * alpha 0xdf. applyThemeColor replaces it with the toolbar theme's text colour or with a
     * swatch colour.
     */
    private int textColor = 0xdfffffff;
    /**
     * Background of the music controls, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;
    private int toolbarTextColor = 0xdfffffff;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Phase of the pause blink. Each blinker tick applies the current phase and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * serviceBindRequested is set when bindService is called and serviceBound once the connection
     * arrives. onStart checks both so it never binds twice, and onStop unbinds when either is set,
     * because a requested bind already registers the connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * File the playlist manager loads from and saves to for this station; it also travels inside
     * the load PendingIntent built for download-then-play.
     */
    private static final String radioPlaylistName = "Radio197104_playlist.json";
    /**
     * audioCacheFilename is merged into the cache service on connect, after which
     * radioCacheFilename becomes the service's cache file.
     */
    private static final String audioCacheFilename = "audio_cache.dat";
    private static final String radioCacheFilename = "Radio197104_cache.dat";

    /**
     * The layout manager is kept so savePlaybackState can read the first fully visible row and
     * refreshTrackList can scroll back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list. Once the service connects it may be replaced by the service's
     * own instance when the two are the same playlist, so that both sides move one cursor.
     */
    private Playlist playlist;
    /**
     * A Handler made with no Looper argument binds to the thread that constructs the activity, the
     * main thread, so runnables posted here run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Switches for the context menu entries. onCreateItemContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Screen rotation captured in onCreate from the default display; it stays -1 when no display
     * is returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed, reset to
     * -1, by whichever of onServiceConnected or refreshTrackList first runs with both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * True when the track resources describe a playlist the manager must expand. It decides
     * whether onStop saves the playlist and whether onRestart reloads it, and it is kept in the
     * saved state.
     */
    private boolean playlistExpandable;
    private CacheSession pendingSync;

    /**
     * Name of the shared preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate
     * from getPreferences, which keeps the scroll index, player state and current track under the
     * keys below.
     */
    private static final String PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.AudioActivity";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * needRefreshAction keeps the refresh item in the options menu; both onCreate paths and the
     * saved state set it.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts the animation once it has found refreshMenuItem.
     */
    private boolean progressOnReady;
    /**
     * Null while the menu does not exist or has no refresh item; startRefreshAnimation and
     * stopRefreshAnimation act on it only when set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set while the activity is being recreated for a configuration change; the next onPause
     * clears it.
     */
    private boolean configRetained;
    /**
     * showingTrackInfo tells a recreated activity to show the info dialog again; trackInfoScrollY
     * is the dialog's scroll offset, saved in the bundle and applied in onPrepareDialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle, and the Stopped state and
     * NOW_PLAYING_TEXT_CHANGED compare it with the no_track string before blanking the title.
     */
    private String statusText;
    /**
     * One Toast reused by showToast so that each new message replaces the shown text instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * Station index used in the share fallback text; onCreate replaces -1 with StationNames'
     * default index.
     */
    int stationId = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cached title view. onStop and playTrack set it to null, so setTrackTitle looks it up again
     * and refreshPlaybackUi takes the title from the service while it is null.
     */
    private TextView trackTitleView;

    // Toggles the visibility of the current time text, making it blink while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // On one tick the text is shown and on the next it is hidden, so while the blinker
                // runs the time text alternates visible and invisible.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position every 1000 ms while audio plays. It reposts itself only while
     * isPlaying is true, so the chain ends by itself on the first tick after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing without a service reference, so the chain also ends after onDestroy
            // clears audioService.
            if (audioService != null) {
                // With a seek bar, the bar moves as well as the text and the repost goes through
                // the seek bar's queue. Without one, only the time text changes and the repost
                // goes through timeCurrentView.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the text shows 0:00;
                    // otherwise TimeFormatter turns the position into the displayed time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio197104.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Path without a seek bar: onStop sets seekBar to null, and only the Stopped and
                // POSITION_CHANGED broadcasts look it up again.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio197104.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens, read from a resource array that the base class uses
        // for navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio197104_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, so the answer depends on this activity class rather than
        // on one instance.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list and decides where the playlist comes from. Services are
     * bound only in onStart, so audioService is normally still null here and playback requests
     * wait in autoPlayTrack until onServiceConnected or refreshTrackList can act on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The LocalBroadcastManager sends only inside this process; onStart registers all three
        // receivers with it and onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio197104_activity_title);

        // Inflate the playback controls into their placeholder.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the inflated layout's own id instead of giving it a stub-assigned
            // one.
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsContent = musicControls.inflate();
            // inflate() returns the inflated root; null leaves the placeholder hidden so it takes
            // up no space.
            if (musicControlsContent == null) {
                // Could not inflate the view. Hide it instead.
                musicControls.setVisibility(View.GONE);
            }
        }

        // Initialize the playback controls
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

        // Initialize the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not alter its own size,
        // letting it skip a relayout when the adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 default is replaced, so a value set before onCreate is kept.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // True when the restored state shows the info dialog or had a lookup pending. It changes
        // the age limit given to loadPlaylist from one day to 0.
        boolean haveTrackInfo = false;

        if (savedInstanceState != null) {
            // The keys here match those written in onSaveInstanceState; a missing key gives false,
            // null or the stated default.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            haveTrackInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // getParcelable returns null when no lookup was pending, since onSaveInstanceState
            // writes this key only for a non-null item.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                haveTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Default 0 keeps the info dialog at the top when no offset was saved, for example
            // when it was not showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the last title right away so the controls are not blank until the service
            // reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags come back together so the refresh item and its animation appear as
            // before recreation.
            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check the intent
        final Intent intent = getIntent();
        // Only a first launch reads the extras, so rotating the screen does not auto-play the
        // track again.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested for auto-play. A recreated activity does not
            // request it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create; only the auto-play paths in onServiceConnected and
        // refreshTrackList read it.
        autoPlayPending = false;

        // Load or expand the playlist
        if (!Radio197104_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, an expandable playlist is requested from the manager and
            // arrives later through PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED followed by expansion.
            // Otherwise the playlist is built at once from the four resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio197104_track_types,
                        R.array.Radio197104_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, on a normal start and
                // 0 when restoring a screen that had track info.
                loadPlaylist(haveTrackInfo
                        ? 0L : 24 * 60 * 60 * 1000L);
            } else {
                // The path combines the "Radio197104" prefix and the playlist name with '/' and is
                // set before fromResources, which returns the expander that is used from then on.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio197104" + '/' + "radio_playlist_416339_432666_197104";
                expander = expander.fromResources(this,
                        R.array.Radio197104_track_files,
                        R.array.Radio197104_track_titles,
                        R.array.Radio197104_track_descriptions,
                        R.array.Radio197104_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from stored preferences or the fallbacks in getPlaylistMode, while
                // repeat starts OFF. The stored REPEAT_MODE is applied only by the playlist
                // receiver to loaded or expanded playlists.
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // refreshTrackList creates the adapter and, once the service is bound, performs
                // any auto-play.
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // The manager is busy and its broadcast will deliver the playlist. A first start works
            // out again whether the refresh item is needed, while a recreated activity keeps the
            // restored flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio197104_track_types,
                        R.array.Radio197104_track_files);
                needRefreshAction = playlistExpandable;
            }
            // During an expansion the spinner is shown; since the menu usually does not exist yet,
            // this often just sets progressOnReady.
            if (Radio197104_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow the volume buttons to adjust the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into the content ad container; onDelayedAdLoad repeats the same call.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // getRotation returns one of Surface's ROTATION_ constants.
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the text colour from the toolbar theme;
        // onToolbarSwatchReady later calls it again with the swatch's dark colour.
        applyThemeColor(-1);
    }

    /**
     * The framework calls this during a configuration change, after onPause has run, so
     * configRetained stays true until the new instance pauses.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and player state each time the activity leaves the foreground,
        // so that refreshTrackList can scroll back.
        savePlaybackState();
        configRetained = false;
    }

    /**
     * Undoes what onStart set up: cache pass, both bindings, three receivers, progress updates and
     * blinking. audioCacheService is set to null here, while audioService keeps its last reference
     * until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Only an expandable playlist is saved, and not while the manager is already saving or
        // expanding, so its own write is not overlapped.
        if (playlistExpandable && !Radio197104_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            // cancel(true) may interrupt the background thread, and the cancelled pass skips
            // onPostExecute, so it cannot touch the list after the stop.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that was only requested must be undone too, because bindService registers the
        // connection at once even if onServiceConnected has not run.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // cacheBound holds bindService's result, so a failed bind is not unbound.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The progress updates and the blinking stop here; onStart and onServiceConnected start
        // them again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // The time text is left visible, so a blink stopped in its hidden phase does not leave the
        // time invisible.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Dropping these view references makes the next use look them up again; the seek bar comes
        // back only through the Stopped and POSITION_CHANGED broadcasts.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears progressOnReady so a later menu creation does
        // not restart it.
        stopRefreshAnimation();
    }

    /**
     * Binds the audio and cache services and registers the receivers that onStop removed.
     * refreshPlaybackUi here has an effect only when audioService still holds a reference from an
     * earlier connection.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read before the bind so the current preference is in place when the service connects.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start (if necessary) and bind to the AudioService
        if (!serviceBound && !serviceBindRequested) {
            // Marked before binding so a second onStart before the connection arrives does not
            // bind again.
            serviceBindRequested = true;
            Intent svc = new Intent(
                    "com.seltetra.radios.de.elsalvador.audio.action.START", null, this,
                    AudioService.class);
            // Player type 3 is the value this activity gives the service in every request and
            // every playerType assignment.
            svc.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheBound) {
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected sets cacheBound
            // to true again once the binder arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, so repeated onStart calls
        // without an onStop do not register twice.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter; a filter with a category only matches
            // intents that carry that category too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Receives the result of SetRingtoneService, which setRingtoneForTrack starts.
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives the result of every load, save and expand request sent to
        // Radio197104_PlaylistManager.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.seltetra.radios.de.elsalvador.Radio197104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio197104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio197104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio197104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio197104.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update our UI based on the current service state
        refreshPlaybackUi();
    }

    /**
     * On connection this takes the service object out of the ServiceBinder, refreshes the controls
     * and, when the service is paused on this playlist, starts the blink.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so it only shows state when the service
            // already held this playlist.
            refreshPlaybackUi();
            boolean needPause = (Radio197104.this.audioService != null
                    && isPlayingPlaylist()
                    && Radio197104.this.audioService.getState() == AudioService.PlaybackState.Paused);
            if (needPause && blinker != null) {
                blinker.start();
            }
            // An empty service gets this activity's playlist. A service already holding the same
            // playlist becomes the source: the activity and adapter switch to the service's
            // instance so both move one cursor. A service on a different playlist is left as it
            // is.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Auto-play runs once. The requested track plays when the service is stopped, or
                // when it is paused on a different playlist; in every case the request is then
                // cleared. Example: paused on this same playlist means no restart, and
                // autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps the old reference, and onStart does not
        // bind again while serviceBindRequested is still set.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection this takes the cache service from the ServiceBinder, merges the shared cache
     * file into it, switches it to this station's own file and starts a cache sync so the rows
     * show the current state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // mergeFrom runs before setCacheFile, and the sync runs last so it sees the state
            // produced by both calls.
            audioCacheService.mergeFrom(audioCacheFilename);
            audioCacheService.setCacheFile(radioCacheFilename);
            updateCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // pendingSync is cleared with the service because it only has meaning while the cache
            // service is connected.
            audioCacheService = null;
            pendingSync = null;
        }
    };

    /**
     * Puts the playlist into the list, creating the adapter on the first call, starts a cache
     * sync, scrolls to the saved row and then performs any pending auto-play once both playlist
     * and service are present.
     */
    private void refreshTrackList() {

        if (recyclerView == null) return;

        // Get the adapter. Reset the list or create the adapter as appropriate.
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls only hand it the new playlist, so this
            // method runs again on each load or expansion.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio197104));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // A new playlist means new rows, so the cache states are synced again.
        updateCacheState();

        // Restore the scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Default 0 scrolls to the top when no position was saved.
            final int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If necessary, start playing.
        if (playlist != null && audioService != null) {
            // A requested track plays if the service is stopped, or if it is paused on a different
            // playlist. When the service plays something, or is paused on this playlist, nothing
            // starts and the request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean starting = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!starting) {
                        playTrack(autoPlayTrack);
                    }
                }
                // Cleared even when nothing played, so a later refresh does not start the track
                // unexpectedly.
                autoPlayTrack = -1;
            } else {
                // Without a pending request, return before autoPlayPending is touched.
                if (!autoPlayPending) {
                    return;
                }
                // Same rule as above for track 0: play when stopped, or when paused on another
                // playlist.
                boolean starting = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!starting) {
                        playTrack(0);
                    }
                }
            }
            // Reached only when the playlist and the service are both set, so a request made
            // before connection survives until one of them arrives.
            autoPlayPending = false;
        }
    }

    /**
     * Below API level M the right to write system settings comes from the manifest, so only M and
     * later ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE, as
     * on devices without a phone radio, returns false, which hides and blocks the ringtone entry.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * First permission step. It keeps the request and track position, then asks the user. OK opens
     * the system write-settings screen for this package with request code 50, handled in
     * onActivityResult; Cancel, other buttons or dismissing clear the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        // showConfirmDialog gives the same listener to OK and Cancel, which is why the listener
        // switches on the button.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                                // Request code 50 is the one onActivityResult checks for.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio197104.this.pendingRequestCode = -1;
                                Radio197104.this.pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio197104.this.pendingRequestCode = -1;
                        Radio197104.this.pendingRingtoneType = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user can come back from the settings screen without granting, so canWriteSettings is
        // checked again. The storage step runs only when the pair is still pending; a refusal
        // clears it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    applySetRingtoneAfterPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        // super is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second permission step, for WRITE_EXTERNAL_STORAGE. Without that permission, the system
     * request is made with the code 1, 2 or 3, first behind an explanation dialog when the system
     * advises a rationale, and onRequestPermissionsResult completes the job. With it, the sound is
     * set now.
     */
    private void applySetRingtoneAfterPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        // The pending pair is stored again above so a route that began with the storage check,
        // skipping the settings screen, can finish in onRequestPermissionsResult.
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio197104.this,
                                                new String[]{Manifest.permission.
                                                        WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // The request code is the sound kind, so onRequestPermissionsResult can tell which
                // RingtoneManager type to apply.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps request codes to types: 1 gives TYPE_RINGTONE, 2 gives TYPE_NOTIFICATION and 3
            // gives TYPE_ALARM; any other code sets nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneForTrack(pendingRingtoneType,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForTrack(pendingRingtoneType,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForTrack(pendingRingtoneType,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the direct path so a later permission callback cannot set a sound a
            // second time.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Writes the info dialog state and the menu and refresh flags under the keys onCreate reads
     * back. The dialog's scroll offset is read from the live view only while the dialog is shown;
     * otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a non-null item is written; onCreate reads a missing key as null.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Saved so onCreate can show the last title before the service reports.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the menu, pins share to the toolbar or removes it, and keeps the refresh item only
     * when needRefreshAction is set. The item is stored so the spinner can be started later, and a
     * request made before the menu existed (progressOnReady) takes effect now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without a stored refreshMenuItem, startRefreshAnimation can only defer through
        // progressOnReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnReady) {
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

    /**
     * Items left unhandled fall through to the base class. Repeat items count as handled only when
     * a playlist exists. The shuffle items change the mode but leave handled false, so the base
     * class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Shows a fixed toast; no scrolling to the current row is done.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text comes from the service's now-playing title and shareable URI while it is
            // active; otherwise from the playlist's current item through formatNowPlaying; and
            // when both give nothing, "listening to" the station name.
            case R.id.share: {
                String nowPlayingText = "";
                // A title equal to the no_track string is ignored, so a stopped stream does not
                // share a placeholder.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += nowPlaying.uri;
                    }
                } else {
                    // getCurrentIndex returns -1 when no track is selected, and then
                    // formatNowPlaying is skipped.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem nowPlayingItem = playlist.getCurrentItem();
                        nowPlayingText = formatNowPlaying(nowPlayingItem);
                    }
                }
                // With nothing found, the station name from stationId makes sure the share text is
                // never empty.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
            }
            break;
            // Sends the service's own stop action as a startService intent, so the service handles
            // it like any other command; without a service the item is still handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(svc);
                }
                handled = true;
                break;
            // Saves the scroll state, then asks the manager to expand the playlist again. The
            // spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the indeterminate "getting track info"
     * progress. Both are managed dialogs, so onPrepareDialog runs each time they are shown and
     * fills or starts the work.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2: {
                // Inflated with a null parent because the AlertDialog supplies the container; the
                // view is kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so the dialog does not come
                                // back after recreation.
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
            }
            break;
            case 3: {
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress cancels the running lookup, forgets the item and removes
                // dialog 3, so the next showDialog(3) builds a new dialog and starts a new lookup.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a running task nothing is cleared or removed here.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progDialog;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2 the trackInfo fields are copied into the views. For dialog 3 the lookup is
     * started, chosen by the pending item's type, and it ends in showTrackInfo or one of the
     * helper runnables.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The views are filled only while showingTrackInfo is set; otherwise the dialog
                // keeps the text from its last showing.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title string in its place.
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTxt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, stream status, description) has
                    // a heading, a divider line and a text, which are shown or hidden together;
                    // null or empty text hides all three.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTxt != null) {
                            artistTxt.setText(trackInfoArtist);
                            artistTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTxt != null) {
                            artistTxt.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTxt = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTxt != null) {
                            albumTxt.setText(trackInfoAlbum);
                            albumTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTxt != null) {
                            albumTxt.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTxt = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTxt != null) {
                            yearTxt.setText(trackInfoYear);
                            yearTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTxt != null) {
                            yearTxt.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTxt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTxt != null) {
                            shoutcastTxt.setText(trackInfoShoutcast);
                            shoutcastTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTxt != null) {
                            shoutcastTxt.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTxt = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // fillTrackInfo sets the description from the item, so this is the only
                    // section that can appear without looked-up metadata.
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTxt != null) {
                            descriptionTxt.setText(trackInfoDescription);
                            descriptionTxt.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the ScrollView
                            // has measured its content; it is applied only when a description is
                            // shown.
                            final ScrollView scroller =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionTxt != null) {
                            descriptionTxt.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case 3:
                // A missing pending item means there is nothing to look up, and the error runnable
                // is posted instead.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // Streams use StreamInfoTask unless this URI last produced no info; in that
                    // case empty info goes straight to showTrackInfo, which skips the network.
                    if (item.type.isStream()) {
                        if (isNewHtml(item.uri)) {
                            this.pendingTrackItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Radio197104AudioLoadListener(this, item));
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Other items go through Radio197104TrackInfoCallback: assets through
                        // AssetInfoTask with a file descriptor, anything else through
                        // RemoteInfoTask with the URI.
                        this.pendingTrackItem = item;
                        TrackInfoCallback callback = new Radio197104TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String path = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is put in front of the item's URI;
                                // for example folder "radio" and uri "a.mp3" open "radio/a.mp3". A
                                // null or empty folder opens the URI as given.
                                if (path != null && !"".equals(path)) {
                                    fileName = path + "/" + fileName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Radio197104ShowInfoRunnable(this, item));
                                }
                            }

                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }

                    }
                } else if (uiHandler != null) {
                    // Posted instead of run at once, so the error handling happens after this
                    // prepare call returns.
                    uiHandler.post(new Radio197104ErrorRunnable(this));
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Clearing the item and the service reference after cancelling means a late callback finds
        // no pending lookup and no service.
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed after a restart. An EXPANDED status triggers a
        // new expansion, SAVED reloads the saved file with the one-day limit, and other statuses
        // change nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio197104_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION, is ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries its action in the group id and the track position in the item id;
     * onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position or missing playlist leaves the menu empty, with no header.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, since a ringtone has no use on a device
            // without a phone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position. -1 cannot be a position and goes to the base class.
        final int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Groups 11 to 19 are handled here as well, although onCreateItemContextMenu adds only
        // groups 1, 2, 3, 4 and 6.
        switch (menuItem.getGroupId()) {
            // For each sound kind: when write-settings is already allowed the flow goes straight
            // to the storage step; otherwise the settings-screen step runs first and resumes in
            // onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySetRingtoneAfterPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySetRingtoneAfterPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySetRingtoneAfterPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: {
                Intent sendIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem nowPlayingItem = playlist.getItem(position);
                        if (nowPlayingItem != null) {
                            String nowPlayingText = formatNowPlaying(nowPlayingItem);
                            // formatNowPlaying returns an empty string for an item with neither
                            // title nor URI, and then the station name is shared.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(Radio197104.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio197104.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    // A share is started only when an intent was built; the two failure branches
                    // have already shown a toast.
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
            }
            break;
            // Sets the pending item and shows dialog 3, whose onPrepareDialog starts the lookup.
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Group 18 resets the track's cache count to 0. When it is the track the service is
            // playing from this playlist, playback is stopped first. The list is redrawn only if
            // something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean stopping = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (stopping) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setCount(playlist.getUri(position),
                                    0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCount(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 13 cancels a running download of the track; it needs a bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Group 12 downloads a downloadable, non-stream track. Without a bound cache service
            // the request is sent as a DOWNLOAD intent with AUTOPLAY false, which also starts the
            // service.
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent svc = new Intent(
                                    "com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
                                    audioItem.uri);
                            svc.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                            startService(svc);
                        }
                    }
                }
                break;
            // Group 11 is download-then-play. It builds a PendingIntent asking the audio service
            // to play this position of this playlist, carrying a second PendingIntent that reloads
            // the saved playlist file, and gives it to the cache service together with the
            // download.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator. With
                        // flags 0, a PendingIntent whose request code and intent matched an
                        // existing one would reuse that one's extras.
                        final int rc = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String startTitle = audioItem.title;
                        PendingIntent playIntent = null;
                        {
                            Intent intent = new Intent(
                                    "com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio197104_PlaylistManager.getActionPrefix());
                            // The title is attached only when it is non-empty.
                            if (startTitle != null && !startTitle.isEmpty()) {
                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", startTitle);
                            }
                            // The load intent names this station's playlist file, so the saved
                            // playlist can be reloaded if the service no longer holds it.
                            Intent loadIntent = Radio197104_PlaylistManager
                                    .createLoadIntent(this, radioPlaylistName);
                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                    this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            // getService with flags 0 is the creation call here.
                            playIntent = PendingIntent.getService(
                                    this, rc, intent, 0);
                        }
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true,
                                        playIntent);
                            } else {
                                Intent svc = new Intent(
                                        "com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                                svc.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                svc.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", playIntent);
                                startService(svc);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent svc = new Intent(
                                    "com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            startService(svc);
                        }
                    }
                }
                break;
            // Group 16 pauses, and group 17 below stops, only when the selected row is the track
            // the service is playing from this playlist; other rows do nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean stopping = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (stopping) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent svc = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(svc);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean stopping = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (stopping) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent svc = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(svc);
                    }
                }
                break;
            // Groups 14 and 15 both start the selected track.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every group listed above counts as handled, even when its conditions stopped it from
        // acting.
        return true;
    }

    /**
     * Codes 1 to 3 match the request made in applySetRingtoneAfterPermission; on grant, the stored
     * track position is set as that sound type. A denied or empty result, which an interrupted
     * request gives, does nothing. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result is read, since each request asks for the single
                // WRITE_EXTERNAL_STORAGE permission.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingRingtoneType,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingRingtoneType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingRingtoneType,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onClick(View view) {
        // Handles the control buttons by view id; prev, next and the shuffle and repeat indicators
        // are matched here too, although onCreate attaches this listener only to play, pause and
        // stop.
        if (view == null) return;
        final int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play resumes at the playlist's current index, or 0 without a playlist. The
                // service gets this activity's playlist first, so the index refers to it.
                final int position = playlist != null ? playlist.getCurrentIndex() : 0;
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(
                        audioService.getPlayAction(), null, Radio197104.this,
                        audioService.getClass());
                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(svc);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(svc);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this playlist, previous and next are sent to the service.
            // Otherwise only the playlist's cursor moves and the list is redrawn, without starting
            // playback.
            if (isPlayingPlaylist()) {
                Intent svc = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(svc);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent svc = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(svc);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode or
            // getPlaylistMode's fallbacks, and shows a toast naming the new mode.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Without a playlist the
            // current mode counts as OFF, so the first tap chooses ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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
            }
        }
    }

    /**
     * Background pass that matches the cache service's records with the files on disk and with
     * what the audio service is playing, then redraws the list if any record changed. It reads the
     * activity's playlist and services once at the start.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by updateCacheState before execute; the pass reads its fields through this
         * reference.
         */
        Radio197104 activity;

        @Override
        protected final Object doInBackground(Object[] paramsarray) {
            boolean changed = false;
            final Playlist list = activity.playlist;
            final AudioCacheService audioCacheService = activity.audioCacheService;
            final AudioService audioService = activity.audioService;
            if ((list != null) && (audioCacheService != null)) {
                // Queued downloads start only on Wi-Fi; on other networks they stay QUEUED for a
                // later pass.
                boolean downloadAllowed = NetworkState.isWifi();
                if (audioService != null) {
                    // isPlaying here means the service holds this playlist, not that audio is
                    // sounding. nowPlaying is then the service's item; otherwise it is the empty
                    // item, which no row matches.
                    boolean isPlaying = list.isSameAs(audioService.getPlaylist());
                    AudioItem nowPlaying = (isPlaying)
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = list.size();
                    // The loop checks isCancelled before each row, so a replaced pass stops early.
                    for (int i = 0; (i < listSize) && !isCancelled(); ++i) {
                        final AudioItem audioItem = list.getItem(i);
                        if (audioItem == null) continue;
                        final String filePath = audioItem.uri;
                        // trackPlaying marks the row that is the service's current item.
                        final boolean trackPlaying = audioItem.isSameAs(nowPlaying);
                        if (audioCacheService.contains(filePath)) {
                            CacheItem item = audioCacheService.getItem(filePath);
                            // When a track is flagged downloaded but the file name is empty, or
                            // the file no longer exists, the flag is cleared. A track whose file
                            // went missing is therefore never offered as playable from cache.
                            if (item.cached) {
                                boolean isDownloaded = ((audioCacheService != null)
                                        && (item.fileName != null)
                                        && (item.fileName.length() > 0)
                                        && new File(audioCacheService
                                        .getFilePath(item.fileName)).exists());
                                if (!isDownloaded) {
                                    audioCacheService.setDownloaded(filePath, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isDownloaded = ((audioCacheService != null)
                                        && (item.fileName != null)
                                        && (item.fileName.length() > 0)
                                        && new File(audioCacheService
                                        .getFilePath(item.fileName)).exists());
                                if (isDownloaded) {
                                    audioCacheService.setDownloaded(filePath, true);
                                } else {
                                    audioCacheService.setState(filePath,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // Reads item.state as it was at the start of this row, even if the
                            // calls above changed the record.
                            CacheItem.CacheState cacheState = item.state;
                            if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                    audioCacheService.download(audioItem.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                    || (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!isPlaying || !trackPlaying)) {
                                audioCacheService.setState(filePath,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current row gets STREAMING, PLAYING or PAUSED from the
                        // live service state; a stopped service leaves the row as the checks above
                        // set it.
                        if (isPlaying && trackPlaying) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService
                                            .setState(filePath, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService
                                            .setState(filePath, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService
                                        .setState(filePath, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int listSize = list.size();
                    for (int i = 0; (i < listSize) && !isCancelled(); ++i) {
                        final AudioItem audioItem = list.getItem(i);
                        if (audioItem == null) continue;
                        final String filePath = audioItem.uri;
                        if (audioCacheService.contains(filePath)) {
                            CacheItem item = audioCacheService.getItem(filePath);
                            if (item.cached) {
                                boolean isDownloaded = ((audioCacheService != null)
                                        && (item.fileName != null)
                                        && (item.fileName.length() > 0)
                                        && new File(audioCacheService
                                        .getFilePath(item.fileName)).exists());
                                if (!isDownloaded) {
                                    audioCacheService.setDownloaded(filePath, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isDownloaded = ((audioCacheService != null)
                                        && (item.fileName != null)
                                        && (item.fileName.length() > 0)
                                        && new File(audioCacheService
                                        .getFilePath(item.fileName)).exists());
                                if (isDownloaded) {
                                    audioCacheService.setDownloaded(filePath, true);
                                } else {
                                    audioCacheService.setState(filePath,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Returned as an Object because the task is not generic; onPostExecute casts it back.
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread. A cancelled pass never gets here, since AsyncTask calls
         * onCancelled in its place.
         */
        @Override
        protected final void onPostExecute(Object unused) {
            Boolean changedResult = (Boolean) unused;
            // The list is redrawn only when a record changed and the activity still has its
            // RecyclerView.
            if (!isCancelled() && (changedResult)
                    && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
     * Looks the view up once and then reuses it; without the view the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException, so callers map the codes 1 to 3 to a type first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
     * and telephony for the ringtone type. Each failure shows a toast and stops. The item
     * parameter is a track position.
     */
    private void setRingtoneForTrack(int item, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(Radio197104.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(Radio197104.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        final AudioItem audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;
        if (audioItem == null) {
            Toast.makeText(Radio197104.this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isStream()) {
            Toast.makeText(Radio197104.this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(Radio197104.this,
                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService receives the item, the playlist folder for locating its file, and the
        // RingtoneManager type; its result comes back as a RINGTONE_SET or ERROR broadcast.
        Intent svc = new Intent(Radio197104.this, SetRingtoneService.class);
        svc.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audioItem);
        svc.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        svc.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type);
        startService(svc);
    }

    /**
     * Always gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only when the service holds a playlist that isSameAs this activity's. The service
     * receiver, refreshPlaybackUi and the play/pause buttons are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    // The track info helpers (Radio197104TrackInfoCallback, Radio197104ShowInfoRunnable) call these while they fill the info dialog's fields
    void clearTrackInfo() {
        // Forget the info task
        metadataTask = null;
    }

    void refreshTrackInfoState() {
        // No lookup is pending any more
        pendingTrackItem = null;
    }

    void updateTrackInfoViews() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        // cancel(true) stops the old pass at its next isCancelled check and suppresses its
        // onPostExecute. A new task is needed each time because an AsyncTask runs only once.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        // execute() runs passes one after another on AsyncTask's serial executor.
        cacheTask.execute();
    }

    /**
     * False for null and for the URI stored in lastBad7Html. For example, after a stream's lookup
     * gave empty info, asking again for that same stream skips the network task.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is made once with empty text; later messages only change its text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, and the cancel listener handles back or
     * touching outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Applies the mode to this playlist and to the service's playlist object, which may be the
     * same instance, then stores its name under PLAYLIST_MODE for getPlaylistMode. A toast is
     * shown only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the value is on disk before the next read.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Goes through the service's setter while it is bound, then sets the field on this playlist
     * and stores the name under REPEAT_MODE, which the playlist receiver reads when a playlist
     * arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Receives lookup results. The task and item are cleared at once, and the dialog work is
     * posted through uiHandler so it runs on the main thread. It removes the progress dialog,
     * fills the fields, resets the scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Only a stream with no info, or the shared empty instance compared by
                    // reference, is remembered, so a later info request for it skips the lookup.
                    if (isNewHtml(item.uri) && item.type.isStream()
                            && (info == null || info == TrackInfo2.empty())) {
                        lastBad7Html = item.uri;
                    }
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // With real info, the title gets the current song after two line separators, so "Station"
        // and "Song" become Station, blank line, Song; without a song title it stays as is.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            // The status lists online or offline (status not 0 means online), then current and
            // unique listeners, peak, maximum and bitrate, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            // Without info the status section is empty, so onPrepareDialog hides it.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared each time, which hides those sections for every
        // lookup.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Hands the new playlist to the audio service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Changes nothing without a service or a new playlist. A service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.isLoggingEnabled();
                if (oldPlaylist != newPlaylist) {
                    // A different instance that is not the same playlist makes the method return,
                    // leaving the service's playlist as it is.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old playlist's index is kept if its item is still the one the service
                    // plays. Otherwise the service's item is looked up in the new list, first as
                    // an item, then by URI. Example: old index 3 no longer matches, and the
                    // service's item sits at index 5 of the new list, so the cursor becomes 5.
                    int playlistPosition = oldPlaylist.getCurrentIndex();
                    if (playlistPosition == -1 || !AudioItem.areSame(
                            oldPlaylist.getItem(playlistPosition), audioService.getCurrentItem())) {
                        AudioItem serviceCurrent = audioService.getCurrentItem();
                        if (serviceCurrent != null) {
                            playlistPosition = newPlaylist.indexOf(serviceCurrent);
                            if (playlistPosition == -1) {
                                playlistPosition = newPlaylist.indexOfUri(serviceCurrent.uri);
                            }
                        } else {
                            playlistPosition = -1;
                        }
                    }
                    // An index that is invalid in the new list, -1 included, leaves the new
                    // playlist's cursor unchanged.
                    if (newPlaylist.isValidIndex(playlistPosition)) {
                        newPlaylist.setCurrentIndex(playlistPosition);
                    }
                }
                // The service's playback state is copied in so the new instance reports what the
                // service is doing, then the instance replaces the service's playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to expand the playlist from the four resource arrays and save it to
     * radioPlaylistName afterwards; the result comes back as PLAYLIST_EXPANDED and the spinner
     * starts now.
     */
    private void expandPlaylist() {

        Intent svc = new Intent(
                "com.seltetra.radios.de.elsalvador.Radio197104.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio197104_PlaylistManager.class);

        // The expander gets path, source, modes and owner but no resource arrays; the arrays
        // travel in the intent instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio197104" + '/' + "radio_playlist_416339_432666_197104";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The manager's static slot is how playlists pass between this activity and the manager
        // service, in both directions.
        Radio197104_PlaylistManager.setLoadedPlaylist(expander.build());

        svc.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio197104_track_files);
        svc.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio197104_track_titles);
        svc.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio197104_track_descriptions);
        svc.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio197104_track_types);
        svc.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", radioPlaylistName);
        svc.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);

        startRefreshAnimation();
    }

    private void loadPlaylist(long maxLoadAge) {
        final Intent svc = new Intent(
                "com.seltetra.radios.de.elsalvador.Radio197104.PlaylistManager.action.LOAD", null,
                Radio197104.this, Radio197104_PlaylistManager.class);
        svc.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", radioPlaylistName);
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand instead.
        svc.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAge);
        startService(svc);
    }

    private void savePlaylist() {
        final Intent svc = new Intent(
                "com.seltetra.radios.de.elsalvador.Radio197104.PlaylistManager.action.SAVE", null,
                Radio197104.this, Radio197104_PlaylistManager.class);
        svc.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", radioPlaylistName);
        // The playlist goes through the manager's static slot, not the intent, and must be in
        // place before startService.
        Radio197104_PlaylistManager.setLoadedPlaylist(playlist);
        startService(svc);
    }

    // The stored shuffle mode comes first; the fallbacks are used when none is stored.
    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored value must be an exact enum name; valueOf throws IllegalArgumentException for
        // any other string.
        String stored = getPlaylistPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        // Without a stored mode, this playlist's mode comes first, then the service's mode, and
        // SEQUENTIAL last.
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

    /**
     * Moves this playlist's cursor, then asks the service to play the adapter's item at that
     * position. Nothing is sent when the adapter has no item there or no service is set.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is set in onCreate, so it is non-null whenever this runs after creation.
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null
                ? adapter.getItem(position) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi take the new track's title
            // from the service.
            trackTitleView = null;

            // If the connection is not up, the play intent is also used to bind, and the UI
            // refresh waits for onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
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
     * Ignores every broadcast while the service holds another playlist, so another screen's
     * playback never shows here. STATE_CHANGED carries the state's name, and valueOf throws for a
     * missing or unknown name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) { return; }
            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);
                switch (newState) {
                    // Preparing shows the title and the pause button, stops the blink and resets
                    // the progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing calls refreshPlaybackUi, which restarts the one-second progress
                    // updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blink; the progress updater stops by itself
                    // on its next tick.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped looks the seek bar up again if needed, resets progress to 0:00,
                    // shows play and stops the blink.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it shows the no_track string, which is left
                        // in place.
                        if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn and the cache states synced again,
                // so row icons follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. A real text that arrives while the
                // service is stopped and the shown title is not no_track becomes blank instead.
                String statusText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                if ((statusText == null) || (statusText.length() == 0)) {
                    statusText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && Radio197104.this.statusText != null
                        && !(Radio197104.this.statusText.equals(getString(R.string.no_track)))) {
                    statusText = "";
                }
                setTrackTitle(statusText);
            } else if (!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)
                    && "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                // Only ERROR shows its message as the title, and only when one is present; other
                // actions do nothing.
                String message = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's static playlist, apply the stored repeat mode
     * (OFF when none) and the shuffle mode, sync it into the service and show it. LOADED also
     * saves it back and refreshes the controls; EXPANDED ends the spinner. NOT_LOADED falls back
     * to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.seltetra.radios.de.elsalvador.Radio197104.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // updateState is worked out against the old playlist, before it is replaced, so a
                // service that was playing this screen's previous list adopts the new one.
                boolean updateState = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    updateState = true;
                }

                final String storedRepeatMode = Radio197104.this.getPlaylistPrefs().getString("REPEAT_MODE", null);
                final Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio197104.this.getPlaylistMode();
                // A null playlist in the slot leaves everything unchanged.
                Playlist loadedPlaylist = Radio197104_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the service's current track into the new instance
                    // before the list is redrawn.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // Saved right after loading.
                    savePlaylist();

                    if (updateState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    boolean needPause = (Radio197104.this.audioService != null
                            && isPlayingPlaylist()
                            && Radio197104.this.audioService.getState() == AudioService.PlaybackState.Paused);
                    if (needPause && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio197104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or too old save leads to a full expansion, which then saves the
                // result.
                expandPlaylist();
            } else if ("com.seltetra.radios.de.elsalvador.Radio197104.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateState = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    updateState = true;
                }

                final String storedRepeatMode = Radio197104.this.getPlaylistPrefs().getString("REPEAT_MODE", null);
                final Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio197104.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio197104_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();

                    if (updateState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist arrived, so the spinner always ends on
                // PLAYLIST_EXPANDED.
                stopRefreshAnimation();
            } else if ("com.seltetra.radios.de.elsalvador.Radio197104.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for an unknown name; only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its playback state name and
     * current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example for an empty list, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPlaylistPrefs() {
        return getSharedPreferences(PLAYLIST_ID, Context.MODE_PRIVATE);
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean mediaPlaying = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (mediaPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (mediaPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)", leaving out missing parts. For example title "Song",
     * album "A" and year "1999" give "Song (A, 1999)". A web link is appended after a space. A
     * missing title falls back to the URI. A non-empty result is wrapped in the listening_to
     * string; with neither title nor URI the result is empty.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        // Starts empty so an item with neither title nor URI gives an empty result.
        String nowPlaying = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Only the parts that are present go into the parentheses; with none of the three,
                // the title stays bare.
                if (haveAlbum || haveArtist || haveYear) {
                    String sNowPlaying = itemTitle + " (";
                    if (haveAlbum) {
                        sNowPlaying += album;
                        if (haveArtist) {
                            sNowPlaying += ", " + artist;
                        }
                        if (haveYear) {
                            sNowPlaying += ", " + year;
                        }
                    } else if (haveArtist) {
                        sNowPlaying += artist;
                        if (haveYear) {
                            sNowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        sNowPlaying += year;
                    }
                    sNowPlaying += ")";
                    itemTitle = sNowPlaying;
                }
                // hasShareableUri decides whether the URI is added; non-shareable items share only
                // their text.
                if (audioItem.hasShareableUri()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += audioItem.uri;
                }
                nowPlaying = itemTitle;
            } else {
                String itemUri = audioItem.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        // listening_to is applied here, so callers receive the wrapped text or the empty string.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorPrimaryDark) {
        // -1 means no swatch colour, and the controls keep their background.
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // With colorPrimaryDark -1, applyThemeColor falls back to the theme's text colour.
        applyThemeColor(colorPrimaryDark);
    }

    private void applyThemeColor(int color) {
        // -1 reads the text colour from the toolbar theme and leaves the current colour when the
        // theme id is 0; any other value is used directly.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            textColor = color;
        }

        // toolbarTextColor starts as textColor and becomes the theme's accent colour when a
        // toolbar theme exists.
        toolbarTextColor = textColor;
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarTextColor = ThemeUtils.getAccentColor(
                        ThemeUtils.getThemedContext(this, themeId), this.textColor);
            }
        }


        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and replaces its colour, so the icons take textColor
            // whatever their drawable colour.
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress.
     */
    private void startRefreshAnimation() {
        final boolean needWaitForInitMenu;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needWaitForInitMenu = false;
        } else {
            needWaitForInitMenu = true;
        }
        // progressOnReady is true only when the menu is not ready, so onCreateOptionsMenu starts
        // the spinner later.
        progressOnReady = needWaitForInitMenu;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a pending start is dropped too.
        progressOnReady = false;
    }

    /**
     * Only updates the controls when the service is playing this activity's playlist. Another
     * playlist's state never shows here. The progress updater is started only while audio is
     * playing, in place of one still pending, and it stops rescheduling itself once playback
     * stops.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                // While the title view is cached, the title set by broadcasts stays; the service's
                // title is used only after the cache was cleared.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText((position != -1)
                        ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // removeCallbacks comes first, so repeated refreshes leave a single updater
                    // chain running.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Shows pause only when the service is actually playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
