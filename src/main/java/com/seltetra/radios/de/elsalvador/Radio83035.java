/*
 * Runs a radio station screen that shows a playlist in a RecyclerView, drives an AudioService
 * through start intents for play, pause, stop, previous and next, and mirrors the service's state
 * in the title, time label, seek bar and play/pause buttons. onStart binds the audio and cache
 * services and registers three local broadcast receivers, and onStop unbinds and unregisters them
 * again. The playlist is either built at once from resource arrays or, when those arrays need
 * expansion, loaded or expanded by a separate playlist manager service, which hands the result
 * back through a static holder and a broadcast. Per-track context menu actions cover track info
 * dialogs, sharing, downloads, and setting a track as ringtone, notification or alarm sound, the
 * last behind a write-settings and storage permission chain. A background CacheSyncTask reconciles
 * each track's cache state with the files on storage and with the service's current track, and the
 * list redraws when anything changed.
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

public class Radio83035 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * The three receivers are created and registered in onStart only while null, and onStop
     * unregisters them and sets them back to null, so a non-null field means the receiver is
     * currently registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate before onStart can run, because every receiver registration and
     * unregistration in this class goes through it. LocalBroadcastManager delivers only broadcasts
     * sent through it inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about this activity.
     */
    private static final AndromoActivity.ActivityChecker parentReachability = new AndromoActivity.ActivityChecker();
    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultIndex. Its only use in this
     * class is the station name that share texts fall back to when a track gives no description.
     */
    int stationId = -1;
    private int toolbarColor;
    /**
     * This starting value is kept only when the theme has no toolbar_theme attribute; otherwise
     * applyToolbarTheme, which onCreate calls, replaces it with the themed text color.
     */
    private int toolbarTextColor = -536870913;
    /**
     * applyToolbarTheme assigns this on every call, so the initial value is replaced during
     * onCreate.
     */
    private int accentColor = -536870913;
    /**
     * A ringtone request kept across the write-settings screen or the storage permission prompt.
     * The type is a context menu group (1, 2 or 3) and the index is a playlist position. -1 in
     * either field means no request is pending, and each outcome path resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The activity's view of the playlist. It is replaced when the manager broadcasts a loaded or
     * expanded list, and by the service's own instance on connect when both describe the same
     * list.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    private CacheSession playlistLoader;
    /**
     * True when the track resource arrays need expanding, so the list comes from the playlist
     * manager and is saved back on stop. It is carried through instance state because onCreate
     * does not recompute it while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack comes from the launching intent on first creation. It is consumed once both
     * the playlist and the service are available, in refreshPlaylistView or onServiceConnected,
     * and then reset to -1 so the extra acts at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set to true when a non-configuration instance is retained and back to false on the next
     * onPause.
     */
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    /**
     * serviceStarting is raised when bindService is issued and serviceBound when the connection
     * callback arrives. onStop unbinds when either is set, so a bind still in flight is released
     * too.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService, so it turns true as soon as the bind request is
     * accepted, before onServiceConnected runs.
     */
    private boolean cacheServiceBound;
    /**
     * At most one sync task is kept: updateCacheState cancels the previous one before starting
     * another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the matching branches
     * of onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Holds the refresh menu item only while the menu keeps it (needRefreshAction). Expanding its
     * action view shows progress while the manager loads or expands.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was requested before the options menu existed; onCreateOptionsMenu
     * calls updateRefreshAction when it finds this set, and hideRefreshAction clears it.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables such as
     * showTrackInfo's run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on every blinker tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Makes the elapsed time blink while playback is paused. Every path that stops it (prepare,
     * play, stop, onStop) also sets the time view back to VISIBLE, so the label is not left
     * hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // Applies the state from before the flip, so successive ticks alternate between
                // showing and hiding.
                timeCurrentView.setVisibility(timeBlinkVisible? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Polls the service position, shows it on the seek bar when one was found and in the time
     * label, then reposts itself after 1000 ms only while the service reports playing, so the loop
     * ends by itself once playback stops. Callers remove pending copies before posting, so only
     * one chain runs.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 means the service has none to report; the label then reads
                    // 0:00.
                    int ms = audioService.getPosition();
                    if (ms != -1)
                    {
                        seekBar.setProgress(ms);
                        setTimeText(TimeFormatter.format(ms));
                    }
                    else
                    {
                        seekBar.setProgress(ms);
                        setTimeText("0:00");
                    }

                    // The repost goes to whichever view this branch uses. seekBar stays null until
                    // a Stopped or POSITION_CHANGED broadcast looks it up.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    // Without a seek bar only the time label changes. setTimeText has already
                    // looked up timeCurrentView, which is then used for the repost.
                    int ms = audioService.getPosition();
                    if (ms != -1)
                    {
                        setTimeText(TimeFormatter.format(ms));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Values shown by the track info dialog (id 2). All of them are written in onSaveInstanceState
     * and read back in onCreate, so an open dialog keeps its content across recreation.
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
     * The item whose info lookup is in flight. onPrepareDialog for id 3 starts the lookup from it,
     * showTrackInfo clears it, and a non-null restored value makes onCreate treat the lookup as
     * still running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task; cancelling the progress dialog cancels it and clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup returned no info. A later request for the same URI
     * skips the network lookup and shows the plain item info at once.
     */
    volatile String lastBadHtml;

    /**
     * Asks the playlist manager service to load this station's saved JSON file, passing the age
     * limit in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver, and NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.action.LOAD", null, this,
                Radio83035_PlaylistManager.class);
        loadIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83035_playlist.json");
        loadIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE. It is a separate file from getPreferences, which stores
     * the list scroll position and playback state.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode in order: stored preference, then this activity's playlist, then the
     * service's mode, then SEQUENTIAL. Example: nothing stored, no playlist yet and a bound
     * service in SHUFFLE gives SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String stored = getAppPreferences().getString("PLAYLIST_MODE", null);
        // Enum.valueOf throws IllegalArgumentException for a string that is not a ShuffleMode
        // name, so the stored value must come from mode.name() as in setPlaylistMode.
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which is the same
     * object after onServiceConnected adopts it and can be another object otherwise, then persists
     * it so getPlaylistMode returns it even before any playlist exists.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is on disk before the method returns.
                editor.commit();
            }
        }

        // Menu callers pass null to change the mode silently; the on-screen toggle passes a
        // message.
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * The service receives the mode through its setter and the playlist through its field. The
     * persisted REPEAT_MODE is what PlaylistManagerReceiver reapplies to each loaded or expanded
     * list.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The stored name must be a RepeatMode constant, because PlaylistManagerReceiver
                // reads it back with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Radio83035_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Records statusText before touching the view, so saved state and the Stopped handling see the
     * latest text even when the view is missing. The view is looked up lazily because other code
     * sets trackTitleView to null to force a fresh lookup.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * The last text given to setTrackTitle. It is saved in instance state, and compared with the
     * no_track string to decide whether a stop clears the title.
     */
    private String statusText;

    /**
     * The view is looked up on first use, so this works before and after the reference is dropped.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * True only when the service exists, a playlist exists and the service holds the same list by
     * isSameAs. Most UI updates, and the whole AudioServiceReceiver, act only in this case.
     */
    private boolean isServicePlaylist()
    {
        boolean ret = (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
        return ret;
    }

    /**
     * Asks the shared static checker whether a parent activity can be reached from here.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * The candidate parent activities come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Order matters here: the broadcast manager must exist before onStart registers receivers, the
     * controls must be inflated before the buttons are looked up, and the RecyclerView must be
     * ready before refreshPlaylistView sets its adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio83035_activity_title);

        //
        //  ADD PLAYER CONTROLS TO LAYOUT
        //
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            // The stub is turned into the radio control strip. With NO_ID the inflated root keeps
            // the id from its own layout instead of taking one from the stub.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View controls = musicControlsStub.inflate();
            if (controls == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        //
        //  SETUP SIMPLE PLAYER
        //
        if (playButton == null)
        {
            // The button fields are filled only when still null; onClick dispatches on view ids
            // for all three.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not resize the RecyclerView itself, so item updates
        // skip a full layout of the parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        //
        //  KEEP TRACK OF LISTENING SOURCE
        //
        if (stationId == -1)
        {
            // Only the first creation of this instance picks the default station; -1 marks it
            // unset.
            stationId = StationNames.getDefaultIndex(this);
        }

        // Becomes true when a lookup was in flight at recreation; together with showingTrackInfo
        // it makes onCreate request the saved playlist with age 0 instead of one day.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Every key read here must match the key written in onSaveInstanceState, including the
            // exact spelling of this one.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelable restored here means the progress dialog for a lookup was showing;
            // onPrepareDialog for id 3 restarts the lookup from it.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is pushed to the view at once; without it the title stays as the
            // layout defines it until the service reports.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent radioIntent = getIntent();
        // Intent extras are read only on first creation, so recreation after rotation does not
        // start autoplay again.
        if (radioIntent != null && savedInstanceState == null)
        {
            //
            //  SEE IF WE'RE BEING TOLD TO AUTOPLAY
            //
            autoPlayTrack = radioIntent.getIntExtra("AutoPlayTrack", -1);
            radioIntent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation; no shown path in this class sets it to true.
        autoPlayPending = false;
        // When the manager is still loading for an earlier instance, no second load is started;
        // the running one will broadcast its result to the receiver registered in onStart.
        if (!Radio83035_PlaylistManager.isLoading(this))
        {
            // Expandability is decided from the track types and files arrays alone.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio83035_track_types,
                    R.array.Radio83035_track_files);
            if (playlistExpandable)
            {
                //
                //  TRY TO LOAD A SAVED PLAYLIST (AT MOST ONE DAY OLD)
                //
                needRefreshAction = true;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. While the track info dialog is
                // open or its lookup is pending, the age limit passed is 0 instead.
                long maxAgeMillis = ((showingTrackInfo || gettingTrackInfo)? 0L : 86400000L);
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Without expansion the list is built synchronously from the four resource arrays.
                // No manager is involved, and refreshPlaylistView shows it at once. The name,
                // source, modes and owner match the settings expandPlaylist uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio83035/radio_playlist_416339_432666_83035";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Radio83035_track_files,
                        R.array.Radio83035_track_titles,
                        R.array.Radio83035_track_descriptions,
                        R.array.Radio83035_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The shuffle mode follows getPlaylistMode, so a stored preference wins over the
                // default.
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, expandability is recomputed and the
            // refresh item is kept for it; after recreation the restored values stand.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio83035_track_types,
                        R.array.Radio83035_track_files);
            }

            // An expansion still running shows progress; if the menu is not built yet,
            // updateRefreshAction leaves startProgressPending set instead.
            if (Radio83035_PlaylistManager.isExpanding(this))
            {
                updateRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is kept in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Loads the banner into the same layout used during onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no swatch color; then only the text colour is reapplied.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Tints the play, pause and stop icons and colours the title and time text with
     * this.toolbarTextColor. The parameter shadows the field, so after the first branch every use
     * goes through this. Example: passing -1 with no toolbar_theme attribute keeps the field's
     * previous value.
     */
    private void applyToolbarTheme(int toolbarTextColor)
    {
        //  -1 MEANS TAKE THE TEXT COLOR FROM THE TOOLBAR THEME
        if (toolbarTextColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                this.toolbarTextColor = toolbarTextColor;
            }
        }
        else
        {
            this.toolbarTextColor = toolbarTextColor;
        }

        // The accent falls back to the text colour and is replaced only when the toolbar theme
        // resource exists.
        accentColor = this.toolbarTextColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.toolbarTextColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.toolbarTextColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pairs with onStop: binds the audio and cache services, registers the three receivers, and
     * refreshes the controls from the service if it is already connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // Guarded so that a bind still in flight, or an existing binding, is not repeated.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent startIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
            // The same player type value 3 is written to audioService.playerType at every place in
            // this class that hands the service a playlist.
            startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service when it is not running; audioServiceConnection
            // receives the binder asynchronously.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheServiceBound)
        {
            // The result is stored directly, so a refused bind leaves the flag false and the next
            // onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track change and error
        // broadcasts; its handler ignores all of them unless the service holds this activity's
        // list.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            // All three filters add CATEGORY_DEFAULT, so matching broadcasts must carry no
            // category or only that one.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service is connected; onServiceConnected calls it again once
        // audioService is set.
        refreshPlaybackUi();
    }

    private int displayRotation = -1;
    /**
     * One Toast instance is reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Selects the track in the playlist, then reads the item through the adapter; with no adapter
     * or no item at that position nothing is sent. The service gets the whole playlist and a play
     * intent carrying the index, sent with startService so playback is not tied to the binding.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The adapter is the one refreshPlaylistView installed, so its positions match the
        // playlist's indices.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)? adapter.getItem(index) : null;
        if (item == null)
        {
            return;
        }

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
            // startService delivers the play action as a command to the service rather than as a
            // call on the binder.
            startService(playIntent);

            // refreshPlaybackUi sets the title only while trackTitleView is null, so dropping the
            // reference makes it show the new now-playing text.
            trackTitleView = null;
            // When the binding has been lost, it is requested again with the same intent;
            // serviceStarting keeps onStart from adding a second bind.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Each entry carries its action in the group id (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the playlist position in the item id; onContextItemSelected reads them back in
     * the same way.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the position resolves to an item; the sound and
                // share entries depend on the flags alone.
                contextMenu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, because hasCellularService is false
            // only for PHONE_TYPE_NONE.
            if (this.ringtoneAllowed && this.hasCellularService())
            {
                contextMenu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed)
            {
                contextMenu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                contextMenu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                contextMenu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share line from the title plus whichever of album, artist and year are set, comma
     * separated in that order. Example: title "Song", artist "Band", year "1999" gives "Song
     * (Band, 1999)"; with none of them it gives just "Song". Web links add a space and the URI. An
     * item with no title uses its URI alone. A non-empty result is wrapped in listening_to.
     */
    private String describeTrack(AudioItem item)
    {
        String desc = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                desc = title;
            }
            else
            {
                String src = item.uri;
                if (src != null && src.length() > 0)
                {
                    desc = item.uri;
                }
            }
        }

        return desc.length() > 0 ? this.getString(R.string.listening_to, desc) : desc;
    }

    /**
     * Lower-cases the fixed activity type and appends a suffix: "Radio" gives "radio_event".
     */
    private static String getEventName()
    {
        String activityName = "Radio";
        String evName = activityName.toLowerCase() + "_event";
        return evName;
    }

    /**
     * Inflates the radio options menu, then adjusts the share and refresh items to the current
     * flags before the base class adds its own items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // A visible share item is forced into the toolbar with its own icon; otherwise it is
        // removed.
        if (shareVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while needRefreshAction is set; if progress was requested
        // before the menu existed, it starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                updateRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Installs the adapter on first use and swaps the playlist into it afterwards, resyncs cache
     * state, scrolls to the row saved by savePlaybackState (0 when none was saved), and then
     * consumes any pending autoplay request.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter gets this activity as its click listener, context menu listener and context.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio83035));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Each playlist change starts a new cache sync, which cancels the previous one.
        updateCacheState();

        // getPreferences is private to this activity; listIndex is written in savePlaybackState.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int savedListIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Autoplay needs both the playlist and the service; without either, the request waits
            // for onServiceConnected.
            if (autoPlayTrack >= 0)
            {
                boolean playlistWasLoaded = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on another playlist. Example: paused on this same list keeps the
                // paused track and does not restart.
                if (audioService.isStopped() || audioService.isPaused() && !playlistWasLoaded)
                {
                    playTrack(autoPlayTrack);
                }

                // Cleared whether or not playback started, so the intent's request acts only once.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean playlistWasLoaded = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistWasLoaded)
                {
                    playTrack(0);
                }
            }

            // Cleared only when playlist and service were both present, since the autoplay checks
            // above run only then.
            autoPlayPending = false;
        }
    }

    /**
     * Shows exactly one of play and pause. Pause shows only while playing and only when the
     * service holds this activity's list. Example: the service playing another station's list
     * leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // isServicePlaylist restricts the pause button to this activity's own playback.
        boolean currentPath = (playing && isServicePlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (currentPath)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (currentPath)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives the bound AudioService. The reference is read from the ServiceBinder, so the later
     * null checks also cover a binder whose reference is empty.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder, so this connection expects that binder type.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The controls are refreshed first; a paused service then also starts the blinking
            // time label.
            refreshPlaybackUi();
            if (audioService != null && isServicePlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // If the service already has a non-empty list that is the same as this one, the
            // activity adopts the service's instance so both share selection and modes; if the
            // service has no list or an empty one, it receives this activity's list.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A different non-empty list in the service is left untouched and not adopted.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // From here the activity and the service hold the same object, so
                        // setPlaylistMode and setRepeatMode changes reach both at once.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service gets this list without a track index; playback waits for a play
                    // request.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Same condition as in refreshPlaylistView: play when stopped, or when paused on
                // another list. After this both autoplay markers are cleared.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // A pending autoplay without a track index starts at the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Android calls this when the service's process goes away, not after unbindService; only
        // the flag is cleared here.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service merges the shared cache file, switches to this station's own
     * cache file, and then a sync runs against it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Merging comes before setCacheFile, so entries from the shared file end up under this
            // station's file.
            audioCacheService.mergeFrom("audio_cache.dat");
            // Every later cache state change for this station is kept in its own file.
            audioCacheService.setCacheFile("Radio83035_cache.dat");
            updateCacheState();
        }

        // Clears the service reference so CacheSyncTask and the menu handlers fall back to intents
        // or skip cache work.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioCacheService = null;
            playlistLoader = null;
        }
    };

    /**
     * Stores the first completely visible row, the playlist's playback state name and its current
     * index. onPause and the refresh menu call this; refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, when no row is completely visible or the list is empty, is saved as row
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // These two keys are written only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously so the values are stored before the activity
                    // stops.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable list, cancels the cache sync, unbinds both services,
     * unregisters the three receivers, stops the blinker and the ticker, and hides refresh
     * progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable list is written through the manager on each stop, unless the manager is
        // still loading.
        if (playlistExpandable && !Radio83035_PlaylistManager.isLoading(this))
        {
            savePlaylist();
        }

        // cancel(true) also interrupts the task's thread; the task checks isCancelled between
        // items.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind is only pending, so a connection that has not arrived yet is
        // released too.
        if (serviceBound || serviceStarting)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The cache service reference is dropped together with the binding, so nothing uses it
        // until the next onStart binds again.
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // Receivers are unregistered and set to null so onStart registers new ones.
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

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blinker and the progress ticker stop here; onStart and the service
        // connection start them again.
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Dropping these references makes later code look the views up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the progress action and clears startProgressPending, so a recreated menu does
        // not show stale progress.
        hideRefreshAction();
    }

    /**
     * Collapses the refresh action view if the menu item exists and always clears the pending
     * progress flag.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            // Collapsing the action view ends the progress display that updateRefreshAction
            // started by expanding it.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressPending = false;
    }

    /**
     * Acts only while the service holds this activity's list. The title is set only when
     * trackTitleView is null, the time shows 0:00 when there is no position, and the ticker starts
     * while playing.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isServicePlaylist())
        {
            if (audioService.isActive())
            {
                // The title is updated only after something dropped the view reference; otherwise
                // broadcasts keep it current.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int ms = audioService.getPosition();
                setTimeText((ms != -1)? TimeFormatter.format(ms) : "0:00");
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Removing before posting keeps a single one-second ticker chain.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else
            {
                // An inactive service always shows 0:00.
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Request code 50 comes back from the write-settings screen. When the permission is now
     * granted the stored ringtone request is retried through the storage check; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        //  50 IS THE REQUEST CODE OF THE WRITE SETTINGS SCREEN
        if (requestCode == 50)
        {
            boolean canWrite = canWriteSettings();
            if (canWrite)
            {
                // Both pending values must be set; a request cleared by cancelling the dialog does
                // nothing here.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    applyRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                // Without the permission, the pending request is dropped.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); below that, writing settings is allowed and
     * this returns true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system screen for this package
     * with request code 50, which onActivityResult handles; cancel or back clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS takes the package URI to show the toggle
                        // for this app.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // The negative button and any other value drop the pending request.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        // Dismissing with back or an outside touch also drops the pending request.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * The same click listener serves both buttons; its which argument tells them apart.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The playlist is passed to the manager through its static setter before the SAVE intent
     * starts it, so the service finds it when the intent runs. The result comes back as
     * PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.action.SAVE", null, this,
                Radio83035_PlaylistManager.class);
        saveIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83035_playlist.json");
        // Must come before startService, because the manager reads the current playlist from this
        // holder.
        Radio83035_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands a new list to the service while keeping its selection. If the service has another list
     * by isSameAs, it returns without handing anything over. Otherwise it keeps the service's
     * index if that index still holds the current item, else searches the new list by item and
     * then by URI. Example: the service plays X at index 4; X sits at index 2 in the new list, so
     * index 2 is selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.isLoggingEnabled();
                if (servicePlaylist != newPlaylist)
                {
                    // A list that is not the same as the service's is not forced on it.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    // The service's index counts only while it still points at the item the
                    // service is playing.
                    if (selectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem()))
                    {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null)
                        {
                            selectedIndex = newPlaylist.indexOf(selectedItem);
                            if (selectedIndex == -1)
                            {
                                //  FALL BACK TO MATCHING BY URI
                                selectedIndex = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        }
                        else
                        {
                            selectedIndex = -1;
                        }
                    }

                    // Nothing is selected when the search found no valid index.
                    if (newPlaylist.isValidIndex(selectedIndex))
                    {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }

                // The new list takes over the service's playback state, even when it is the same
                // object.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no list at all, and when selection was carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Copies the field to a local once, so the null check and the use see the same reference;
     * CacheSyncTask calls this from a background thread while onStop can clear the field. Null or
     * empty names count as not available.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        final AudioCacheService cache = audioCacheService;
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * The request code is the context menu group of the pending request (1 ringtone, 2
     * notification, 3 alarm) and picks the RingtoneManager type. The pending request is cleared
     * after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Also runs for unrelated request codes handed to the base class, which likewise drops any
        // pending ringtone request.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The item id is the playlist position and the group id is the action. An id of -1, or an
     * unknown group, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // -1 is the item id that skips this class's handling.
        int index = item.getItemId();
        if (index != -1)
        {
            int menuId = item.getGroupId();
            switch (menuId)
            {
                case 6:
                    //
                    //  SHOW TRACK INFO DIALOG
                    //
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // showDialog(3) shows the progress dialog, and onPrepareDialog for id
                            // 3 starts the lookup for this item.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    //
                    //  SET MEDIA AS RINGTONE
                    //
                    if (this.ringtoneAllowed)
                    {
                        // Writing settings is checked first; applyRingtoneWithPermission then
                        // checks storage permission before setting the sound.
                        if (this.canWriteSettings())
                        {
                            applyRingtoneWithPermission(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    //
                    //  SET MEDIA AS NOTIFICATION SOUND
                    //
                    if (this.notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            applyRingtoneWithPermission(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    //
                    //  SET MEDIA AS ALARM
                    //
                    if (this.alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            applyRingtoneWithPermission(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    //
                    //   SHARE
                    //
                    if (shareAllowed)
                    {
                        String shareText = "";
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                shareText = describeTrack(audioItem);
                                // Falls back to the station name when the item has neither title
                                // nor URI.
                                if (shareText.length() == 0)
                                {
                                    shareText = this.getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }

                                // A plain text ACTION_SEND lets the user pick any app that accepts
                                // shared text.
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                // Without an item no intent is built, so nothing is started.
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case 11:
                    //
                    //  DOWNLOAD AND PLAY
                    //
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // The autoplay and playlist-load PendingIntents use separate generated
                            // request codes, so the system does not treat either as a match for an
                            // earlier PendingIntent with the same code and an equal intent.
                            int startAutoPlayId = IdGenerator.next();

                            Playlist downLoadPlaylist = playlist;
                            String trackTitle = audioItem.title;

                            Intent autoIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this,
                                    AudioService.class);
                            autoIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
                            autoIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                            if (downLoadPlaylist != null)
                            {
                                // The playlist id and the manager action prefix let the play
                                // request find this list once the download finishes.
                                autoIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", downLoadPlaylist.id);
                            }

                            autoIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio83035_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                            {
                                autoIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", trackTitle);
                            }

                            // The play intent also carries a PendingIntent that loads this
                            // station's saved playlist file.
                            Intent playlistLoadIntent = Radio83035_PlaylistManager.createLoadIntent(this, "Radio83035_playlist.json");
                            autoIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0)
                            );

                            // This PendingIntent starts AudioService with the play intent when the
                            // cache service fires it after downloading.
                            PendingIntent onLoadIntent = PendingIntent.getService(this, startAutoPlayId, autoIntent, 0);
                            if (onLoadIntent != null)
                            {
                                // With the cache service bound, it is called directly; otherwise a
                                // DOWNLOAD intent starts it with the autoplay flag and the
                                // PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, onLoadIntent);
                                }
                                else
                                {
                                    // The application context is used so the intent does not
                                    // depend on this activity instance.
                                    Intent downLoadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downLoadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                                    downLoadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                    downLoadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", onLoadIntent);
                                    startService(downLoadIntent);
                                }
                            }
                            else
                            {
                                // The toast covers the failure and the item still counts as
                                // handled.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    //
                    //  DOWNLOAD
                    //
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Plain download without autoplay; the direct call is used when bound,
                            // an intent otherwise.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                            else
                            {
                                Intent downLoadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downLoadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                                downLoadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                                startService(downLoadIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    //
                    //  CANCEL DOWNLOAD
                    //
                    if (playlist != null && audioCacheService != null)
                    {
                        // Cancelling needs the bound cache service; with none bound nothing
                        // happens.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both groups start the chosen track through playTrack.
                case 14:
                case 15:
                    //  PLAY
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    //  PAUSE
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        // Pause and stop act only when the service holds this list and the chosen
                        // row is its current track; other rows are ignored.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:
                    //  STOP
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case 18:
                    // Resets the cache count for the row's URI to 0. When the row is the service's
                    // current track, playback stops first and the count resets only if the cache
                    // service is bound; for other rows the reset needs the bound cache service.
                    if (audioService != null && playlist != null)
                    {
                        // reset tracks whether anything changed, so the list redraws only then.
                        boolean reset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setCount(playlist.getUri(index), 0);
                            }

                            reset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setCount(playlist.getUri(index), 0);
                            reset = true;
                        }

                        // notifyDataSetChanged rebinds every row so the new count shows.
                        if (reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    //
                    //  DELETE DOWNLOAD
                    //
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // The bound cache service deletes directly; otherwise a DELETE intent
                            // carries the URI.
                            if (audioCacheService != null)
                            {
                                audioCacheService.delete(audioItem.uri);
                            }
                            else
                            {
                                Intent downLoadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                downLoadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                                startService(downLoadIntent);
                            }
                        }
                    }
                    break;

                // Unknown groups are not consumed here.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        // An item id of -1 reaches this line.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled starts false; the shuffle cases and unknown items leave it false, so the base class
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            case R.id.share:
                String shareText = "";
                // The service's now-playing text is preferred while the service is active,
                // skipping the no_track placeholder.
                if (audioService != null && audioService.isActive())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // Example: now playing "Song" with shareable URI u gives listening_to("Song")
                    // + " " + u; with the placeholder only, the text is just u.
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(this.getString(R.string.no_track)))
                    {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    // The current item's URI is appended only when it reports itself shareable.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without an active service, the playlist's current track is described
                    // instead.
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeTrack(audioItem);
                }

                // Any empty result falls back to the station name.
                if (shareText.length() == 0)
                {
                    shareText = this.getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // refreshPlaylistView scrolls back to it.
                this.savePlaybackState();
                this.expandPlaylist();

                String radioEventName = getEventName();
                String activityName = this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The mode changes here, and the item still goes to the base class afterwards.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item falls through to the base
                // class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                handled = false;
                break;
        }

        // Any item not consumed above is offered to the base class.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Saves list and playback state on every pause, and ends the retained-instance marker.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // onPause is the last callback Android guarantees before the process may be killed, so
        // state is saved here.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Marks that an instance is being retained across a configuration change; the next onPause
     * clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Keys must match those read in onCreate. The pending lookup item is stored only when one
     * exists, and the dialog scroll offset only while the info dialog shows; onCreate otherwise
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved as a parcelable so onCreate can restart the lookup after recreation.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // The bad-stream URI survives recreation, so a known failing stream is not looked up
        // again.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        //
        //  SAVE SCROLL POS OF TRACK INFO DIALOG
        //
        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll view is found through the dialog view kept from onCreateDialog.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The field is updated as well, so a later onPrepareDialog restores this offset.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState)
    {
        super.onRestoreInstanceState(outState);
    }

    /**
     * Returning from the stopped state rereads the manager's status for an expandable list:
     * EXPANDED triggers a fresh expansion and SAVED reloads the file with a one-day limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            // The ad state is reset before the list is reloaded.
            AdManager.reset();
            // The status is read from the manager; any value other than the two handled ones does
            // nothing.
            PlaylistStatus status = Radio83035_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                // 86,400,000 ms is one day, the same limit onCreate uses.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Stores the pending request, then needs storage permission. When it is missing, the user sees
     * a rationale dialog first if the system suggests one, and the permission is requested with
     * the group as the request code; onRequestPermissionsResult continues from there. When
     * granted, the group maps to a RingtoneManager type and the pending request is cleared.
     */
    private void applyRingtoneWithPermission(int ringtoneType, int index)
    {
        //  ringtoneType IS THE CONTEXT MENU GROUP (1, 2 OR 3), ALSO USED AS THE PERMISSION REQUEST CODE
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        // ContextCompat gives the same check on every API level; before API 23 granted permissions
        // are reported from install time.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // shouldShowRequestPermissionRationale is true after an earlier denial without "don't
            // ask again".
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                //  Show an explanation to the user *asynchronously* -- don't block
                //  this thread waiting for the user's response! After the user
                //  sees the explanation, try again to request the permission.
                showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pending type is the request code, so the
                                        // result handler maps it back to a sound type.
                                        ActivityCompat.requestPermissions(Radio83035.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                //  No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }

            // Returns while permission is pending; the pending fields must stay set for the result
            // callback.
            return;
        }

        // Groups outside 1 to 3 do nothing and only clear the pending request.
        switch (ringtoneType)
        {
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

        // Cleared after the request is sent to setRingtone, so a later permission result has no
        // stale request.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having service.
     */
    private boolean hasCellularService()
    {
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks devices without a phone radio, such as Wi-Fi only tablets.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            hasService = false;
        }

        return hasService;
    }

    /**
     * Maps the three RingtoneManager sound types to their display labels for error toasts. Any
     * other type throws, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int extra;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                extra = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                extra = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                extra = R.string.alarm_sound;
                break;

            default:
                // Reaching this means the caller passed a type outside the three sound types.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(extra);
    }

    /**
     * Checks in order: external storage mounted, a valid item, not a live stream, and cellular
     * service for ringtones. Each failure shows a toast and stops. Then SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type)
    {
        // The service needs mounted external storage, the only storage state this method accepts.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            String extra = getRingtoneTypeName(type);
            String ringtoneName = (this.getString(R.string.unable_to_set_no_external_storage, extra));
            Toast.makeText(this, ringtoneName, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            // An invalid index is treated like a missing item.
            AudioItem item = playlist.isValidIndex(index)? playlist.getItem(index) : null;
            if (item == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // A live stream has no fixed file to use as a sound.
            if (item.type.isLiveStream())
            {
                String extra = getRingtoneTypeName(type);
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, extra), Toast.LENGTH_LONG).show();
                return;
            }

            // Only ringtones need a phone radio; notification and alarm sounds pass this check.
            if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // The service reports back through RINGTONE_SET or ERROR broadcasts to
            // SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog shown during a lookup. Android
     * caches a created dialog per id until removeDialog, so the content is filled in
     * onPrepareDialog instead of here.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                LayoutInflater dialogInflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Both OK and cancel end the showing state, so recreation does
                                    // not reopen the dialog.
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3:
            {
                // Indeterminate, because the lookup reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup and clears its item only while a task
                        // exists; without a task the cancel only dismisses the dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog drops the cached dialog, so the next showDialog(3)
                            // creates a new one.
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog. For id 2 it fills the info view from the trackInfo fields, showing
     * each optional section (artist, album, year, stream stats, description) only when its text is
     * non-empty. For id 3 it starts the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // The views are filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        // An empty title shows the track_has_no_title string instead.
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle :
                                this.getString(R.string.track_has_no_title));
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text move together, so an empty section leaves no stray
                    // heading.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setText(trackInfoArtist);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    // Album follows the same visibility rule as artist.
                    header = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setText(trackInfoAlbum);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    // Year follows the same visibility rule.
                    header = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setText(trackInfoYear);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    // The stream statistics built in showTrackInfo appear here.
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setText(trackInfoShoutcast);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    // Description comes last; only this section restores the saved scroll offset.
                    header = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setText(trackInfoDescription);
                            infoTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted because the ScrollView cannot reach the offset
                            // before its content has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Uses trackInfoScrollY, which onCreate restores and showTrackInfo
                                // resets to 0 for new info.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }

                        if (infoTextView != null)
                        {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Copied to a final local for the task and callbacks.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    // A live stream's info comes from the stream itself; a file's from its tags.
                    if (item.type.isLiveStream())
                    {
                        // A URI that failed last time skips the network lookup.
                        if (isDifferentFromLastHtml(item.uri))
                        {
                            pendingTrackInfoItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio83035TrackInfoLoadListener(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{ item.uri });
                        }
                        else
                        {
                            // Shows the item's own title and description with empty stream info.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        // Files use a callback shared by the asset and remote paths.
                        pendingTrackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallbackImpl(this, item);

                        // Assets are opened from the APK; example: folder "music" and URI "a.mp3"
                        // give "music/a.mp3", and an empty folder gives just "a.mp3".
                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                String assetPath = item.uri;
                                String dirPath = playlist != null ? playlist.folder : null;
                                String fullPath = (dirPath != null && !"".equals(dirPath)? dirPath + "/" + assetPath : assetPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{ this.getAssets().openFd(fullPath) });
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the lookup state is cleared and a
                                // runnable is posted to show the item without tag info.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    // Posted so it runs after onPrepareDialog returns, not inside
                                    // dialog preparation.
                                    handler.post(new TrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Anything that is not an asset is read remotely from its URI.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{ item.uri });
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        // With no item, such as a lookup cancelled before recreation, an error
                        // runnable is posted instead.
                        handler.post(new Radio83035TrackInfoErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. Example: null gives false; the
     * last failing URI gives false; any other URI gives true.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        boolean isDifferent = false;
        // equals on the argument leaves a null lastBadHtml counting as different.
        if (html != null && !html.equals(lastBadHtml))
        {
            isDifferent = true;
        }

        return isDifferent;
    }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState()
    {
        // The older task is cancelled before it is replaced, so only the newest one may redraw the
        // list.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        // The task reads the playlist, cache and service through radio, so the field is set before
        // execute.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.radio = this;
        cacheSyncTask.execute();
    }

    // The track info helpers call these while they fill the info dialog's fields
    void resetTrackInfoState()
    {
        // Forget the info task
        trackInfoTask = null;
    }

    /**
     * Clears the pending item so recreation does not restart a finished lookup.
     */
    void updateTrackInfoDisplay()
    {
        // No lookup is pending any more
        pendingTrackInfoItem = null;
    }

    /**
     * Resets the dialog scroll offset before onPrepareDialog fills the views.
     */
    void refreshTrackInfoViews()
    {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then on the main thread removes the progress dialog, fills
     * the dialog fields from the item and stream info, and shows dialog 2. A live stream that
     * returned no info is remembered in lastBadHtml.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Cleared before posting so onSaveInstanceState does not save a finished lookup.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            // Posted through the main-thread handler because callers can run on a background
            // thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removing the progress dialog ensures a later lookup creates a new one.
                    removeDialog(3);

                    String shoutcast = "";
                    // Compared by reference with the shared empty instance, which marks a lookup
                    // that found nothing.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        // Uses the platform line separator between the status lines.
                        String sep = System.getProperty("line.separator");
                        // Example: item "Station" and song "Tune" give "Station", two line breaks,
                        // then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = (info.getSongTitle().length() > 0? item.title + sep + sep + info.getSongTitle() : item.title);
                        // Five lines: online or offline from status (nonzero means online),
                        // current and unique listeners, peak, maximum, and bitrate.
                        shoutcast = getString((info.status != 0)? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so those sections stay hidden for this
                    // info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Only a live stream whose lookup gave null or empty info is recorded, and
                    // only when it differs from the last recorded URI.
                    if (isDifferentFromLastHtml(item.uri) && item.type.isLiveStream()
                            && (info == null || info == TrackInfo2.empty()))
                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Sends the manager a shell playlist with this station's settings plus the four resource array
     * ids, and asks it to save after expanding. The result arrives as PLAYLIST_EXPANDED or as an
     * ERROR whose ERROR_EXPANDING status hides the progress.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83035_PlaylistManager.class);
        // Same name, source, modes and owner as the non-expandable list built in onCreate.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio83035/radio_playlist_416339_432666_83035";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // Set before startService because the manager takes the shell list from this holder.
        Radio83035_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83035_track_files);
        expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83035_track_titles);
        expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83035_track_descriptions);
        expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83035_track_types);
        expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83035_playlist.json");
        // The expanded list is written to the same JSON file that loadPlaylist reads.
        expandIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Shows progress now, or marks it pending until the menu exists.
        updateRefreshAction();
    }

    /**
     * With the menu item present its action view is expanded at once; without it
     * startProgressPending is set and onCreateOptionsMenu finishes the job.
     */
    private void updateRefreshAction()
    {
        // Starts true so the absence of a menu item leaves the request pending.
        boolean startProgressNow = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressNow = false;
        }

        // Also cleared when progress started, so onCreateOptionsMenu does not start it a second
        // time.
        startProgressPending = startProgressNow;
    }

    /**
     * Handles the control strip buttons. Service commands go through startService intents built
     * from the service's own action names.
     */
    @Override
    public void onClick(View view)
    {
        // A null view is ignored.
        if (view != null)
        {
            int id = view.getId();
            String activityName = "";
            String radioEventName = "";
            switch (id)
            {
                case R.id.prev:
                    // Previous and next are forwarded to the service only while it holds this
                    // list; otherwise only the local selection moves and the list redraws without
                    // starting playback.
                    if (isServicePlaylist())
                    {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null)
                    {
                        // Moves the selection inside the activity's playlist only.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isServicePlaylist())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null)
                    {
                        // MANUAL tells the playlist that the user asked for the move.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Any mode other than SEQUENTIAL turns into SEQUENTIAL on the next tap.
                case R.id.indicator_shuffle:
                    //
                    //  TOGGLE SHUFFLE ON/OFF
                    //
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; without a playlist the current mode
                    // counts as OFF, so the first tap picks ONE_TRACK.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;

                case R.id.play:
                    if (audioService != null)
                    {
                        // The service receives the list before the play intent, so the index
                        // refers to this list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Plays the playlist's current index, or 0 when there is no playlist.
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", (playlist != null? playlist.getCurrentIndex() : 0));
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        radioEventName = getEventName();
                        activityName = this.getActivityTitleForAnalytics();
                    }
                    break;

                // Pause and stop are sent whenever the service exists, whatever list it holds.
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's list. State changes
     * update the title, buttons, blinker and seek bar, then redraw the rows and resync the cache.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Also drops broadcasts that arrive before the service connects.
            if (!isServicePlaylist())
            {
                //  IGNORE EVENTS FOR OTHER PLAYLISTS
                return;
            }

            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra carries a PlaybackState constant name.
                String stateStr = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a null or unknown name, so STATE_CHANGED must always
                // carry a valid state.
                switch (AudioService.PlaybackState.valueOf(stateStr))
                {
                    case Preparing:
                        //  SERVICE IS PREPARING TO PLAY
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing counts as playing for the buttons; the blinker stops and the
                        // time resets to 0:00.
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Stopped:
                    {
                        // The seek bar is looked up here if no earlier code found it.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(Radio83035.this.getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Paused:
                        //  SERVICE IS PAUSING
                        updatePlayPauseButtons(false);
                        // Pausing starts the blinking time label.
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    // Refreshes the time and ticker through refreshPlaybackUi, then shows pause
                    // and a steady time label.
                    case Playing:
                        //  SERVICE IS PLAYING
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    default:
                        break;
                }

                // Each state change redraws the rows and resyncs cache states so the playing,
                // paused and streaming marks follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                // Starts a new CacheSyncTask; the previous one is cancelled first.
                updateCacheState();
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position broadcast updates the seek bar when one exists, and the time label
                // in either case.
                if (seekBar == null)
                {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                // Without a seek bar only the text changes.
                if (seekBar == null)
                {
                    int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track.
                if (text != null && text.length() != 0)
                {
                    // While stopped, new text blanks the title unless the title already shows
                    // no_track. Example: stopped with title "Song" gives ""; stopped with the
                    // no_track title shows the new text.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(Radio83035.this.getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    // getString resolves no_track from resources.
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves it as it was.
                String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry in the background and reports whether anything
     * changed. With the service bound it also fixes playing, streaming and paused marks.
     * onPostExecute redraws the list when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
    {
        /**
         * Must be set before execute; doInBackground reads the playlist, cache and service through
         * it.
         */
        Radio83035 radio;

        /**
         * The fields are read once into locals at the start, so later changes on the main thread
         * do not affect this pass.
         */
        @Override
        protected Object doInBackground(Object... params)
        {
            boolean playlistModified = false;
            // Skips all work when there is no playlist or cache, and returns false.
            Playlist playlist = radio.playlist;
            AudioCacheService cache = radio.audioCacheService;
            AudioService audioService = radio.audioService;
            if (playlist != null && cache != null)
            {
                // When storage is not mounted, every cached file counts as missing.
                boolean storageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                // Queued downloads start only when NetworkState reports the network available.
                boolean downloadsAllowed = NetworkState.isAvailable();
                if (audioService != null)
                {
                    // Current track marks are applied only when the service holds this list.
                    boolean playListWasLoaded = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another list, comparisons use the empty item, and
                    // every use of isCurrentTrack below also requires playListWasLoaded.
                    AudioItem currentTrack = playListWasLoaded? audioService.getCurrentItem() : AudioItem.empty();
                    int num = playlist.size();
                    for (int i = 0; i < num; ++i)
                    {
                        // Checked before each item, so cancel from updateCacheState or onStop
                        // stops the loop at the next item.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            // Matched by isSameAs, the same test used for playlists.
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            // Items without a cache entry skip the reconciliation and get only the
                            // current track marks.
                            if (cache.contains(key))
                            {
                                CacheItem cacheItem = cache.getItem(key);
                                // An entry marked cached whose file is gone, or whose storage is
                                // unmounted, is marked not downloaded.
                                if (cacheItem.cached)
                                {
                                    // Example: storage mounted and file present keeps the entry;
                                    // either check failing clears the cached flag.
                                    if (!(storageReady && radio.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        cache.setDownloaded(key, false);
                                        playlistModified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the cached flag becomes cached
                                    // when the file exists, and goes back to NONE otherwise;
                                    // either way the list changed.
                                    if (storageReady && radio.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        cache.setDownloaded(key, true);
                                    }
                                    else
                                    {
                                        cache.setState(key, CacheItem.CacheState.NONE);
                                    }

                                    // Set in both branches because each one rewrites the entry.
                                    playlistModified = true;
                                }

                                // Read from the same entry object fetched above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only with network, and only for
                                // downloadable non-live items.
                                if (downloadsAllowed && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    // Live streams and non-downloadable items stay queued.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cache.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // A playing or streaming mark on any item that is not the
                                    // service's current track of this list is turned into STOPPED.
                                    if (!playListWasLoaded || !isCurrentTrack)
                                    {
                                        cache.setState(key, CacheItem.CacheState.STOPPED);
                                        playlistModified = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped service leaves its mark unchanged.
                            if (playListWasLoaded && isCurrentTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    // Streaming playback and playback from a file get separate
                                    // marks.
                                    if (audioService.isStreaming())
                                    {
                                        cache.setState(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cache.setState(key, CacheItem.CacheState.PLAYING);
                                    }

                                    playlistModified = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    // Paused is marked only for the current track of this list.
                                    cache.setState(key, CacheItem.CacheState.PAUSED);
                                    playlistModified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service, only the cached-file checks run; continue skips items
                    // needing no change, so the changed flag stays as it was.
                    int num = playlist.size();
                    for (int i = 0; i < num; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            if (cache.contains(key))
                            {
                                CacheItem cacheItem = cache.getItem(key);
                                // A cached entry with its file present needs no change.
                                if (cacheItem.cached)
                                {
                                    // Both mounted storage and an existing file are needed to keep
                                    // the cached flag.
                                    if (storageReady && radio.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    cache.setDownloaded(key, false);
                                }
                                else
                                {
                                    // Only DOWNLOADED entries need a fix in this branch.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (storageReady && radio.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        cache.setDownloaded(key, true);
                                    }
                                    else
                                    {
                                        cache.setState(key, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after one of the rewrites above.
                                playlistModified = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the task's result type is Object.
            return new Boolean(playlistModified);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the main thread after doInBackground, so the adapter can be touched here.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean playlistModified = (Boolean) result;
            // A cancelled task never redraws, because a newer task or onStop replaced it.
            if (!isCancelled() && playlistModified)
            {
                if (radio.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Adopts playlists that the manager loaded or expanded. Both paths apply the stored repeat
     * mode (OFF when none is stored) and reapply the shuffle mode. A loaded list is also saved
     * back.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's results. Loaded and expanded lists replace the activity's list and
         * are passed on to the service. NOT_LOADED starts an expansion, and errors during
         * expansion hide the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the list is replaced: true when the service has no list, or
                // holds one the same as the old list. Example: the service playing another
                // station's list gives false, so the service keeps its list.
                boolean playlistWasLoaded = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The stored repeat mode is reapplied to each loaded list, with OFF when none is
                // stored.
                String storedRepeatMode = getAppPreferences().getString("REPEAT_MODE", null);
                // valueOf throws for a stored string that is not a RepeatMode name; setRepeatMode
                // stores mode.name().
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager leaves the loaded list in its static holder before broadcasting.
                Playlist loadedPlaylist = Radio83035_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The activity switches to the loaded list before syncServicePlaylist carries
                    // the service's selection over into it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries over the service's current track and state before the list is shown.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded list is saved back at once, with the modes just applied.
                    savePlaylist();

                    // The service gets the new list only when it had none, or had the old version
                    // of this one.
                    if (playlistWasLoaded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the controls, and starts the blinker when the service is paused on
                    // this list.
                    refreshPlaybackUi();
                    if (audioService != null && isServicePlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                //  FORCE PLAYLIST REFRESH
                expandPlaylist();
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as for a loaded list, except the expanded list is not saved here;
                // expandPlaylist already asked the manager to save after expanding.
                boolean playlistWasLoaded = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                String storedRepeatMode = getAppPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio83035_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's selection and state carry over into the expanded list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Same rule as for a loaded list: the service keeps a list from another
                    // station.
                    if (playlistWasLoaded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress is hidden even when the holder returned no list.
                hideRefreshAction();
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio83035.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is a PlaylistStatus constant name; a missing extra is ignored.
                String errorStr = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (errorStr != null)
                {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStr);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only a failed expansion hides progress, because only expansion shows it.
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
}
