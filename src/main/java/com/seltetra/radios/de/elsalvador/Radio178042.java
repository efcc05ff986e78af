/*
 * Runs the playlist screen for a radio player. It puts playback controls above a RecyclerView of
 * tracks and drives playback through a bound AudioService. The playlist comes from one of two
 * places: built on the spot from resource arrays, or, when it is expandable, loaded, expanded and
 * saved by Radio178042_PlaylistManager. That manager hands the list over through a static field
 * and reports back with local broadcasts. onStart binds AudioService and AudioCacheService and
 * registers three receivers, and onStop undoes all of it, so the service and cache references are
 * only dependable between those two calls. Track info uses dialog 3 (progress) while a lookup task
 * runs, then dialog 2, filled from the trackInfo fields by showTrackInfo. CacheSyncTask reconciles
 * per-track cache states in the background.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the play, pause and stop buttons, and as the row click and
 * context menu listener that AudioListAdapter calls back with a list position.
 */
public class Radio178042 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * this activity under the key "material".
     */
    private static AndromoActivity.ActivityChecker parentReachability = new AndromoActivity.ActivityChecker();
    static private boolean enabled = true;
    /**
     * Obtained in onCreate. All three receivers register with it in onStart and unregister in
     * onStop, so they only hear broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The result is whatever the shared checker reports for this activity and the "material"
        // key; nothing else in this class feeds into it.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // onCreate then reads music_controls and recycler out of this layout. recycler is used
        // without a null check, so audio_main must contain it.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio178042_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getAnalyticsEventName() {
        // Lowercases a fixed literal, so the result is always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The three receivers are non-null only between onStart and onStop. onStart creates and
     * registers each one only when its field is null, which keeps every receiver registered at
     * most once.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSession progressTracker;

    /**
     * -1 means not resolved yet. onCreate fills it from StationNames.getDefaultIndex, and the share text
     * later passes it back to StationNames.getName.
     */
    int stationId = -1;
    /**
     * Set by updateRefreshAction when progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then expands the item. It is kept across recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Set true in onServiceConnected, false in onServiceDisconnected and onStop.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while the first
     * connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * setAdapterFromPlaylist or onServiceConnected consumes it by resetting it to -1 once both a
     * playlist and the service exist.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once the playlist and service are ready; onCreate sets it
     * false.
     */
    private boolean autoPlayPending;
    private AudioServiceConnection audioServiceConnection = new AudioServiceConnection();
    private AudioCacheServiceConnection cacheServiceConnection = new AudioCacheServiceConnection();
    private Toast toast = null;
    /**
     * This starting value is the default handed to ThemeUtils.getAccentColor the first time
     * tintControls runs without a swatch; afterwards the field holds the colour actually applied
     * to the controls.
     */
    private int toolbarColorRes = -536870913;
    private int toolbarColor;
    private int toolbarTint = -536870913;

    /**
     * These flags gate both the context menu entries and the matching actions in
     * onContextItemSelected. With these values only sharing and track info are offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * True while dialog 2 is meant to be on screen. It is saved and restored, and it decides
     * whether onPrepareDialog fills the dialog views.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from
     * the live view and onPrepareDialog posts a scroll back to it.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog rows; a null or empty value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is non-null while progress dialog 3 is up, and is
     * parcelled under "GettingTrackInfo" so a recreated activity can tell a lookup was in
     * progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup showed empty info. isNewBadHtml compares against it
     * so that stream is not fetched again; it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Chooses between the PlaylistManager path (load, expand, save) and the static playlist built
     * from resources.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * The single current CacheSyncTask; updateCacheState replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the worker. The old task checks isCancelled on every
            // item, and its onPostExecute skips the refresh when cancelled, so only the newest
            // pass redraws the list.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // Must be set before execute: doInBackground and onPostExecute reach all of their state
        // through this field.
        cacheSyncTask.radio = this;
        cacheSyncTask.execute();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the menu's refresh item only when needRefreshAction kept it in the menu; while null,
     * updateRefreshAction defers the progress display by setting startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * True for expandable playlists. It decides whether onCreateOptionsMenu keeps the refresh
     * item, and it survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Request code and track index carried across the storage permission prompt and the
     * write-settings screen; -1 in both means nothing is pending. Every path that ends a request
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation as reported by the default display in onCreate; -1 when no display was
     * returned.
     */
    private int displayRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio178042_activity_title);
        // The controls stub is swapped for radio_controls. With NO_ID the inflated root keeps
        // whatever id that layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if no reference is held yet. All three use this activity
        // as listener, and onClick tells them apart by view id.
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
        // Fixed size lets RecyclerView skip relayout of the list itself when adapter contents
        // change; rows are laid out by a vertical LinearLayoutManager.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultIndex(this);
        }

        // These two flags record whether the recreated activity had the info dialog open or a
        // lookup pending; they pick the maximum load age further down.
        boolean alreadyShowingTrackInfo = false;
        boolean gettingTrackInfo = false;

        // Restores the values written by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            alreadyShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = alreadyShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back into the controls at once, before the service connects and
            // reports its own text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();

        // The launch intent is only read on a fresh start, so a recreation after rotation does not
        // auto-play the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is sent; its result
        // arrives later through PlaylistManagerReceiver, registered in onStart.
        if (Radio178042_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Chained assignment: both flags get the same result of Playlist.isExpandable.
                // This runs only on a fresh start, since on recreation both values come from the
                // bundle.
                this.playlistExpandable = this.needRefreshAction = Playlist.isExpandable(this, R.array.Radio178042_track_types, R.array.Radio178042_track_files);
            }
            // A running expansion shows the refresh progress, or defers it until the menu exists.
            if (Radio178042_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio178042_track_types, R.array.Radio178042_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours and is passed as the maximum age of the saved playlist
                // file. When the activity comes back with the info dialog open or a lookup
                // pending, 0 is passed instead. For example, a fresh start with no dialog loads
                // with a 24-hour limit.
                long maxLoadAge = (!alreadyShowingTrackInfo && !gettingTrackInfo)
                        ? 86400000L
                        : 0L;

                this.loadPlaylist(maxLoadAge);
            } else {
                // Static path: the playlist is built directly from the four resource arrays, with
                // the same id string that expandPlaylist uses, and the adapter is bound at once
                // without any round trip through the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Radio178042/radio_playlist_416339_432666_178042";
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this,
                        R.array.Radio178042_track_files,
                        R.array.Radio178042_track_titles,
                        R.array.Radio178042_track_descriptions,
                        R.array.Radio178042_track_types
                );
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // At this point playlist and audioService are both still null, so the mode is
                // either the stored preference or SEQUENTIAL.
                trackExpander.shuffleMode = this.getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = this.getClass().getName();
                this.playlist = trackExpander.build();
                setAdapterFromPlaylist();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Tints the controls from the toolbar theme right away; onToolbarSwatchReady tints them
        // again when palette colours are available.
        tintControls(-1);
    }

    private SharedPreferences getPlaylistPreferences() {
        // Shared by shuffle and repeat modes under "PLAYLIST_MODE" and "REPEAT_MODE". It is a
        // separate file from the getPreferences store that savePlaybackState uses.
        return this.getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored preference first, then the playlist or the service, and falls back to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = this.getPlaylistPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a string that names no constant; the stored
        // values are written from mode.name() in setShuffleMode.
        Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * The stored mode, or OFF when none is stored, so loaded and expanded lists keep the repeat
     * mode the user chose.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String storedMode = this.getPlaylistPreferences().getString("REPEAT_MODE", null);
        return (storedMode != null) ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist (these may be the same
     * object after onServiceConnected), then stores it with a synchronous commit. Only a non-empty
     * message shows a toast, so the options menu, which passes null, changes the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode reaches the service through setRepeatMode rather than by setting a field on the
     * service's playlist, and is stored under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = this.getPlaylistPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through the
     * static setLoadedPlaylist, which must be called before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.seltetra.radios.de.elsalvador.Radio178042.PlaylistManager.action.SAVE",
                null,
                this,
                Radio178042_PlaylistManager.class
        );
        saveIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio178042_playlist.json");
        Radio178042_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long expiresInMilliSecs) {
        Intent loadIntent = new Intent(
                "com.seltetra.radios.de.elsalvador.Radio178042.PlaylistManager.action.LOAD",
                null,
                this,
                Radio178042_PlaylistManager.class
        );
        loadIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio178042_playlist.json");
        loadIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresInMilliSecs);
        startService(loadIntent);
    }

    /**
     * Seeds the manager with a bare playlist that carries only id, source, modes and owner class,
     * then passes the resource array ids for the manager to fill it. With SAVE_AFTER_EXPANDING
     * set, the EXPANDED handler does not save again. Progress shows through updateRefreshAction
     * until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.seltetra.radios.de.elsalvador.Radio178042.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio178042_PlaylistManager.class
        );

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Radio178042/radio_playlist_416339_432666_178042";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        // Repeat is OFF here; the EXPANDED handler overwrites it with getRepeatMode once the list
        // comes back.
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();

        Radio178042_PlaylistManager.setLoadedPlaylist(
                playlistExpander.build()
        );

        expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio178042_track_files);
        expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio178042_track_titles);
        expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio178042_track_descriptions);
        expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio178042_track_types);
        expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio178042_playlist.json");
        expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        this.updateRefreshAction();
    }

    /**
     * Only expandable playlists are refreshed on restart, driven by the manager's last status:
     * EXPANDED starts a new expansion, SAVED reloads with the 24-hour (86400000 ms) limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Radio178042_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Marks that a configuration change is retaining state; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only when a lookup is pending, so a restore reads null otherwise and treats no
        // lookup as in progress.
        if (this.pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while it is showing; otherwise
        // the last stored value is not written.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Player type is re-read from preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already requested. The START action and player type 3
        // travel in the bind intent; BIND_AUTO_CREATE creates the service if it is not running.
        // audioService stays unset until onServiceConnected.
        if (!serviceBound) {
            if (!this.serviceBindRequested) {
                this.serviceBindRequested = true;
                Intent startIntent = new Intent(
                        "com.seltetra.radios.de.elsalvador.audio.action.START",
                        null,
                        this,
                        AudioService.class
                );
                startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Binds the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists exactly the five actions AudioServiceReceiver handles; the same pattern
        // follows for the ringtone and playlist receivers.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio178042.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio178042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio178042.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio178042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio178042.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Before the service has connected audioService may be null, and then this call changes
        // nothing; onServiceConnected repeats it.
        updatePlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and playback state on every pause so
        // setAdapterFromPlaylist can restore the scroll later.
        this.savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Writes an expandable playlist back to its file on stop, unless the manager is already
        // saving or expanding, so two writes do not overlap.
        if (playlistExpandable) {
            if (!Radio178042_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }
        // Stops the cache pass; its onPostExecute would otherwise touch the adapter of a stopped
        // screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whether or not onServiceConnected has arrived. Both flags are cleared so the next
        // onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // cacheBound is only true when bindService succeeded, so unbindService is not called for a
        // connection that never existed.
        if (cacheBound) {
            unbindService(this.cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached views makes them be looked up again. With trackTitleView null, the
        // next updatePlaybackUi also resets the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the refresh progress; a running expansion will not expand it again after
        // restart unless onCreate or onRestart asks.
        this.hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancels the lookup, stops the blink timer and removes progressUpdater from both views it
        // may have been posted on, so nothing runs against this activity after destruction.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (mSeekbarTimer != null) {
            mSeekbarTimer.stop();
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        // The service reference is dropped without unbinding here; onStop has already unbound.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as denied.
        boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the same mapping
        // startRingtoneAction uses. The pending values are cleared afterwards in every case,
        // including denial and unknown codes.
        switch (requestCode) {
            case 1:
                if (granted) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (granted) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (granted) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Remembers the request first so it survives the prompt. If the storage permission is missing,
     * it either explains via a dialog and then requests with pendingRequestCode, or requests
     * directly; the answer arrives in onRequestPermissionsResult. With the permission already
     * granted, it acts at once and clears the pending values.
     */
    private void startRingtoneAction(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio178042.this, new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode
                );
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order: external storage mounted, playlist present, valid index, item not a live
     * stream, and for type 1 a phone radio. Any failure shows a toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only ringtones (type 1) need telephony; notification and alarm sounds
                        // are set on devices without it.
                        if ((this.hasPhoneService()) || (ringtoneType != 1)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts the three types used here, 1, 2 and 4; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(stringId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. resultCode is not
        // consulted: permission is read back with canWriteSettings, and on success the saved
        // request restarts through startRingtoneAction, which may then ask for storage permission.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    this.startRingtoneAction(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A dark colour other than -1 becomes the controls background. The light colour goes to
     * tintControls, where -1 means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int lightVibrantColor) {
        if (darkVibrantColor != -1) {
            this.toolbarColor = darkVibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        tintControls(lightVibrantColor);
    }

    // -1 falls back to the base colour of the toolbar theme.
    private void tintControls(int swatchRgb) {
        // With -1 the accent colour of the toolbar theme is used, with the previous
        // toolbarColorRes as its default, and the result is kept in toolbarColorRes. If the theme
        // attribute resolves to 0, the previous colour is reapplied as is.
        if (swatchRgb == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchRgb = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.toolbarColorRes);
                this.toolbarColorRes = swatchRgb;
            }
        } else {
            this.toolbarColorRes = swatchRgb;
        }
        this.toolbarTint = this.toolbarColorRes;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.toolbarTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        }
        // The same colour tints the play, pause and stop icons with SRC_IN and colours the title
        // and time texts.
        ImageView view = (ImageView) findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(this.toolbarColorRes, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.toolbarColorRes, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarColorRes);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarColorRes);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(this.toolbarColorRes, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem menuItem;

        // Share is forced onto the toolbar as an icon, or removed entirely when sharing is hidden.
        if (shareMenuVisible) {
            menuItem = menu.findItem(R.id.share);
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
        // The refresh item stays only for expandable playlists. If progress was asked for before
        // the menu existed, startProgressWhenReady makes it expand now.
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the superclass's three-argument variant with the already inflated menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            // Repeat items are only consumed when a playlist exists; otherwise they fall through
            // to super.onOptionsItemSelected.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            // The shuffle cases leave consumed false, so after changing the mode the item also
            // goes to super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // Share text, in order of preference: the service's now-playing text wrapped in
            // listening_to plus the current item's shareable uri after a space; else the
            // playlist's current item through buildListeningText; else listening_to with the
            // station name. For example, title "Song" with a shareable item gives
            // listening_to("Song") followed by a space and the uri.
            case R.id.share: {
                String message = "";
                if ((this.audioService != null) && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The placeholder no_track text is never shared as a title.
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else {
                    if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        message = buildListeningText(currentItem);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                this.startActivity(intent);
                consumed = true;
            }
            break;
            case R.id.refresh:
                // Saves the scroll position and state first, then starts a fresh expansion whose
                // result replaces the list.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(
                            new Intent(
                                    this.audioService.getStopAction(),
                                    null,
                                    this,
                                    this.audioService.getClass()
                            )
                    );
                }
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Play, pause and stop only act once audioService is set; before the connection these
        // clicks do nothing.
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is given this screen's playlist before every play, and starts at
                    // the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    this.startService(
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, it moves to the previous track itself.
                // Otherwise only the local cursor moves and the rows are redrawn, without starting
                // playback; next works the same way.
                if (isPlayingThisPlaylist()) {
                    this.startService(
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    this.startService(
                            new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle decides from getPlaylistMode, which prefers the stored preference
                // over the playlist's own field.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // cycle starts from OFF.
                switch ((this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * These views are looked up lazily by their users and set to null in onStop, so they are found
     * again after restart.
     */
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last title passed to setTrackTitle. It is saved across recreation and compared with no_track
     * by AudioServiceReceiver.
     */
    private String statusText;

    /**
     * Each tick flips the time text between visible and invisible. AudioServiceReceiver starts it
     * on Paused and stops it on the other states, making the text visible again.
     */
    private final BlinkTimer mSeekbarTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                        blinkState = !blinkState;
                    }
                }
            }
    );

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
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
     * OK and Cancel share one click listener and are told apart by which; the cancel listener
     * covers back and outside taps.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setTrackTitle(String title) {
        // statusText is set even when the view is missing, so the title still reaches
        // onSaveInstanceState.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a
        // tablet without a phone radio, returns false.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime write-settings permission, so this returns true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // On OK, the system's manage-write-settings screen opens for this package with request
        // code 50, and onActivityResult resumes the request. Cancel, back or an outside tap clears
        // the pending values.
        this.showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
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
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // One Toast is reused, so a new message replaces the text on screen instead of
                // queueing another toast.
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onItemClick(int positionInList) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (positionInList >= 0) {
            this.playTrack(positionInList);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int menuIndex) {
        // Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and its item id is the track index, which onContextItemSelected reads back. An
        // invalid index adds no entries at all.
        if (playlist != null) {
            if (playlist.isValidIndex(menuIndex)) {
                AudioItem item = playlist.getItem(menuIndex);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, menuIndex, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && this.hasPhoneService()) {
                    menu.add(1, menuIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, menuIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, menuIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareAllowed) {
                    menu.add(4, menuIndex, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The item id carries the track index set by onCreateItemContextMenu; -1 skips all
        // handling.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Dialog 3 shows the progress dialog, and onPrepareDialog then starts
                            // the lookup for this pending item.
                            this.pendingTrackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Groups 1, 2 and 3 first need permission to write system settings and then
                // storage permission, both through the pending request fields.
                case 1:
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.startRingtoneAction(1, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.startRingtoneAction(3, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.startRingtoneAction(2, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String message = buildListeningText(audioItem);
                                // An item that yields no text falls back to the station name, the
                                // same way as the toolbar share.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Cancels a running download of the track's uri, but only through a bound cache
                // service.
                case 13: {
                    if ((this.playlist != null) && (this.audioCacheService != null)) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                // Downloads without playing. A bound cache service is called directly; otherwise a
                // DOWNLOAD intent with AUTOPLAY false starts the service. Live streams and
                // non-downloadable items are skipped.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Download then play. A PLAY intent for this track carries the playlist id, the
                // manager's action prefix, the title and a PendingIntent that reloads the playlist
                // file, and is wrapped in its own PendingIntent. Fresh IdGenerator request codes
                // keep these PendingIntents from matching earlier ones and being reused.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            PendingIntent autoPlayIntent = null;
                            int requestCode = IdGenerator.next();
                            Playlist thisPlaylist = this.playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.seltetra.radios.de.elsalvador.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                            if (thisPlaylist != null) {
                                playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", thisPlaylist.id);
                            }
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio178042_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Radio178042_PlaylistManager.createLoadIntent(
                                    this,
                                    "Radio178042_playlist.json"
                            );
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent
                                            (
                                                    "com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class
                                            );
                                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.delete(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // If the service is on this track of this list, playback stops and the track's
                // cache count is set to 0. For any other track the count is reset only when the
                // cache service is bound. The list is redrawn only when a reset happened.
                case 18:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        Playlist audioServicePlaylist = this.audioService.getPlaylist();
                        boolean thisPlaylist = (this.playlist.isSameAs(audioServicePlaylist)) && (this.playlist.isCurrentIndex(trackIndex));
                        boolean setPinned = false;

                        if (thisPlaylist) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setCount(this.playlist.getUri(trackIndex), 0);
                            }
                            setPinned = true;
                        } else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setCount(this.playlist.getUri(trackIndex), 0);
                                setPinned = true;
                            }
                        }
                        if (setPinned) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track.
                case 14:
                    this.playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, like stop below, only acts when the chosen track is the service's current
                // one in this same list.
                case 16:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        Playlist audioServicePlaylist = this.audioService.getPlaylist();

                        if ((this.playlist.isSameAs(audioServicePlaylist)) && (this.playlist.isCurrentIndex(trackIndex))) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(
                                    this.audioService.getPauseAction(),
                                    null,
                                    this,
                                    this.audioService.getClass()
                            );
                            this.startService(intent);
                        }
                    }
                    break;
                case 17:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        Playlist audioServicePlaylist = this.audioService.getPlaylist();

                        if ((this.playlist.isSameAs(audioServicePlaylist)) && (this.playlist.isCurrentIndex(trackIndex))) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(
                                    this.audioService.getStopAction(),
                                    null,
                                    this,
                                    this.audioService.getClass()
                            );
                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; every handled group returns true even
                    // if its checks stopped it from acting.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            // The cursor moves even when the service is missing, but the item is taken from the
            // adapter, so a null adapter means nothing plays.
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (audioItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
                this.startService(playIntent);
                // Dropping the title view makes updatePlaybackUi take the new now-playing text.
                this.trackTitleView = null;
                // serviceBound is false after onStop or a disconnect while the old service
                // reference remains, so the play intent is also used to bind again; otherwise the
                // controls refresh at once.
                if (!serviceBound) {
                    this.serviceBindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Progress dialog for a lookup. Cancelling it stops the task, clears the pending item
            // and removes the dialog so it is rebuilt next time; it only acts when a task exists.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                return progressDialog;
            }
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows and scroll view. OK or cancel clears
                // showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        );
                return dialogBuilder
                        .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Fills the dialog only while showingTrackInfo is set. Each row's heading, divider
            // line and text are shown or hidden together depending on whether its value is empty.
            if ((showingTrackInfo) && (this.trackInfoView != null)) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (tv != null) {
                    // The title row is never hidden; an empty title shows track_has_no_title
                    // instead.
                    if ((this.trackInfoTitle == null) || (this.trackInfoTitle.length() == 0)) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(this.trackInfoTitle);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // scrolling before layout would not reach the saved offset.
                            sv.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            sv.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (this.pendingTrackInfoItem != null) {
                AudioItem item = this.pendingTrackInfoItem;

                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        StreamInfoTask.AudioLoadListener infoCallback = new Radio178042AudioLoadListener(this, item);
                        StreamInfoTask infoTask = new StreamInfoTask(infoCallback);

                        this.trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoCallback infoCallback = new Radio178042TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(infoCallback);

                        this.trackInfoTask = infoTask;
                        try {
                            String filename = item.uri;
                            String prefix = (this.playlist != null) ? this.playlist.folder : null;

                            // A non-empty folder is prefixed, so folder "audio" and uri "a.mp3"
                            // open "audio/a.mp3".
                            if ((prefix != null) && !"".equals(prefix)) {
                                filename = prefix + "/" + filename;
                            }
                            AssetFileDescriptor descr = this.getAssets().openFd(filename);
                            infoTask.execute(new AssetFileDescriptor[]{descr});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio178042ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask infoTask = new RemoteInfoTask(infoCallback);

                        this.trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item, as after the progress dialog is cancelled, means there is nothing to
                // look up: the progress dialog goes and a toast says so.
                if (this.handler != null) {
                    this.handler.post(new Radio178042ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year) uri" and skips empty parts; for example "Song (Artist,
     * 1999)" followed by the uri. With no title only the uri is used. A non-empty result is wrapped
     * in listening_to; otherwise it is empty.
     */
    private String buildListeningText(AudioItem item) {
        String data = "";
        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                data = title;
                // The uri is appended only when the item reports a shareable one: "Song (Artist)"
                // plus a space and the uri.
                if (item.hasShareableUri()) {
                    if (data.length() > 0) {
                        data += " ";
                    }
                    data += item.uri;
                }
            } else {
                // Without a title, any non-empty uri is used, even when hasShareableUri would be
                // false.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    data = item.uri;
                }
            }
        }
        return (data.length() > 0) ? this.getString(R.string.listening_to, data) : "";
    }

    /**
     * Clears the task state at once. The dialog switch is posted to the handler, which runs it on
     * the main thread even when the caller is a task callback.
     */
    // The track info helpers (Radio178042TrackInfoCallback, Radio178042ShowInfoRunnable) call these while they fill the info dialog's fields
    void resetTrackInfoRequest() {
        trackInfoTask = null;
    }

    /**
     * Only clears pendingTrackInfoItem, which onPrepareDialog(3) and onSaveInstanceState read.
     */
    void updateTrackInfoMenu() {
        pendingTrackInfoItem = null;
    }

    void formatTrackInfo() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    /**
     * Clears the task and pending item on the calling thread. The dialog switch then runs on the
     * main thread: progress dialog 3 is removed, the trackInfo fields are filled and info dialog 2
     * is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            // Null or the shared empty instance means no stream data: only the
                            // item title is shown and the stream block is blank.
                            if ((trackInfo == null) || (trackInfo == TrackInfo2.empty())) {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            } else {
                                String lineSeparator = System.getProperty("line.separator");
                                String nowPlaying = trackInfo.getSongTitle();

                                if (nowPlaying.length() > 0) {
                                    // Item title and song are separated by two line separators, so
                                    // "Radio One" and "Hit" become "Radio One", a blank line, then
                                    // "Hit" on a platform using "\n".
                                    trackInfoTitle = item.title + lineSeparator + lineSeparator + nowPlaying;
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // A status other than 0 reads as online. The block then lists
                                // current and unique listeners, peak, maximum and bitrate, one per
                                // line.
                                trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                        lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                        lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                        lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                            }

                            // Artist, album and year are blanked, so their rows are hidden for
                            // every lookup shown here; the description comes from the playlist
                            // item.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            // Records a live stream whose lookup came back empty, so the next
                            // request for that uri shows empty info without fetching.
                            if (isNewBadHtml(item.uri) && item.type.isLiveStream()
                                    && (trackInfo == null || trackInfo == TrackInfo2.empty())) {
                                lastBadHtml = item.uri;
                            }
                        }
                    }
            );
        }
    }

    private boolean isNewBadHtml(String html) {
        // A null uri never counts as new, so it is neither fetched nor recorded.
        return html != null && !html.equals(lastBadHtml);
    }

    private void updateRefreshAction() {
        if (this.refreshMenuItem != null) {
            // Expanding the refresh item's action view is what shows progress; if the item does
            // not exist yet, the request waits for onCreateOptionsMenu.
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Toggled by the blink runnable on each tick to alternate the time text's visibility.
     */
    private volatile boolean blinkState = false;

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isLoggingEnabled();
                // When the service holds neither the new list itself nor a list isSameAs the new
                // one, it is playing something else and is left alone.
                if (serviceList != newPlaylist) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carries the position over to the new list. The service list's index is kept
                    // when its item equals the service's current item. Otherwise the current item
                    // is looked up in the new list, first as an item and then by uri. For example,
                    // index 4 whose track moved to slot 2 becomes 2. An invalid result leaves the
                    // new list's cursor as it was.
                    int currentIndex = serviceList.getCurrentIndex();
                    if ((currentIndex == -1) || (!AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state before the service switches to
                // it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.seltetra.radios.de.elsalvador.Radio178042.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the old list; a
                // service without any playlist also counts as playing this one.
                boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio178042.this.getPlaylistMode();
                // The loaded list arrives through the manager's static field, not through the
                // intent.
                Playlist currentPlaylist = Radio178042_PlaylistManager.getLoadedPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setAdapterFromPlaylist();
                    // Saves again after applying the stored modes so the file holds them.
                    Radio178042.this.savePlaylist();
                    if (playingThisPlaylist) {
                        Radio178042.this.audioService.setPlaylist(Radio178042.this.playlist);
                        Radio178042.this.audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A service paused on this list makes the time text blink again.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (mSeekbarTimer != null) {
                            mSeekbarTimer.start();
                        }
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio178042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                Radio178042.this.expandPlaylist();
            } else if ("com.seltetra.radios.de.elsalvador.Radio178042.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio178042.this.getPlaylistMode();
                Playlist newPlaylist = Radio178042_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio178042.this.playlist = newPlaylist;
                    Radio178042.this.playlist.repeatMode = repeatMode;
                    Radio178042.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio178042.this.playlist);
                    setAdapterFromPlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(Radio178042.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.seltetra.radios.de.elsalvador.Radio178042.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.seltetra.radios.de.elsalvador.Radio178042.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorCode = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");

                if (errorCode != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    private void updatePlaybackUi() {
        // Only updates when the service plays this list. The title is reset only when no title
        // view is cached yet, which is the case after onStop or playTrack.
        if ((this.audioService != null) && isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int seekPos = this.audioService.getPosition();

                // A position of -1 shows "0:00".
                this.setTimeText((seekPos != -1) ? TimeFormatter.format(seekPos) : "0:00");
                if (this.audioService.isPlaying()) {
                    if (this.timeCurrentView != null) {
                        // Removing before posting keeps a single one-second progress chain
                        // running.
                        this.timeCurrentView.removeCallbacks(this.progressUpdater);
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                    }
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when this list matches the service's; it says nothing about whether audio is
        // actually playing.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible.
            // setAdapterFromPlaylist scrolls back to it.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // playlist.playbackState must be non-null here, since name() is called on
                        // it directly.
                        String stateName = playlist.playbackState.name();

                        editor.putString("playerState", stateName);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setAdapterFromPlaylist() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, so the RecyclerView
        // keeps its scroll state.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio178042
            );
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Each new list gets a fresh cache pass for its tracks.
        updateCacheState();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstVisible = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            // A requested track plays only when the service is stopped, or paused on a different
            // list. Either way the request is consumed, so autoPlayTrack 2 with the service paused
            // on this same list is dropped without playing.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    // Without a pending auto-play nothing more happens, and the flag stays as it
                    // is.
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private class AudioCacheServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // The service instance comes from the binder's reference; cacheBound is set here as
            // well as from bindService's return value.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // mergeFrom with the shared file name runs before setCacheFile with this screen's own
            // file name, and the cache pass then runs against the merged state.
            audioCacheService.mergeFrom("audio_cache.dat");
            audioCacheService.setCacheFile("Radio178042_cache.dat");
            updateCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
            // Only the references are cleared; cacheBound stays true, so onStop still unbinds.
            progressTracker = null;
        }
    }

    private class AudioServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The controls refresh first, and the time text blinks if the service is paused on
            // this list.
            updatePlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (mSeekbarTimer != null) {
                        mSeekbarTimer.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();

                    // A service with no list, or an empty one, takes this screen's list with
                    // auto-play off.
                    if ((serviceList == null) || (serviceList.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSameAs(serviceList)) {
                            // Adopting the service's object means both sides share one playlist,
                            // so cursor and mode changes made here reach the service directly.
                            playlist = serviceList;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }
                    if (autoPlayTrack >= 0) {
                        // Same rule as in setAdapterFromPlaylist: the requested track plays only
                        // if the service is stopped or paused on another list.
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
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
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its old reference, and playTrack uses the
            // cleared flag to bind again.
            serviceBound = false;
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the service is playing and playing this list; every other case
        // shows play.
        boolean thisPlaying = false;
        if (isPlaying) {
            thisPlaying = isPlayingThisPlaylist();
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (thisPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (thisPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String s) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(s);
        }
    }

    /**
     * Runs once a second while the service plays. It reposts on the seek bar when one is known,
     * otherwise on the time view, and stops rescheduling once playback stops. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Radio178042.this.audioService != null) {
                if (seekBar != null) {
                    int pos = Radio178042.this.audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (Radio178042.this.audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = Radio178042.this.audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (Radio178042.this.audioService.isPlaying()) {
                        Radio178042.this.timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is on this screen's list.
            if (Radio178042.this.isPlayingThisPlaylist()) {
                if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");

                    intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                    // The STATE extra is parsed with valueOf, so a missing or unknown name throws.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Stopped resets the bar and time, ends the blinking with the time
                        // visible, and blanks the title unless it already shows no_track.
                        case Stopped:
                            String title;
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (mSeekbarTimer != null && timeCurrentView != null) {
                                mSeekbarTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null) {
                                title = statusText;
                                if (title.equals(getString(R.string.no_track))) {
                                    break;
                                }
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the now-playing text and the pause button and resets the
                        // time.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (mSeekbarTimer != null) {
                                if (timeCurrentView != null) {
                                    mSeekbarTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // Playing refreshes the whole control area, which also starts the progress
                        // chain.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (mSeekbarTimer != null) {
                                if (timeCurrentView != null) {
                                    mSeekbarTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows play and starts the time text blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (mSeekbarTimer != null) {
                                mSeekbarTimer.start();
                            }
                            break;
                    }
                    // Each state change redraws the rows and reruns the cache pass, so row state
                    // indicators follow playback.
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
                        // The position extra defaults to 0 when absent.
                        int seekPos = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        int seekPos = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                    String newTitle = nowPlayingText;

                    // An empty text shows no_track. A new text while stopped blanks the title,
                    // except when the title currently is no_track or unset. For example, stopped
                    // with "Song A" showing and "Song B" arriving gives an empty title.
                    if ((newTitle != null) && (newTitle.length() != 0)) {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null &&
                                        !statusText.equals(getString(R.string.no_track))
                                ) {
                                    newTitle = "";
                                }
                            }
                        }
                    } else {
                        newTitle = Radio178042.this.getString(R.string.no_track);
                    }
                    Radio178042.this.setTrackTitle(newTitle);
                } else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                    String errorCode = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");

                    if (errorCode != null) {
                        // A service error message takes the place of the title.
                        Radio178042.this.setTrackTitle(errorCode);
                    }
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same layout that onCreate used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Brings cache entries back in line with the files on disk and with the service's current
     * track. It reads the playlist once at its start and everything else through radio, so that
     * field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by updateCacheState before execute.
         */
        Radio178042 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // The references are read once at the start; changes made on the main thread later in
            // the pass are not seen.
            Playlist playlist = radio.playlist;
            AudioCacheService cache = radio.audioCacheService;
            AudioService audioService = radio.audioService;

            if ((playlist != null)
                    && (cache != null)
            ) {
                // Wi-Fi state is read once per pass and only gates starting QUEUED downloads.
                boolean isWifi = NetworkState.isWifi();

                if (audioService != null) {
                    boolean playlistMatch =
                            playlist.isSameAs(audioService.getPlaylist());
                    // With a different list in the service, the empty item stands in as the
                    // current item, so no track matches.
                    AudioItem currentItem = playlistMatch
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked per track, so a newer updateCacheState stops
                        // this loop at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean match = item.isSameAs(currentItem);
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.cached) {
                                    String path = cacheItem.fileName;
                                    // exists requires the file to be present on disk, so a pinned
                                    // entry whose file is missing is unpinned by this pass.
                                    boolean exists =
                                            (cache != null)
                                                    && (path != null)
                                                    && (path.length() > 0)
                                                    && (new File(cache.getFilePath(path))
                                                    .exists());
                                    if (!exists) {
                                        cache.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A non-pinned DOWNLOADED entry is marked cached when its file
                                    // exists, or reset to NONE when it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        String path = cacheItem.fileName;
                                        boolean exists =
                                                (cache != null)
                                                        && (path != null)
                                                        && (path.length() > 0)
                                                        && (new File(cache.getFilePath(path))
                                                        .exists());
                                        if (exists) {
                                            cache.setDownloaded(uri, true);
                                        } else {
                                            cache
                                                    .setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // The state comes from the cacheItem fetched at the start of this
                                // track.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading only on Wi-Fi, and only
                                // downloadable non-live items.
                                if ((isWifi) && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A track still marked PLAYING or STREAMING that is not the
                                    // service's current one in this list is marked STOPPED.
                                    if (!playlistMatch || !match) {
                                        cache
                                                .setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs whether or not the cache already knew the uri, so the
                            // current track always gets STREAMING, PLAYING or PAUSED from the
                            // service's state.
                            if (playlistMatch && match) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cache
                                                .setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache
                                                .setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cache.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run; no playback states
                    // change.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.cached) {
                                    String path = cacheItem.fileName;
                                    boolean exists =
                                            (cache != null)
                                                    && (path != null)
                                                    && (path.length() > 0)
                                                    && (new File(cache.getFilePath(path))
                                                    .exists());
                                    if (exists) {
                                    } else {
                                        cache.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        String path = cacheItem.fileName;
                                        boolean exists =
                                                (cache != null)
                                                        && (path != null)
                                                        && (path.length() > 0)
                                                        && (new File(cache.getFilePath(path))
                                                        .exists());
                                        if (exists) {
                                            cache.setDownloaded(uri, true);
                                        } else {
                                            cache
                                                    .setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // The Boolean tells onPostExecute whether the rows need redrawing.
            return (changed) ? true : false;
        }

        @Override
        protected final void onPostExecute(Object object) {
            // Runs on the main thread. A cancelled pass or a pass with no changes leaves the list
            // untouched.
            Boolean changed = (Boolean) object;

            if (!isCancelled()) {
                if (changed) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
