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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for AudioListAdapter. refreshPlaylistAdapter passes it to the adapter's
 * constructor three times, as context, item-click listener and context-menu listener, so the
 * adapter calls back into onItemClick and onCreateItemContextMenu.
 */
public class Radio83031 extends AndromoActivity
    implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    //region Fields
    // dialog identifiers
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * This id and TRACK_INFO_DIALOG above are the managed-dialog ids passed to showDialog and
     * removeDialog. GETTING_TRACK_INFO_DIALOG is the wait dialog whose preparation starts the
     * lookup, and TRACK_INFO_DIALOG shows the result. onCreateDialog builds each one once, and
     * onPrepareDialog refreshes it before every show.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    // result codes
    private static final int WRITE_SETTINGS_RESULT = 50;
    private static boolean defaultsApplied = true;
    /**
     * A single checker shared by every instance of the activity. isParentReachable delegates to it
     * with the "material" key.
     */
    private static AndromoActivity.ActivityChecker compatChecker = new AndromoActivity.ActivityChecker();
    // permissions
    private static final int YOU_MUST_ALLOW_RINGTONE_FILE_CREATION = 1;
    /**
     * These two codes and the ringtone code above serve two purposes. requestRingtoneAndSet maps
     * each one to a RingtoneManager sound type, and each is also the request code given to
     * ActivityCompat.requestPermissions, so onRequestPermissionsResult can turn the answer back
     * into a sound type. A code that equals one the base activity uses would never reach the base
     * activity's default branch.
     */
    private static final int YOU_MUST_ALLOW_NOTIFICATION_SOUND_FILE_CREATION = 2;
    private static final int YOU_MUST_ALLOW_ALARM_SOUND_FILE_CREATION = 3;
    // broadcast fields
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * localBroadcastManager. onStart creates and registers a receiver only when the field is null,
     * and onStop unregisters it and clears the field, so a repeated onStart never registers a
     * receiver twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The last swatch color from onToolbarSwatchReady, applied as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle. It is saved in onSaveInstanceState and reapplied in
     * onCreate. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    // services
    private AudioService audioService;
    /**
     * Set from the binder in cacheConnection and cleared on disconnect or in onStop. Callers test
     * it for null and, where a fallback exists, send an explicit intent to AudioCacheService
     * instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Taken from bindService's return value in onStart, so a failed bind leaves it false and
     * onStop does not try to unbind.
     */
    private boolean cacheBound;
    /**
     * At most one sync task is tracked. updateCacheState cancels the previous task before starting
     * a new one, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    // track info
    View trackInfoView;
    /**
     * The vertical scroll offset of the info dialog's description. It is saved only while the
     * dialog shows, reset to 0 for new info, and applied by a post from onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These text fields feed the info dialog. showTrackInfo fills them, and they round-trip
     * through the instance state bundle so the dialog can be refilled after the activity is
     * recreated. Null or empty values hide their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means a lookup was requested and has not yet
     * ended. It is saved as a Parcelable. When it is restored, onCreate treats the lookup as
     * active and loads the playlist with a 0 age limit instead of the 24-hour limit.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. It is cancelled when the wait dialog is cancelled or the activity
     * is destroyed, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * The uri of the last live stream whose lookup produced no info. showTrackInfo records it and
     * isDifferentFromLastHtml compares against it, so repeating the request for that stream skips
     * the lookup. It is kept in the instance state under its own key.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track type and file arrays need the
     * playlist manager. It then decides whether onStop saves the list and whether onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistAdapter and onServiceConnected start track 0 once both the
     * playlist and the service exist. onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Cleared on every pause and set again by onRetainCustomNonConfigurationInstance, which the
     * platform calls when the activity is recreated for a configuration change.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view shows the progress wheel. It is null before the menu
     * is built or when the menu has no refresh item. In that case showRefreshItem only records
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made while refreshMenuItem was still null. onCreateOptionsMenu
     * replays it once the item exists. It is also kept in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It follows the expandable check
     * in onCreate and is restored from the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo shows the info dialog until OK or cancel. It is saved so
     * a recreated activity keeps the dialog's state, and onPrepareDialog fills nothing while it is
     * false.
     */
    boolean showingTrackInfo;
    // music fields
    private Playlist playlist;
    private CacheSession playlistLoader;
    // UI fields
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The buttons are assigned in onCreate when found. updatePlayPauseButtons retries the lookup
     * while a field is still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unset. onCreate replaces it with StationNames.getDefaultIndex, and both share paths
     * use it for the station-name fallback.
     */
    int stationId = -1;
    // transient state
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    // runtime playstate
    private PlayerType streamType = PlayerType.STREAM;
    // toast - only one Activity-specific
    private Toast toast = null;
    // music control colors
    private int controlTint = 0xdfffffff;
    private int controlTintActive = 0xdfffffff;

    /**
     * serviceStarting is set when a bind is requested and serviceBound when the connection
     * arrives. onStart binds only while both are false. onStop unbinds when either is true and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * These flags decide which sound and share entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again when an entry is chosen. The ringtone entry also
     * needs hasTelephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick, so the time view alternates between visible and invisible while
     * playback is paused.
     */
    private boolean timeBlinkVisible = false;
    // internal
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The track index from the AutoPlayTrack extra on a fresh launch, or -1 for none. It is
     * consumed once by refreshPlaylistAdapter or onServiceConnected, whichever finds both the
     * playlist and the service first, and each resets it to -1.
     */
    private int autoPlayTrack = -1;
    //endregion

    //region Lifecycle
    /** Called when the activity is first created or updated. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // enable toolbar
        setToolbarTitle(R.string.Radio83031_activity_title);

        // get widgets
        ViewStub vs = findViewById(R.id.music_controls);
        // The stub exists only before its first inflation. Once inflated it is replaced by the
        // radio_controls layout, so a second lookup returns null and this block is skipped.
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            // With an inflated id of View.NO_ID, the inflated layout keeps its own root id rather than
            // taking one from the stub.
            vs.setInflatedId(View.NO_ID);
            View foo = vs.inflate();
            if (foo == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // play button
        if (playButton == null && (playButton = findViewById(R.id.play)) == null) {
            // failed
        } else {
            // The assignment inside the condition both fills the field and tests it. Only a button
            // that is found gets this activity as its click listener, and onClick then dispatches
            // on the view id.
            playButton.setOnClickListener(this);
        }

        // pause button
        if (pauseButton == null && (pauseButton = findViewById(R.id.pause)) == null) {
            // failed

        } else {
            pauseButton.setOnClickListener(this);
        }
        // stop button
        if (stopButton == null && (stopButton = findViewById(R.id.stop)) == null) {
            // failed
        } else {
            stopButton.setOnClickListener(this);
        }

        // recyler view
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip measuring itself again when the adapter's contents
        // change. Only the rows are redrawn on notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get theme id
        if (stationId == -1) {
            // Resolved only when no station was set, so an index assigned earlier is kept.
            stationId = StationNames.getDefaultIndex(this);
        }

        // restore saved state
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        // The dialog and refresh state is restored before the playlist decision below. The local
        // showingTrackInfo and gettingTrackInfo flags choose the age limit passed to loadPlaylist.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // This key must match the one written in onSaveInstanceState. Any mismatch silently
            // loses the value.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null parcel means a lookup was still running when the activity was torn down.
            // Only the flag is used here. The platform restores the managed wait dialog, and
            // onPrepareDialog then starts a new lookup for pendingItem.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not showing, because onSaveInstanceState writes
            // the offset only in that case.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved title. setTrackTitle looks up the title view on first use.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        // check for control parameters
        Intent intent = getIntent();
        // Read only on a fresh launch, so recreating the activity after a rotation does not repeat
        // the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // no auto-start
        autoPlayPending = false;

        // check if we need to load the playlist
        if (Radio83031_PlaylistManager.isLoading(this)) {
            // wait for PlaylistManager
            if (savedInstanceState == null) {
                // don't know yet if it's expandable
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio83031_track_types, R.array.Radio83031_track_files);
                boolean expandable = playlistExpandable;
                needRefreshAction = expandable;
            }

            // Shows progress while an expansion runs. The menu does not exist yet, so this only
            // sets startProgressWhenReady, and onCreateOptionsMenu starts the wheel.
            if (Radio83031_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }

        } else {
            // new playlist expander
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio83031_track_types, R.array.Radio83031_track_files);
            boolean expandable = playlistExpandable;
            // The age limit is 24 * 3600000 ms, that is 86,400,000 ms or 24 hours, sent as
            // MAX_AGE_MILLISECS. When the info dialog was open or a lookup was pending at restore
            // time, 0 is sent instead.
            if (expandable) {
                // needs to be expanded (or loaded)
                needRefreshAction = expandable;

                // only limit the playlist age if no track info dialog
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 3600000L : 0L);

            } else {
                // create a new playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A list that is not expandable is built here directly from the four resource
                // arrays, so no manager broadcast is involved and the adapter can be filled at
                // once.
                expander.path = "Radio83031/radio_playlist_416339_432666_83031";
                Playlist.PlaylistExpander filled = expander.fromResources(this,
                    R.array.Radio83031_track_files,
                    R.array.Radio83031_track_titles,
                    R.array.Radio83031_track_descriptions,
                    R.array.Radio83031_track_types
                );
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                // The shuffle mode comes from getShuffleMode, which prefers the stored preference.
                // Repeat always starts OFF here, and ownerClassName records this activity's class.
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                // audioService is normally still null at this point, so refreshPlaylistAdapter
                // only installs the adapter and restores the scroll position. Auto-play waits for
                // onServiceConnected.
                playlist = filled.build();

                // refresh list adapter
                refreshPlaylistAdapter();
            }

        }

        // use music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the content ad
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded once, when the activity is created.
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the tint from the toolbar theme instead of a title bar
        // color. onToolbarSwatchReady later calls it again with the real color.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a player-type preference changed elsewhere takes effect when the
        // user returns.
        streamType = PodcastPreferences.getPlayerType(this);

        // start/bind to audio service
        if (!serviceBound && !serviceStarting) {
            // Set before bindService, so a repeated onStart sees a bind in progress. The flag is
            // cleared only in onStop.
            serviceStarting = true;
            // The START action and the PLAYER_TYPE extra travel with the bind intent.
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent playIntent = new Intent(
                "com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);

        }
        // bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheBound) {
            // The cache service's connection fills audioCacheService and then runs a cache sync.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the audio service receiver
        if (audioServiceReceiver == null) {
            // The filter lists the five actions that AudioServiceReceiver branches on. An action
            // left out here never reaches onReceive.
            IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // register receiver for set ringtone messages
        if (setRingtoneReceiver == null) {
            // Matches the two outcome actions of SetRingtoneService started by setTrackAsSound.
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // register receiver for playlist manager messages
        if (playlistManagerReceiver == null) {
            // These five actions cover the manager's load, expansion, save and error replies. Each
            // has a branch in PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // When audioService is still null, as on a first start, this does nothing.
        // onServiceConnected refreshes the controls once the binding completes.
        updatePlaybackUi();
    }

    /** Resume the activity. */
    @Override
    protected void onResume() {

        super.onResume();
    }

    /** Activity stop - unbind from AudioService. */
    @Override
    protected void onStop() {
        super.onStop();

        // save playlist
        if (playlistExpandable) {
            // No SAVE is sent while the manager reports a save in progress.
            if (!Radio83031_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }

        // cancel cache sync thread if there is one
        if (cacheTask != null) {
            // cancel(true) may interrupt the worker thread, and the loop in doInBackground also
            // stops at the next track once isCancelled is true. onPostExecute of a cancelled task
            // does not run.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbind from the audio service
        if (serviceBound || serviceStarting) {
            // Unbinding is needed even if the connection has not arrived yet, because bindService
            // was already called and the pending binding has to be released.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // unbind from the cache service
        if (cacheBound) {
            // The field is cleared here because unbindService does not call onServiceDisconnected,
            // so the connection would never clear it.
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        // unregister the receiver from the local broadcast manager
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
        // The blinker and the progress ticker stop here; onStart and the service
        // connection start them again.
        if (blinkController != null && currentTimeView != null) {
            // The time view is forced visible so the blinker does not leave it hidden.
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (currentTimeView != null) {
            // progressUpdater reposts itself on whichever of the two views it ran on, so it is
            // removed from both.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropping these references makes setTrackTitle, updatePlaybackUi and the Stopped and
        // position handlers look the views up again after restart.
        trackTitleView = null;
        seekBar = null;

        // hide progress wheel if any
        hideRefreshItem();

    }

    /** Pause the activity. */
    @Override
    protected void onPause() {
        super.onPause();

        // save list state
        saveListState();
        // Cleared on every pause. onRetainCustomNonConfigurationInstance sets it again when the
        // activity is retained across a configuration change.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Save the track info and refresh state. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate, so renaming a key means changing both
        // places.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog shows. Otherwise no
        // TrackInfoScrollY is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            // save scroll position of the track info dialog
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
    protected Dialog onCreateDialog(int dialogId) {
        // The platform calls this once per id on the first showDialog and keeps the dialog until
        // removeDialog. Content that changes between shows belongs in onPrepareDialog.
        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                // The view is inflated without a parent and then placed by the dialog. The
                // reference is kept so that onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so onSaveInstanceState no
                                // longer reports the dialog as showing and onPrepareDialog will
                                // not refill it.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case GETTING_TRACK_INFO_DIALOG: {
                // An indeterminate spinner, because the lookup reports no progress. The dialog
                // stays up until showTrackInfo or the error runnable removes it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling with back abandons the lookup. The task is cancelled and pendingItem
                // is cleared so a recreation does not restart the lookup. removeDialog discards
                // the managed dialog, so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel the pending track info task
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // set up track info dialog
        if (dialogId == TRACK_INFO_DIALOG) {
            // Nothing is filled unless showTrackInfo has set showingTrackInfo and the dialog view
            // exists. Otherwise the previous contents stay as they are.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // dialog title = track title if available
            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // Example: a null or empty title shows the track_has_no_title string instead.
                String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                    trackInfoTitle : getString(R.string.track_has_no_title);
                textView.setText(title);
            }

            // artist
            View subview = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, stream stats and description) shows or
            // hides its heading, divider and text together, so an empty value never leaves a bare
            // heading. showTrackInfo sets artist, album and year to "", so these three sections
            // are hidden after a fresh lookup.
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (subview != null) {
                    subview.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            } else {
                if (subview != null) {
                    subview.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }

            // album
            subview = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            // Same show-or-hide rule as the artist section, applied to the album.
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (subview != null) {
                    subview.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (subview != null) {
                    subview.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }

            // year
            subview = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            // Same show-or-hide rule, applied to the year.
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (subview != null) {
                    subview.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (subview != null) {
                    subview.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }

            // shoutcast info
            subview = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            // The stream stats text built by showTrackInfo. It is empty when the lookup gave no
            // info, and then the section hides.
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (subview != null) {
                    subview.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (subview != null) {
                    subview.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }

            // description
            subview = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            // The condition is the reverse of the sections above. A non-empty description shows
            // and also brings back the saved scroll offset.
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (subview != null) {
                    subview.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // restore scroll position of scrollview
                    ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        // Posted so the scroll runs after the new text has been laid out. A scroll
                        // applied before layout is limited by the old content height.
                        sv.post(new Runnable() {
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }

            } else {
                if (subview != null) {
                    subview.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }


        // set up "Getting track info" dialog
        } else if (dialogId == GETTING_TRACK_INFO_DIALOG) {
            // check if we still need info
            AudioItem item = pendingItem;
            // pendingItem was set by the context menu or restored from the bundle. Which kind of
            // lookup runs depends on the item: live stream, asset or remote file.
            if (item != null) {
                // start async task
                if (item.type.isLiveStream()) {
                    // check if we have been here before
                    String url = item.uri;
                    // A live stream whose uri equals lastBadHtml already returned no info once.
                    // The lookup is skipped and the dialog shows empty info straight away.
                    if (isDifferentFromLastHtml(url)) {
                        pendingItem = item;
                        // pendingTask is stored so that the wait dialog's cancel listener and
                        // onDestroy can cancel the lookup.
                        StreamInfoTask task = new StreamInfoTask(new Radio83031AudioLoadListener(this, item));
                        pendingTask = task;
                        task.execute(url);

                    } else {
                        // showTrackInfo compares its argument with TrackInfo2.empty() by reference
                        // to decide between the stream stats and the plain title.
                        TrackInfo2 emptyInfo = TrackInfo2.empty();
                        showTrackInfo(item, emptyInfo);
                    }

                } else {
                    // set pending item and listener
                    pendingItem = item;

                    // create listener
                    TrackInfoCallback listener = new Radio83031TrackInfoCallback(this, item);

                    // start async task
                    if (item.isAsset()) {
                        // Assets are read through an AssetFileDescriptor opened here on the main
                        // thread. Only the metadata reading runs in the task.
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        String path = item.uri;

                        // get the asset path
                        String assetDir = playlist != null ? playlist.folder : null;
                        String fullPath = assetDir != null && !"".equals(assetDir) ?
                            assetDir + "/" + path : path;

                        // get asset descriptor
                        try {
                            // openFd throws for a missing asset and for one stored compressed, and
                            // both cases go to the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(fullPath);
                            task.execute(afd);

                        } catch (IOException ex) {
                            ex.printStackTrace();

                            // Both fields are cleared first, so neither a cancel nor a state save
                            // treats the failed lookup as still running.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // Posting defers the result until after the current dialog
                                // preparation returns. The dialog then shows what the item
                                // itself tells.
                                handler.post(new Radio83031ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other item is looked up in the background by its uri.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }

            } else {
                // nothing to get, close the wait dialog and say so
                if (handler != null) {
                    handler.post(new Radio83031ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // check if we need to expand the playlist
        if (playlistExpandable) {
            AdManager.reset();

            // check status to determine action
            PlaylistStatus status = Radio83031_PlaylistManager.readStatus(this);
            // Only two statuses cause work. EXPANDED starts another expansion, and SAVED loads the
            // file with the same 86,400,000 ms (24-hour) age limit as onCreate. Any other status
            // leaves the current list alone.
            if (status == PlaylistStatus.EXPANDED) {
                // load playlist
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // cancel pending track info task if any
        if (pendingTask != null) {
            // The lookup listeners are built with this activity (see onPrepareDialog), so the task
            // is cancelled and dropped together with the activity.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the same layout as onCreate once the base activity signals a
        // delayed ad load.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    //endregion

    //region Options menu

    /** Specify the contents of the activity options menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With showShareAction set, the share item is pinned to the toolbar with the share icon.
        // Otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when a refresh action is needed. Its reference lets
        // showRefreshItem and hideRefreshItem expand and collapse its action view. A progress
        // request made before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // add items for superclasses
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /** Handle a selection made from the activity options menu. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts as true. Cases that leave work to the base activity set it to false, and
        // the base activity's answer then decides the return value.
        boolean handled = true;

        // handle item selection
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                // This activity does not scroll to a current track. The item only shows the
                // no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistAdapter can restore it
                // from listIndex when the expanded list arrives.
                saveListState();
                expandPlaylist();

                // analytics event
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                // The shuffle items change the mode silently (null toast) and are also passed to
                // the base activity.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // left for the superclass as well
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // left for the superclass as well
                handled = false;
                break;

            case R.id.repeat_mode_all:
                // Each repeat item needs a playlist. Without one it falls through to the base
                // activity.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                // Sources are tried in order: the service's now-playing text plus a shareable uri
                // when the service has a track, then the playlist's current item through
                // buildNowPlayingText, then the station name. Example: now playing "Song A" with a
                // shareable uri u gives listening_to("Song A") + " " + u.
                String share = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is treated as having no title, so it is never
                    // shared.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        // buildNowPlayingText already wraps its result in listening_to, so it is
                        // not wrapped again here.
                        share = buildNowPlayingText(currentItem);
                    }
                }

                // Falls back to the station name when every earlier source gave empty text.
                if (share.length() == 0) {
                    String station = StationNames.getName(this, stationId);
                    share = getString(R.string.listening_to, station);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                // The stop request uses the service's own stop action and class, so it reaches the
                // running instance through onStartCommand.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            // Activity will handle common menu items
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /** Handle the result from an activity called for result. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // WRITE_SETTINGS_RESULT returns from the system write-settings screen opened by
        // requestWriteSettingsPermission. resultCode is not consulted, and canWriteSettings checks
        // the permission again instead.
        switch (requestCode) {
            case WRITE_SETTINGS_RESULT:
                if (canWriteSettings()) {
                    // Both pending values must still be set. They continue the same sound request
                    // into the storage-permission step.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestRingtoneAndSet(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    // Without the permission, the pending request is dropped.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        // call the inherited function
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    //endregion

    //region Storage/permissions
    /** Request storage permission if needed, then set the track as a sound. */
    private void requestRingtoneAndSet(int type, int trackIndex) {
        // save parameters
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        // get permission if needed
        int permissionResponse = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage permission comes second. By this point canWriteSettings has passed, either
        // directly or through onActivityResult.
        if (permissionResponse != PackageManager.PERMISSION_GRANTED) {

            // no permission yet - should we tell the user why we need it?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // get message
                int message = R.string.file_save_permission_request;

                // Both buttons share this listener and branch on which. Any answer other than OK
                // drops the request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request permission

                                ActivityCompat.requestPermissions(Radio83031.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // reset parameters
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                // reset parameters
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or by touching outside also drops the request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(message), listener, cancelListener);

            } else {
                // request permission without explanation
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }

        } else {
            // we have the permission
            int soundType = -1;
            // With storage permission granted, the type code maps to a RingtoneManager type. An
            // unknown code sets nothing but still clears the pending request.
            switch (type) {
                case YOU_MUST_ALLOW_RINGTONE_FILE_CREATION:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setTrackAsSound(trackIndex, soundType);
                    break;
                case YOU_MUST_ALLOW_NOTIFICATION_SOUND_FILE_CREATION:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAsSound(trackIndex, soundType);
                    break;
                case YOU_MUST_ALLOW_ALARM_SOUND_FILE_CREATION:
                    soundType = RingtoneManager.TYPE_ALARM;
                    setTrackAsSound(trackIndex, soundType);
                    break;
                default:
                    break;
            }

            // reset parameters
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /** Show a permission request dialog with the same listener on both buttons. */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Created and shown directly rather than through showDialog, so the platform does not
        // manage or restore it.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /** See if we can get the WRITE_SETTINGS permission. */
    private boolean canWriteSettings() {
        // Before API 23, WRITE_SETTINGS is granted at install time, so true is assumed. From API
        // 23 on, Settings.System.canWrite gives the runtime answer.
        boolean canWrite = true;

        // if API >= 23, do it the new way
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /** Query if the device has telephony. */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE,
        // such as on a device without a phone radio, returns false, which hides the ringtone entry
        // and blocks setting a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Request WRITE_SETTINGS permission. */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // save parameters
        pendingPermissionType = type;
        // Stored before the dialog so that onActivityResult can resume the same request after the
        // system screen returns.
        pendingTrackIndex = trackIndex;

        // ask if we should request the system setttings permission
        int message = R.string.write_settings_permission_request;

        // OK opens the system write-settings screen for this app's package. The answer arrives in
        // onActivityResult under WRITE_SETTINGS_RESULT, and any other answer clears the request.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // request permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                        startActivityForResult(intent, WRITE_SETTINGS_RESULT);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // reset parameters
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        // reset parameters
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(message), listener, cancelListener);
    }

    /** Handle permissions results. */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // requestCode is the pending sound type that was passed to requestPermissions. Only the
        // first result is checked because a single permission was requested. The track comes from
        // pendingTrackIndex, which is why both fields are reset only after the switch.
        switch (requestCode) {
            case YOU_MUST_ALLOW_RINGTONE_FILE_CREATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // set the current or selected track as ringtone
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case YOU_MUST_ALLOW_NOTIFICATION_SOUND_FILE_CREATION:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // set the current or selected track as the notification sound
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case YOU_MUST_ALLOW_ALARM_SOUND_FILE_CREATION:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // set the current or selected track as the alarm sound
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // The reset below also runs for codes that the base activity handles, clearing any
            // pending sound request at that point.
            default:
            {
                // pass on to BaseActivity to handle
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // reset parameters
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /** Start the service that sets the given track as ringtone, notification or alarm sound. */
    private void setTrackAsSound(int trackIndex, int soundType) {
        // Checks run in this order: mounted storage, a playlist, a valid index with an item, not a
        // live stream, and telephony for ringtones. Each failure shows its own toast and returns.
        // Example: TYPE_ALARM on a live stream shows unable_to_set_live_stream with the
        // alarm_sound name.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // live streams can't be saved
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist folder and the sound type. Its
                    // outcome comes back as a RINGTONE_SET or ERROR broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }
    //endregion

    //region Preferences
    /** Get the shared audio preferences. */
    private SharedPreferences getAudioPreferences() {
        // One private preferences file holds PLAYLIST_MODE and REPEAT_MODE as enum constant names.
        // The list scroll state goes to the activity's own getPreferences file instead.
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    /** Get shuffle mode. */
    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins, then the activity's playlist, then the service, then
        // SEQUENTIAL. valueOf throws IllegalArgumentException when the stored name is not a
        // ShuffleMode constant.
        String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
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

    /** Set repeat mode. Sent to running service, current playlist, and shared preferences. */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        // save repeat mode in AudioService and tell it
        if (audioService != null) {
            // The mode is written to the service, the activity's playlist and the preferences.
            // PlaylistManagerReceiver reads REPEAT_MODE back whenever it installs a managed list.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // save repeat mode in shared preferences
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously before returning, so a list loaded right after sees
                // the new value.
                editor.commit();
            }
        }

        // Only onClick passes a message. The options-menu path passes null and shows no toast.
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /** Set shuffle mode. Sent to current playlist, service playlist, and shared preferences. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        // set shuffle mode in the playlists
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // The service's playlist can be a different instance from the activity's, so both are
        // updated.
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
        }

        // save shuffle mode in shared preferences
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }
    //endregion

    //region Playlist
    /** Expand the playlist using the playlist manager service. */
    private void expandPlaylist() {
        // The application context is used for the explicit intent to the manager service.
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83031_PlaylistManager.class);

        // The template list is handed to the manager through the static setCurrentPlaylist before
        // the service starts. It carries the path, modes and owner, while the resource array ids,
        // output file name and SAVE_AFTER_EXPANDING flag go as extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83031/radio_playlist_416339_432666_83031";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio83031_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83031_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83031_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83031_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83031_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83031_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // show the refresh action item
        showRefreshItem();
    }

    /** Check if the current playlist is the same as the selected or playing playlist. */
    private boolean isPlaylistPlaying() {
        // "Playing" here only means the service holds a list that matches this one, not that audio
        // is sounding. This test gates the receiver, updatePlaybackUi and the prev and next
        // buttons.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /** This does the real work of updating the playlist adapter. */
    private void refreshPlaylistAdapter() {
        // recyclerView is null only before onCreate finds it.
        if (recyclerView == null) {
            return;
        }

        // create new or update existing adapter
        if (recyclerView.getAdapter() == null) {
            int rowResId = R.layout.audio_list_row_radio83031;
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, rowResId));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Every adapter change starts a new cache sync, so the cache states are checked again for
        // the list now shown.
        updateCacheState();

        // restore scroll position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is written by saveListState, and 0 is used when nothing was saved yet.
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // auto-play if requested
        if (playlist != null && audioService != null) {

            // special case for auto play
            if (autoPlayTrack >= 0) {
                // Auto-play interrupts nothing. The requested track starts only when the service
                // is stopped, or paused on a different list, and autoPlayTrack is consumed either
                // way.
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlaylistPlaying) {
                    // start requested track

                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlaylistPlaying) {
                    // start first track

                    playTrackAt(0);
                }
            } else {
                // Without an auto-play request, the method returns here and leaves autoPlayPending
                // unchanged.
                return;
            }

            autoPlayPending = false;
        }
    }

    /** Merge a newly loaded playlist with the service's playlist and hand it to the service. */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Only a service list that matches the new one is merged. An incompatible list
                // returns early, and the service keeps its own list.
                Playlist.isLoggingEnabled();
                // In both callers newPlaylist is the playlist field itself, so the service's list is
                // compared with the list being installed. The current-track carry-over below runs
                // only when the service holds another instance.
                if (serviceList != newPlaylist) {
                    // only merge compatible playlists
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }

                    // try to position playlist on service's current track
                    int mergeTrackIndex = serviceList.getCurrentIndex();
                    // The service's own index is used only if the item at that index is the item
                    // the service reports as current. Otherwise the current item is searched in
                    // the new list, first by item and then by uri. Example: index 5 holds X while
                    // Y is current, so Y is searched; if it is not found, the result is -1 and the
                    // new list keeps its own index.
                    if (mergeTrackIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(mergeTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // try item first
                            mergeTrackIndex = newPlaylist.indexOf(currentItem);
                            if (mergeTrackIndex == -1) {
                                // try url next
                                mergeTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            mergeTrackIndex = -1;
                        }
                    }

                    // save in new playlist
                    if (newPlaylist.isValidIndex(mergeTrackIndex)) {
                        newPlaylist.setCurrentIndex(mergeTrackIndex);
                    }
                }

                // copy state
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached both when the service had no list and after a successful merge. The service
            // is then given newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /** Called when the user selects an item from the list. */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        // analytics event
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /** Called to create a context menu for a track in the list. */
    @Override
    public final void onCreateItemContextMenu(android.view.ContextMenu menu, int position) {

        // Each entry's item id is the row position and its group id the action (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share). onContextItemSelected reads both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // track info
                menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                // When the row has no item, a generic header is shown and the info entry is left
                // out.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /** Handle context menu selection. */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

        // The item id holds the row position set in onCreateItemContextMenu. An item with id -1
        // goes to the base activity.
        int index = item.getItemId();
        if (index != -1) {
            int menuGroupId = item.getGroupId();
            switch (menuGroupId) {
                // track info
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingItem has to be set before showDialog, because onPrepareDialog
                            // reads it to start the lookup.
                            pendingItem = audioItem;

                            // show wait dialog
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                // ringtone
                case 1:
                    // Each sound entry checks WRITE_SETTINGS first. Without it, the user is sent
                    // to the system screen, and onActivityResult resumes into
                    // requestRingtoneAndSet, which then handles storage permission.
                    if (ringtoneAllowed) {
                        // check for WRITE_SETTING permission
                        if (canWriteSettings()) {
                            requestRingtoneAndSet(YOU_MUST_ALLOW_RINGTONE_FILE_CREATION, index);
                        } else {
                            requestWriteSettingsPermission(YOU_MUST_ALLOW_RINGTONE_FILE_CREATION, index);
                        }
                    }
                    break;

                // notification sound
                case 2:
                    if (notificationAllowed) {
                        // check for WRITE_SETTINGS permission
                        if (canWriteSettings()) {
                            requestRingtoneAndSet(YOU_MUST_ALLOW_NOTIFICATION_SOUND_FILE_CREATION, index);
                        } else {
                            requestWriteSettingsPermission(YOU_MUST_ALLOW_NOTIFICATION_SOUND_FILE_CREATION, index);
                        }
                    }
                    break;

                // alarm sound
                case 3:
                    if (alarmAllowed) {
                        // check for WRITE_SETTING permission
                        if (canWriteSettings()) {
                            requestRingtoneAndSet(YOU_MUST_ALLOW_ALARM_SOUND_FILE_CREATION, index);
                        } else {
                            requestWriteSettingsPermission(YOU_MUST_ALLOW_ALARM_SOUND_FILE_CREATION, index);
                        }
                    }
                    break;

                // share
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String share = buildNowPlayingText(selectedItem);

                                // buildNowPlayingText returns empty only for an item with neither
                                // a title nor a uri. The station name is shared in that case.
                                if (share.length() == 0) {
                                    String station = StationNames.getName(this, stationId);
                                    share = getString(R.string.listening_to, station);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, share);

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

                // download and play
                case 11:
                    // Download and play: only downloadable items that are not live streams
                    // qualify. The PLAY intent with TRACK_INDEX, player type, playlist id and
                    // manager prefix is wrapped in a PendingIntent and handed to the cache service
                    // as its autoplay step.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {

                            // create a unique request ID
                            int requestId = IdGenerator.next();

                            Playlist list = playlist;
                            String title = audioItem.title;

                            // create the play intent
                            Intent playIntent = new Intent(
                                    "com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);

                            // set extras for use locally and when returning from remote
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
                            // IdGenerator supplies distinct request codes, so the two
                            // PendingIntents do not replace each other or earlier ones with equal
                            // intents.
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                            if (list != null) {
                                playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", list.id);
                            }
                            String prefix = Radio83031_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                            // set download information
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                            }
                            // create the playlist reload intent
                            Intent playlistIntent = Radio83031_PlaylistManager.newLoadIntent(this, "Radio83031_playlist.json");

                            // The reload intent points the playback side at
                            // Radio83031_playlist.json, so the list can be reloaded from the file
                            // when the autoplay step runs.
                            PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

                            // create the autoplay intent
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                            if (playPendingIntent != null) {
                                // When the cache service is bound, it is called directly.
                                // Otherwise an explicit DOWNLOAD intent starts it with the same
                                // autoplay data as extras.
                                if (audioCacheService != null) {
                                    // queue it for download with autoplay
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);

                                } else {
                                    // create explicit intent
                                    Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);

                                    // use PendingIntent to return autoplay command
                                    cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", playPendingIntent);

                                    // start it
                                    startService(cacheIntent);
                                }

                                // analytics event
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                    break;

                // download to cache
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Same eligibility as download and play, but the download is queued
                        // without autoplay.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // queue it for download
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // redownload
                case 13:
                    // Redownload works only while the cache service is bound. It has no intent
                    // fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // queue it for download
                            audioCacheService.download(audioItem.uri, true, false, null);
                        }
                    }
                    break;

                // play track
                case 14:
                // Both play entries behave the same: select the row and play it.
                case 15:
                    playTrackAt(index);

                    // analytics event
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // pause the selected track if it is playing
                case 16:
                    // Pause acts only when the row is the service's current track in a matching
                    // list. Otherwise choosing it does nothing.
                    if (audioService != null && playlist != null) {
                        boolean isSelectedPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                        boolean isTrackPlaying = isSelectedPlaylistPlaying && playlist.isCurrentIndex(index);
                        if (isTrackPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                // stop the selected track if it is playing
                case 17:
                    // Stop uses the same current-track test as pause.
                    if (audioService != null && playlist != null) {
                        boolean isSelectedPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                        boolean isTrackPlaying = isSelectedPlaylistPlaying && playlist.isCurrentIndex(index);
                        if (isTrackPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // reset the cache entry, releasing the player first if it is the current track
                case 18:
                    // The cache count for the row's uri is set to 0. For the current track,
                    // playback is stopped first. Either change redraws every row.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setCount(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setCount(playlist.getUri(index), 0);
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

                // delete from cache
                case 19:
                    // Deletion uses the bound cache service when there is one, and otherwise sends
                    // an explicit DELETE intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Groups not listed here go to the base activity, which may have added them.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /** Save the list state in preferences. */
    private void saveListState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 (NO_POSITION) when no row is fully
            // visible or the list is empty, and 0 is stored instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        // playerState and currentTrack are saved along with the scroll index. Of
                        // these, this class reads back only listIndex.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Build a nice "Now playing" string with album, artist, and/or year info if any. */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Examples: title "T", album "A" and year "1999" give "T (A, 1999)". A title alone gives
        // "T". With a shareable uri u the result is "T (A, 1999) u". With no title and uri u the
        // result is "u". A non-empty result is then wrapped in listening_to.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {

                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                // The album comes first when present, then the artist, then the year, joined by ",
                // ". With no album the artist leads, and with neither the year stands alone.
                if (hasAlbum || hasArtist || hasYear) {
                    text = title;
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }

                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // Without a title, only the raw uri is used, and it is not checked for being
                // shareable.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }

        }

        // A non-empty result passes through the listening_to format string; an empty text is
        // returned as it is.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }
    //endregion

    //region Playback
    /** Play specified track when service is bound. */
    private void playTrackAt(int position) {
        // select it in playlist
        if (playlist != null) {
            // The selection is set on the playlist before the adapter lookup, which reads from the
            // same list. The position is also sent as TRACK_INDEX.
            playlist.setCurrentIndex(position); // select track
        }

        // get the selected audio item
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // A null adapter or a null item means nothing is played.
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null) {
            if (audioService != null) {
                // load selected track into player
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // The activity's list is installed and autoplay is turned off. Then an explicit
                // PLAY intent with TRACK_INDEX asks the service to start that track.
                audioService.setAutoPlay(false);

                // tell it to play selected track
                Intent playTrackIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playTrackIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
                startService(playTrackIntent);
                // Clearing the reference makes updatePlaybackUi set the title from the service's
                // now-playing text again.
                trackTitleView = null;

                // With no binding yet, binding with the same intent leads to onServiceConnected,
                // which refreshes the controls. Otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playTrackIntent, audioConnection, Context.BIND_AUTO_CREATE);

                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /** Audio service connection. */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            //get service
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();

            // Only serviceBound is set here. serviceStarting stays true until onStop clears both.
            serviceBound = true;

            updatePlaybackUi();

            // A list that is already paused starts the time blink at once, because no Paused
            // broadcast arrives for a state that already holds.
            boolean isPlaylistPlaying = isPlaylistPlaying();
            if (audioService != null && isPlaylistPlaying) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Playlist hand-off: an empty or missing service list receives the activity's list. A
            // matching one replaces the activity's list, so both refer to one instance and the
            // adapter shows the service's index.
            if (playlist != null && audioService != null) {
                // get the playlist from the service
                Playlist servicePlaylist = audioService.getPlaylist();

                // if the service playlist is empty, send the activity playlist
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else {
                    // check if the contents of the service playlist are compatible with the activity playlist
                    if (playlist.matches(servicePlaylist)) {
                        // replace the activity playlist
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // update the adapter
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // if specified play track
                boolean started = false;
                // A pending AutoPlayTrack is honoured only when the service is stopped, or paused
                // on a different list. It is cleared either way, and it also stops the start-at-0
                // request below.
                if (audioService != null && autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    started = true;
                }

                // if specified start first track
                if (audioService != null && autoPlayPending && !started) {
                    playTrackAt(0);
                    autoPlayPending = false;
                    started = true;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /** Audio cache service connection. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // get the cached content database from the service
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            // Setting cacheBound here also covers a connection that arrives after a bind attempt
            // reported failure.
            cacheBound = true;

            // set the cache files
            audioCacheService.mergeFrom("audio_cache.dat");
            audioCacheService.setCacheFile("Radio83031_cache.dat");
            updateCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // playlistLoader is cleared together with the cache service.
            audioCacheService = null;
            playlistLoader = null;
        }
    };

    @Override
    public void onClick(View v) {
        if (v != null) {
            // play
            if (v.getId() == R.id.play) {
                // Play sends the playlist's current index, or 0 without a playlist, together with
                // the player type in the intent.
                if (audioService != null) {
                    // load first or selected track into player
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // tell it to play
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    // analytics event
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (v.getId() == R.id.pause) {
                if (audioService != null) {
                    // tell it to pause
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    // tell it to stop
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (v.getId() == R.id.prev) {
                // Prev and next reach the service only when it holds this list. Otherwise they
                // just move the playlist's selection and redraw the rows without playing.
                if (isPlaylistPlaying()) {
                    // tell it to previous
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);

                } else {
                    // tell playlist to select previous
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (v.getId() == R.id.next) {
                if (isPlaylistPlaying()) {
                    // tell it to next
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);

                } else {
                    // tell playlist to select next
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (v.getId() == R.id.indicator_shuffle) {
                // Only SEQUENTIAL turns shuffle on. Any other mode turns it back to SEQUENTIAL,
                // and each change shows a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (v.getId() == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. The current
                // mode is read from the playlist, or taken as OFF without one.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }
    //endregion

    //region Broadcast receivers
    /** Receiver for messages returned from the SetRingtoneService. */
    public class SetRingtoneReceiver  extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // no action is taken on either message
            if (!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Broadcast receiver for cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // nothing to do
        }
    }

    /** Receiver for messages sent by service. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ignore message if playlist is empty or not playing
            String action = intent.getAction();
            // Broadcasts are dropped unless the service holds a list that matches this one.
            boolean playlistPlaying = isPlaylistPlaying();
            if (!playlistPlaying) {
                return;
            }
            // get message data
            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name. valueOf throws for a null or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the now-playing title, resets the time and seek bar to 0:00,
                    // and already shows the pause button.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlaybackUi also restarts the one-second progress ticker.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the time. Playing,
                        // Preparing and Stopped stop the blink again.
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    case Stopped:
                        // make sure current position is cleared
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // clear track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The title is cleared only when a status is shown that is not the
                            // no_track text.
                            setTrackTitle("");
                        }
                        break;
                }

                // update list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Every state change redraws the rows and runs the cache sync again, because the
                // current track's cache state follows the player state in CacheSyncTask.
                updateCacheState();

            // update track position
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates from the service drive the seek bar and time text directly.
                // Without a seek bar, only the text changes.
                if (seekBar == null) {
                    seekBar = findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            // update "Now playing" text
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, non-empty text is
                // blanked unless the shown status is null or already no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

                // track changed
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {

                // error occurred
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (message != null) {
                    // A null message leaves the title unchanged.
                    setTrackTitle(message);
                }
            }
        }
    }

    /** Broadcast receiver for playlist reloads. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // handle playlist loaded message
            if ("com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // check if the service is playing the old playlist
                boolean servicePlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // servicePlaying above is computed against the old list before the list is
                // replaced. It is true when the service has no list or one matching the old list.
                // REPEAT_MODE is the value setRepeatMode stored.
                String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Radio83031_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    // The loaded list gets the stored repeat mode (OFF when none is stored) and
                    // the shuffle mode from getShuffleMode. Any modes stored in the file are
                    // overwritten here.
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // merge with the service playlist
                    mergeServicePlaylist(playlist);

                    // refresh the adapter from the new playlist
                    refreshPlaylistAdapter();

                    // Saving hands the merged list to the manager through setCurrentPlaylist, so
                    // the file is written from the list just installed.
                    savePlaylistToFile();

                    // if service was playing old list switch to new list
                    if (servicePlaying) {
                        // Makes sure a service that was on the old list, or on no list, now holds
                        // the new one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // update UI
                    updatePlaybackUi();

                    // Starts the blink when the newly installed list is paused in the service, as
                    // onServiceConnected does.
                    boolean isPlaylistPlaying = isPlaylistPlaying();

                    if (audioService != null && isPlaylistPlaying) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }

            // handle error-not-loaded message (load it by expanding for now)
            } else if ("com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // do initial load
                expandPlaylist();

            // handle expanded message
            } else if ("com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // check if the service is playing the old playlist
                boolean servicePlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The same install steps as PLAYLIST_LOADED, without a save here, because the
                // expand request already asked the manager to save after expanding. The progress
                // wheel is hidden afterwards.
                String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Radio83031_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // merge with the service playlist
                    mergeServicePlaylist(playlist);

                    // refresh the adapter from the new playlist
                    refreshPlaylistAdapter();

                    // if service was playing old list switch to new list
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // hide progress wheel if any
                hideRefreshItem();

            // handle playlist-saved message
            } else if ("com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do

            // handle error message
            } else if ("com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must be a PlaylistStatus name. Only ERROR_EXPANDING changes the UI, by
                // stopping the progress wheel.
                String statusString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // hide progress wheel if any
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /** Reload the audio content. */
    private void loadPlaylist(long maxAgeMillis) {

        // The manager loads Radio83031_playlist.json with the given age limit. The answer arrives
        // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.action.LOAD", null,
                this, Radio83031_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83031_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Save the playlist to internal storage. */
    private void savePlaylistToFile() {
        // The list reaches the manager through its static current playlist, not the intent, so
        // setCurrentPlaylist must run before startService.
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83031.PlaylistManager.action.SAVE", null,
            this, Radio83031_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83031_playlist.json");
        Radio83031_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    //endregion

    //region Track Info

    /** Show track info. */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Called by the lookup listeners and by the fallback paths in onPrepareDialog. Clearing
        // the task and item first means a later cancel or state save no longer sees a running
        // lookup.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // All dialog and field work is posted to the handler, so it runs on the handler's
            // thread whichever thread calls this method.
            handler.post(new Runnable() {
                public void run() {
                    // remove wait dialog if any
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // format Shoutcast info if any
                    String shoutcastInfo = "";
                    // With real info, the current song follows the item title after a blank line.
                    // Example: item "Radio X" and song "Tune" give "Radio X", an empty line, then
                    // "Tune". An empty song title keeps the item title alone.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The listener counts, peak, maximum
                        // and bitrate follow, one per line, with no line break after the bitrate.
                        shoutcastInfo = getString(trackInfo.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newline;

                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + newline;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners)) + newline;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners)) + newline;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate));
                    } else {
                        // use item's title with empty HTML info
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are always emptied here, so those sections stay
                    // hidden. The description comes from the item itself.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // show track info dialog
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // A live stream that gave no info is remembered in lastBadHtml, so the next
                    // request for it skips the lookup.
                    if (isDifferentFromLastHtml(item.uri) && item.type.isLiveStream()
                            && (trackInfo == null || trackInfo == TrackInfo2.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // A new task is created each time because an AsyncTask instance can execute only once.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    // The track info helpers call these while they fill the info dialog's fields
    void clearTrackInfo() {
        // Forget the info task
        pendingTask = null;
    }

    void refreshTrackInfoDialog() {
        // No lookup is pending any more
        pendingItem = null;
    }

    void updateTrackInfoViews() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    /** Query if the given HTML is different from the last one processed. I.e. has not been seen before. */
    private boolean isDifferentFromLastHtml(String html) {
        // Example: with lastBadHtml null, any non-null uri counts as different. A null uri never
        // does.
        return html != null && !html.equals(lastBadHtml);
    }

    /** Query if the cached file for the given path exists. */
    private boolean isCachedFilePresent(String path) {
        // Copied to a local because this also runs on CacheSyncTask's worker thread while the main
        // thread may clear the field. A null or empty path counts as not present.
        final AudioCacheService cache = audioCacheService;
        return cache != null && path != null && path.length() > 0 &&
                new File(cache.getFilePath(path)).exists();
    }
    //endregion

    //region Methods
    @Override
    protected boolean isParentReachable() {
        return compatChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handle = false;
        return handle;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83031_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /** Get analytics event name. */
    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /** Get the name of the specified sound type. */
    private String getSoundTypeName(int soundType) {
        // Unknown types throw IllegalArgumentException. setTrackAsSound, the only caller, passes
        // only the three RingtoneManager types.
        int id = 0;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Query if this activity is a detail activity. */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    //endregion

    //region Status
    private void showRefreshItem() {
        // Once the menu is built, the refresh item's action view is expanded to show progress.
        // Before that, startProgressWhenReady records the request for onCreateOptionsMenu.
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    private void hideRefreshItem() {
        // Collapsing also clears the replay flag, so a menu built later does not restart the
        // wheel.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleBarColor) {
        // -1 means no swatch color, and the controls keep their background.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleBarColor);
    }

    private void applyToolbarColors(int titleBarColor) {
        // -1 takes the tint from the text color of the toolbar theme, when that attribute
        // resolves. Any other value is the tint itself. The active tint then uses the theme's
        // accent, with the normal tint as fallback.
        if (titleBarColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                controlTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            controlTint = titleBarColor;
        }

        // tint for active buttons
        controlTintActive = controlTint;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            controlTintActive = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), controlTint);
        }

        // play/pause buttons
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }

        // title and time
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(controlTint);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(controlTint);
        }

        // stop button
        ImageView stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Update the Playback status and banner. */
    private void updatePlaybackUi() {
        // ignore if playlist is not playing
        if (audioService != null && isPlaylistPlaying()) {
            // update state
            if (!audioService.hasTrack()) {
                // update current time view
                setCurrentTimeText("0:00");

            } else {
                // update state and time
                if (trackTitleView == null) {
                    // The title is set only when the view reference was dropped (by onStop or
                    // playTrackAt), so a live title from NOW_PLAYING_TEXT_CHANGED is not
                    // overwritten on every call.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // update current time view
                int position = audioService.getPosition();
                String time = "0:00";
                // A getPosition result of -1 means no known position, and 0:00 is shown.
                if (position != -1) {
                    time = TimeFormatter.format(position);
                }
                setCurrentTimeText(time);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single pending tick, which runs one
                        // second later.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }

            // update play/pause views
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Update the play/pause button view(s). */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // show pause if playing this list, play if not
        boolean playlistPlaying = isPlaying && isPlaylistPlaying();

        // play button
        if (playButton == null) {
            // Exactly one of play and pause is shown. Pause shows only while the service is
            // playing and holds this list.
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Update the "Now playing" views with current position. */
    private void setCurrentTimeText(String position) {
        // if no current time view, get it
        if (currentTimeView == null) {
            // Looked up on first use and again after onStop drops it.
            currentTimeView = findViewById(R.id.time_current);
        }

        // set current time
        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }


    /** Periodically update the Playback status. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms while the service reports playing. It uses the seek bar
            // when there is one and otherwise the time view. When playback ends, the chain stops
            // until updatePlaybackUi starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    // check if seek bar time is valid (not an issue for stream)
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Blinks the current time while paused. */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each tick flips timeBlinkVisible. Callers that stop the blinker set the view visible
        // again so it is not left hidden.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /** Set the content of the current track view. */
    private void setTrackTitle(String title) {
        // save it for restoring the state
        statusText = title;

        // Looked up lazily, and the text is stored in statusText first, so the title survives even
        // when the view is missing.
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** Show a short toast, reusing the same one. */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so rapid taps replace its text instead of queueing one
            // toast per tap.
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    //endregion

    /** Synchronizes the cache states with the playlist and the player. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by updateCacheState before execute. The worker thread reads the activity's playlist
         * and services through it.
         */
        Radio83031 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The fields are copied to locals once, so the loop works on one snapshot even if the
            // activity replaces them meanwhile.
            Playlist list = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (list != null && cache != null) {
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean downloadAllowed = NetworkState.isAvailable();
                if (audioService != null) {
                    boolean playlistPlaying = list.matches(audioService.getPlaylist());
                    // When this list is not the service's, the current item is AudioItem.empty().
                    // isCurrent only matters together with playlistPlaying below.
                    AudioItem currentItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = list.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (cache.contains(url)) {
                                CacheItem cacheItem = cache.getItem(url);
                                // An entry marked cached whose file is missing, or whose storage
                                // is unmounted, is marked not downloaded. An entry in the
                                // DOWNLOADED state is checked the same way and becomes cached or
                                // NONE.
                                if (cacheItem.cached) {
                                    // file gone or storage unavailable
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        cache.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        cache.setDownloaded(url, true);
                                    } else {
                                        cache.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries start downloading when the network is available.
                                // PLAYING or STREAMING entries that are not the service's current
                                // track are set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cache.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !isCurrent)) {
                                    cache.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state the
                            // track is skipped with continue.
                            if (playlistPlaying && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = cache;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cache;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cache;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only file presence is checked. Entries that are already
                    // consistent are skipped with continue, so changed becomes true only after a
                    // real update.
                    int count = list.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = list.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (cache.contains(url)) {
                                CacheItem cacheItem = cache.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        cache.setDownloaded(url, true);
                                    } else {
                                        cache.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Tells onPostExecute whether the rows need redrawing.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread. A cancelled run skips the redraw, since a newer task has
            // been started or the activity has stopped.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
