/*
 * Shows this station's track list with play, pause and stop controls, and drives playback through
 * a bound AudioService by sending it start-service intents that carry its play, pause, stop, next
 * and previous actions. onCreate either builds the playlist directly from resource arrays or asks
 * Radio83048_PlaylistManager to load it, expand it and save it. The manager's broadcasts then hand
 * the result to the list and to the service through PlaylistManagerReceiver. onStart binds the
 * audio and cache services and registers three local receivers, and onStop unbinds and unregisters
 * them, so service callbacks and broadcasts reach the activity only between those two calls. State
 * changes come back through AudioServiceReceiver, which updates the buttons, title, time text and
 * seek bar. CacheSyncTask reconciles each track's cache entry on a background thread and redraws
 * the list when anything changed.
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
 * The activity passes itself three times to AudioListAdapter in refreshList, once as each
 * listener. Row taps therefore arrive in onItemClick, and the per-row context menu is built in
 * onCreateItemContextMenu. Its choices come back in onContextItemSelected, keyed by group id and
 * track position.
 */
public class Radio83048 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
   	private static boolean loggingEnabled = true;

    private int toolbarSwatch;


    /**
     * A single static checker shared by every instance of this activity; isParentReachable asks it
     * whether the parent is reachable under the "material" key.
     */
    private static AndromoActivity.ActivityChecker themeChecker = new AndromoActivity.ActivityChecker();

    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultIndex. Both share paths use it
     * for the station-name fallback text when a track yields no description.
     */
    int defaultStationId = -1;


    // -----------------------------------------------------------------------------
    // REQUEST CODES - also used as pendingRingtoneType
    // -----------------------------------------------------------------------------

    private static final int REQUEST_FIRST_RINGTONE = 1;
    private static final int REQUEST_FIRST_NOTIFICATION = 2;
    private static final int REQUEST_FIRST_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings, matched in
     * onActivityResult. Its value differs from the sound codes 1 to 3, which go through
     * requestPermissions and onRequestPermissionsResult instead.
     */
    private static final int REQUEST_SYSTEM_PERMISSION_WRITE = 50;


    // -----------------------------------------------------------------------------
    // DIALOGS etc
    // -----------------------------------------------------------------------------

    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Managed-dialog ids for showDialog and removeDialog. Showing DIALOG_GETTING_TRACK_INFO starts
     * the info fetch in onPrepareDialog, and the result replaces it with DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;


    // -----------------------------------------------------------------------------
    // AUDIO / RADIO HELPERS / SERVICES
    // -----------------------------------------------------------------------------

    private LocalBroadcastManager broadcastManager;

    /**
     * Non-null exactly while registered with the local broadcast manager: onStart creates and
     * registers it only when null, and onStop unregisters it and nulls it again.
     */
    private AudioServiceReceiver audioServiceReceiver; // broadcast from audio service
    /**
     * Set by cacheConnection and cleared on disconnect and in onStop. CacheSyncTask reads it from
     * its background thread, and several context-menu actions fall back to start-service intents
     * when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Assigned in onServiceConnected and cleared only in onDestroy. onStop unbinds the connection
     * but leaves this reference in place, so code that runs between onStop and onDestroy still
     * sees the last instance.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver; // broadcast from ringtone setter
    /**
     * Follows the same register-in-onStart, unregister-in-onStop pattern as the other two
     * receivers, and listens for the playlist manager's load, expand, save and error broadcasts.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list shown in the RecyclerView. It is null until onCreate builds it or a manager
     * broadcast delivers it. On service connect it may be replaced by the service's own instance,
     * so both sides then share one object.
     */
    private Playlist playlist;
    private CacheSession cacheHandle;
    /**
     * Holds at most one running sync. updateCacheState cancels the previous task before starting a
     * new one, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created once by showToast and reused, so a new shuffle or repeat message replaces the text
     * of the toast already on screen instead of queueing another.
     */
    private Toast toast = null;
    /**
     * The last text given to setTitleText, stored even when the title view is missing. It is kept
     * in the saved instance state. The Stopped and now-playing handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Overwritten by applyToolbarColors, either from the toolbar text color passed by
     * onToolbarSwatchReady or from the toolbar theme's text color. It is applied as an SRC_IN tint
     * to the play, pause and stop icons and as the text color of the title and time views.
     */
    private int controlColor = 0xDFFFFFFF;
    /**
     * Starts equal to controlColor and is replaced by the toolbar theme's accent color whenever
     * that theme resolves, both inside applyToolbarColors.
     */
    private int controlColorDark = 0xDFFFFFFF;


    // -----------------------------------------------------------------------------
    // VIEWS
    // -----------------------------------------------------------------------------

    protected RecyclerView recyclerView;
    /**
     * Used by savePosition to record the first fully visible row and by refreshList to scroll back
     * to it, through the listIndex preference.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated anew each time onCreateDialog builds the track-info dialog. onPrepareDialog fills
     * its fields, and onSaveInstanceState reads its scroll view's offset while the dialog is
     * showing.
     */
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Found lazily by setTimeText. BlinkTimer toggles its visibility while paused, and
     * progressUpdater is posted on it when there is no seek bar, so onStop removes pending
     * callbacks from it.
     */
    private TextView timeCurrentView;
    /**
     * Caches the track_title view. playTrack and onStop set it to null, which makes
     * updatePlaybackUi set the title again, because that method writes the title only while this
     * reference is null.
     */
    private TextView titleView;
    /**
     * Not looked up in onCreate. The Stopped and POSITION_CHANGED handlers find it on demand, and
     * onStop sets it back to null.
     */
    private SeekBar seekBar;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item because refreshNeeded was true.
     * The spinner helpers expand or collapse its action view through it.
     */
    private MenuItem refreshMenuItem;


    // -----------------------------------------------------------------------------
    // DATA / STATE
    // -----------------------------------------------------------------------------


    private int pendingRingtoneType = -1;
    /**
     * Together with pendingRingtoneType it carries a sound request across the permission dialog,
     * the system permission prompt and the write-settings round trip. -1 means nothing is pending,
     * and every path that finishes or is declined resets both fields to -1.
     */
    private int pendingTrackPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True after onRetainCustomNonConfigurationInstance runs and false again after the next
     * onPause.
     */
    private boolean retainedInstance;
    /**
     * Vertical scroll offset of the track-info scroll view. It is saved while the dialog shows,
     * restored after recreation, and reset to 0 whenever new info arrives so fresh text starts at
     * the top.
     */
    int trackScrollY;
    /**
     * The track* strings hold exactly what the info dialog displays. showTrackInfo fills them,
     * onPrepareDialog reads them, and they round-trip through the instance state so a recreated
     * dialog shows the same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem pendingTrackItem; // something we want track info for
    TrackInfoTask infoTask; // task going to get track info (whose progress dialog is showing)
	/**
	 * True while the track-info dialog is up; its OK button and cancel listener clear it.
	 * onPrepareDialog skips filling the views when it is false.
	 */
	boolean trackInfoShowing;
	/**
	 * URI of the last live stream whose info lookup came back empty. hasNewHtml compares against
	 * it, so asking again for that same stream shows empty info at once instead of fetching. It is
	 * kept in the saved instance state under "LastBad7Html".
	 */
	volatile String lastBadHtml;
    /**
     * onStart binds only when both serviceBound and serviceBindRequested are false, and playTrack
     * binds only when serviceBound is false. onStop unbinds when either flag is set and clears
     * both, so a bind still in flight is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false; // to avoid double bindings
    /**
     * Holds bindService's return value, so a failed bind leaves it false and onStop does not try
     * to unbind.
     */
    private boolean cacheBound;
    /**
     * The three sound flags gate both the context-menu entries and the handling in
     * onContextItemSelected, so an item is neither offered nor acted on while its flag is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the per-track share entry; shareVisible decides in onCreateOptionsMenu
     * whether the toolbar share action is pinned or removed.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Reset to false in onCreate. When true, the service connection plays track 0 without checking
     * state, while refreshList plays it only if the service is stopped or paused on another
     * playlist. Either path clears it afterwards.
     */
    private boolean playFirstOnConnect;
    /**
     * Decides whether onStop saves the playlist and whether onRestart reloads or re-expands it. It
     * is restored from the instance state or recomputed with Playlist.isExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean refreshNeeded;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start it once the item is created. It survives recreation through the instance state.
     */
    private boolean progressPending;
    /**
     * Flipped on each blink tick. It starts false, so the first tick hides the time view and the
     * second shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the activity. showTrackInfo uses it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Read from the AutoPlayTrack extra only on a fresh launch. Whichever of onServiceConnected or
     * refreshList runs first consumes it and resets it to -1, so the track is auto-played at most
     * once.
     */
    private int autoPlayTrack = -1;


    // -----------------------------------------------------------------------------
    // AudioService CONNECTION
    // -----------------------------------------------------------------------------

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Takes the service out of the binder, marks the connection bound and refreshes the
        // controls. It then reconciles the activity's playlist with the service's playlist and
        // finally consumes any pending auto-play request.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true; // yes we are bound now
            updatePlaybackUi();

            // If the service is paused on this playlist, the time view starts blinking right away,
            // matching what the Paused broadcast would do.
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();

                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Sync our playlist instance with the one held by the service
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty list from the same source, the activity
                // adopts the service's instance so the current index and state are shared.
                // Otherwise the service is given the activity's list. When the service holds a
                // different non-empty list, neither branch runs and the service keeps it.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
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

                // The auto-play track is played only if the service is stopped, or paused on a
                // playlist other than this one. After the hand-off above a paused service usually
                // holds this list, so it keeps its place. The request is cleared either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && ! playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }


        // Only the flag is cleared; audioService keeps pointing at the old instance until
        // onDestroy.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    // -----------------------------------------------------------------------------
    // AudioCacheService CONNECTION
    // -----------------------------------------------------------------------------

    private ServiceConnection cacheConnection = new ServiceConnection() {


        // Each time the cache service connects, it merges the entries stored in audio_cache.dat
        // before switching to this activity's own Radio83048_cache.dat. The playlist's cache
        // states are then reconciled against the result.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.mergeFrom("audio_cache.dat");
            audioCacheService.setCacheFile("Radio83048_cache.dat");
            updateCacheState();

        }


        // Dropping both references lets CacheSyncTask and the context-menu actions see that no
        // cache service is bound and take their fallback paths.
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
            cacheHandle = null;
        }
    };


    // -----------------------------------------------------------------------------
    // UPDATER
    // -----------------------------------------------------------------------------

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {


        // Each tick applies the current flag and then inverts it, so the time view alternates
        // between visible and invisible. The callers that stop the timer set the view back to
        // VISIBLE themselves.
        public final void run() {

            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });


    private Runnable progressUpdater = new Runnable() {


        // Reads the service position, shows it on the seek bar and as text, and reposts itself
        // after 1000 ms only while the service reports playing. The chain therefore ends on its
        // own once playback stops. It posts on whichever view it updated, which is why onStop
        // removes it from both views.
        public final void run() {

            if (audioService != null) {

                if (seekBar != null) {
                    int seekPos = audioService.getPosition();

                    // A position of -1 is treated as no position: the bar receives the value as is
                    // and the text shows 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // update again in 1 second
                    }
                } else {
                    int seekPos = audioService.getPosition();

                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000); // update again in 1 second
                    }
                }
            }
        }
    };


    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Radio83048_activity_title);
    }


    /**
     * Lower-cases "Radio" and appends "_event", which gives "radio_event".
     */
    private static String getAnalyticsEvent() {
    	String eventString = "Radio".toLowerCase() + "_event";
    	return eventString;
    }
    
    
    protected String getActivityTypeForAnalytics() {
    	return "Radio";
    }
    
    
    // -----------------------------------------------------------------------------
    // ACTION: CONTEXT MENU - because we need the item
    // -----------------------------------------------------------------------------

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

    	// Group ids encode the action and item ids carry the row position, which
    	// onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2 notification
    	// sound, 3 alarm sound and 4 share. An index outside the playlist leaves the menu empty.
    	if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is offered only when the row has an item. A null item still gets
                // a generic header and the remaining entries.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony. For example, hasPhoneService returns
            // false on a device whose phone type is PHONE_TYPE_NONE, so the entry is not added
            // there.
            if (ringtoneAllowed && hasPhoneService()) {
            	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
            	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
            	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
            	menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    // -----------------------------------------------------------------------------
    // AUDIO / RADIO HELPERS
    // -----------------------------------------------------------------------------


    private SharedPreferences getPrefs() {
    	// Named preferences that hold PLAYLIST_MODE and REPEAT_MODE. They are separate from the
    	// activity's own getPreferences file, which holds listIndex, playerState and currentTrack.
    	return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", MODE_PRIVATE);
	}


    /**
     * A stored preference wins over any live object. Without one, the playlist's mode is used,
     * then the service's, and finally SEQUENTIAL. A stored name that matches no ShuffleMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        String stored = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        } else {
            return mode;
        }
    }


    /**
     * Records where the list is scrolled and the playlist's state, so refreshList can restore the
     * scroll position later. commit writes synchronously, so the values are on disk before onPause
     * returns.
     */
    private void savePosition() {

        if (layoutManager != null) {
            // When no row is fully visible, for example while the list is empty, NO_POSITION is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    // -----------------------------------------------------------------------------
    // PLAYLIST BACKUP-RESTORE
    // -----------------------------------------------------------------------------

    private void savePlaylist() {
        // The playlist itself travels through a static setter on the manager, not through the
        // intent; the intent carries only the action and the file name. The manager answers with
        // PLAYLIST_SAVED, which needs no handling here.
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83048.PlaylistManager.action.SAVE", null, this, Radio83048_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83048_playlist.json");
        Radio83048_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }


    /**
     * maxAge, in milliseconds, goes to the manager with the file name. The reply is
     * PLAYLIST_LOADED, which adopts the stored playlist, or PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
    	Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83048.PlaylistManager.action.LOAD", null, this, Radio83048_PlaylistManager.class);
    	intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83048_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    	startService(intent);
    }

    
    /**
     * Expands the playlist from the station's resource arrays inside the manager service. A
     * skeleton playlist with name, source, modes and owner is handed over through the static
     * setter, and the four resource-array ids travel as extras.
     */
    private void expandPlaylist() {
    	Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83048.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio83048_PlaylistManager.class);
    	
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.name = "Radio83048/" + "radio_playlist_416339_432666_83048";
    	
    	expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from the stored preference, while repeat is set to OFF here. The EXPANDED
        // handler then applies the stored REPEAT_MODE to the result.
        expander.shuffleMode = getPlaybackMode();

        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio83048_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83048_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83048_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83048_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83048_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83048_playlist.json"); // for save after expanding
    	// With this flag the manager also writes Radio83048_playlist.json, which is why the
    	// EXPANDED handler, unlike the LOADED one, does not call savePlaylist.
    	intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    	// The spinner stops again on PLAYLIST_EXPANDED or on an ERROR broadcast whose status is
    	// ERROR_EXPANDING.
    	startRefreshSpinner();
    }

    
    // -----------------------------------------------------------------------------
    // BROADCAST HANDLERS
    // -----------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {


        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist,
         * including position and error updates. Another station's player therefore never changes
         * these controls.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingPlaylist()) {
                return; // we are not listening
            }

            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the state extra is missing or names no constant, so the
                // service must always send a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {

                    // Paused shows the play button and starts blinking the time text.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops any blinking and rewinds the bar and time text to 0:00 before
                    // the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // updatePlaybackUi restarts the one-second progress ticker, which Preparing
                    // does not do.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);

                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Stopped looks up the seek bar if it is still unknown, resets the position
                    // display, shows the play button and stops blinking.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayButtons(false);

                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A track title is blanked, but a title that already shows the no_track
                        // text is left in place.
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }

                        break;
                }

                // After every state change the rows are redrawn and the cache states resynced, so
                // the row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates move the bar when there is one, and the time text is updated in
                // both cases.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text that arrives while the
                // service is stopped is replaced by an empty string, unless the title currently
                // shows no_track, in which case the real text is displayed. This mirrors the
                // blanking done in the Stopped branch.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                && (statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);

            } else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
                // handled by adapter.notifyDataSetChanged() from STATE_CHANGED
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.seltetra.radios.de.elsalvador.Radio83048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The test runs before playlist is replaced below, so it compares the service's
                // list with the playlist the activity held before this load. For example, if the
                // service plays that old list, or holds none, the newly loaded list is pushed to
                // it further down.
                boolean startPlaying = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
                    // the service had the same playlist (or none): hand it the restored version
                    startPlaying = true;
                }

                // Repeat mode falls back to OFF when nothing is stored, and shuffle follows
                // getPlaybackMode. Both override whatever the file contained.
                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                // The manager hands the loaded playlist back through a static getter. When that is
                // null, nothing is adopted and the UI stays as it was.
                Playlist restoredPlaylist = Radio83048_PlaylistManager.getLoadedPlaylist();

                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;

                    Playlist restored = playlist;

                    if ((audioService != null) && (restored != null)) {
                        Playlist fromService = audioService.getPlaylist();
                        boolean sameSource = true;

                        if (fromService != null) {
                            Playlist.isLoggingEnabled();

                            // The service's own instance needs no index fix-up. Otherwise, a
                            // playlist from the same source gets its current index realigned to
                            // the track the service is actually on.
                            if (fromService != restored) {
                                sameSource = fromService.isSameAs(restored);

                                if (sameSource) {
                                    // We'll give preference to the one having current track:
                                    int position = fromService.getCurrentIndex();
                                    // Example: the service's list has index 4 but the service is
                                    // now on a different item. The restored list is then searched
                                    // for the service's current item, first by item and then by
                                    // URI. If it is found at 2, the restored index becomes 2. If
                                    // it is not found, -1 fails isValidIndex and the index is left
                                    // untouched.
                                    if ((position == -1) || (! AudioItem.areSame(fromService.getItem(position), audioService.getCurrentItem()))) {
                                        AudioItem current = audioService.getCurrentItem();
                                        position = -1;

                                        if (current != null) {
                                            position = restored.indexOf(current);

                                            if (position == -1) {
                                                position = restored.indexOfUri(current.uri);
                                            }
                                        }
                                    }

                                    // set the track position to the matching track
                                    if (restored.isValidIndex(position)) {
                                        restored.setCurrentIndex(position);
                                    }
                                }
                            }

                            if (sameSource) {
                                // keep the restored playlist in the same player state as the service
                                restored.playbackState = audioService.getState();
                            }
                        }

                        // sameSource stays true when the service had no playlist at all, so in
                        // that case the service is given the restored list too.
                        if (sameSource) {
                            audioService.setPlaylist(restored);
                            audioService.playerType = 3;
                        }
                    }

                    // refreshList rebinds the adapter to the new list, restores the scroll
                    // position and may consume a pending auto-play request.
                    refreshList();

                    // The loaded list, now carrying the current repeat and shuffle modes, is
                    // written back to the file through the manager.
                    savePlaylist();

                    // startPlaying was decided against the previous playlist, so the service can
                    // receive the new list here even when the same-source check above left it
                    // alone.
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The blink check is repeated because the service may be paused on the list
                    // that was just adopted.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio83048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable stored playlist, the list is rebuilt from resources instead.
                expandPlaylist();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handles an expanded playlist the same way as a loaded one, except that it does
                // not save it, because the manager already saved it, and it does not refresh the
                // playback controls.
                boolean startPlaying = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
                    // the service had the same playlist (or none): hand it the expanded version
                    startPlaying = true;
                }

                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist restoredPlaylist = Radio83048_PlaylistManager.getLoadedPlaylist();

                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist restored = playlist;

                    if ((audioService != null) && (restored != null)) {
                        Playlist fromService = audioService.getPlaylist();
                        boolean sameSource = true;

                        if (fromService != null) {
                            Playlist.isLoggingEnabled();

                            if (fromService != restored) {
                                sameSource = fromService.isSameAs(restored);

                                if (sameSource) {
                                    // We'll give preference to the one having current track:
                                    int position = fromService.getCurrentIndex();
                                    if ((position == -1) || (! AudioItem.areSame(fromService.getItem(position), audioService.getCurrentItem()))) {
                                        AudioItem current = audioService.getCurrentItem();
                                        position = -1;

                                        if (current != null) {
                                            position = restored.indexOf(current);

                                            if (position == -1) {
                                                position = restored.indexOfUri(current.uri);
                                            }
                                        }
                                    }

                                    // set the track position to the matching track
                                    if (restored.isValidIndex(position)) {
                                        restored.setCurrentIndex(position);
                                    }
                                }
                            }

                            if (sameSource) {
                                // keep the restored playlist in the same player state as the service
                                restored.playbackState = audioService.getState();
                            }
                        }

                        if (sameSource) {
                            audioService.setPlaylist(restored);
                            audioService.playerType = 3;
                        }
                    }

                    refreshList();

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.seltetra.radios.de.elsalvador.Radio83048.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner. Load and save errors, an unknown
                // status or a missing status change nothing here.
                String statusString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    } // end of class PlaylistManagerReceiver


    // -----------------------------------------------------------------------------
    // GETTING TRACK INFO
    // -----------------------------------------------------------------------------

    private String describeTrack(AudioItem item) {
        // Builds the share text. Example: title "Song", album "A", artist "B", empty year gives
        // "Song (A, B)". If the item is shareable, " " plus its URI is added. An item without a
        // title contributes its URI alone. A non-empty result is wrapped in the listening_to
        // string.
        String desc = "";

        // A null item yields an empty string, and both share paths then fall back to the station
        // name.
        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    desc = title + " (";

                    if (haveAlbum) {
                        desc += album;

                        if (haveArtist) {
                            desc += ", " + artist;
                        }

                        if (haveYear) {
                            desc += ", " + year;
                        }
                    } else if (haveArtist) {
                        desc += artist;

                        if (haveYear) {
                            desc += ", " + year;
                        }
                    } else if (haveYear) {
                        desc += year;
                    }

                    desc += ")";
                } else {
                    desc = title;
                }

                if (item.hasShareableUri()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }

                    desc += item.uri;
                }
            } else {
                String url = item.uri;

                if ((url != null) && (url.length() > 0)) {
                    desc = item.uri;
                }
            }
        }
        // The non-empty description is passed as the format argument of listening_to, so the final
        // wording comes from that string resource.
        desc = desc.length() > 0 ? getString(R.string.listening_to, desc) : desc;

        return desc;
    }

    
    /**
     * The task and pending-item references are cleared at once on the calling thread. All dialog
     * work is posted to the handler's thread, where the progress dialog is removed, the info
     * fields are filled and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.infoTask = null;
        this.pendingTrackItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {

                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Without stream info, the dialog shows only the item's title and description;
                    // the listener, artist, album and year fields are blanked.
                    if ((info == null) || (info == TrackInfo2.empty())) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackDescription = item.description;
                    } else {
                        String systemEol = System.getProperty("line.separator");
                        // Example: item title "Morning Show" and song title "Track A" give
                        // "Morning Show", two line separators, then "Track A". An empty song title
                        // leaves just the item title.
                        trackTitle = (info.getSongTitle().length() > 0) ? item.title + systemEol + systemEol + info.getSongTitle() : item.title;
                        // Builds five lines: online or offline (any status other than 0 counts as
                        // online), current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, each formatted by its own string resource.
                        trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + systemEol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + systemEol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + systemEol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + systemEol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackDescription = item.description;
                    }

                    trackScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // An empty result for a live stream whose URI differs from lastBadHtml stores
                    // that URI. The next info request for the same stream then shows empty info
                    // straight away instead of fetching again.
                    if (Radio83048.this.hasNewHtml(item.uri) && item.type.isLiveStream()
                            && (info == null || info == TrackInfo2.empty())) {
                        Radio83048.this.lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml. A null URL or the URL stored as
     * lastBadHtml skips the network fetch in onPrepareDialog.
     */
    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        // Runs after the cache service connects, after every player state change and from
        // refreshList. Because onPostExecute checks isCancelled, a run that has been replaced
        // never touches the adapter.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    /**
     * While lastBadHtml is null, every non-null URI counts as new.
     */
    private boolean hasNewHtml(String html) {
        return (html != null) && (! html.equals(lastBadHtml));
    }

    // The track info helpers (Radio83048TrackInfoCallback, Radio83048ShowInfoRunnable) call these while they fill the info dialog's fields
    void clearTrackInfo() {
        // Only the reference is dropped; cancelling a running task is left to the progress
        // dialog's cancel listener and to onDestroy.
        this.infoTask = null;
    }

    void refreshTrackInfoState() {
        // No lookup is pending any more
        this.pendingTrackItem = null;
    }

    void updateTrackViews() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        this.trackScrollY = 0;
    }

    // -----------------------------------------------------------------------------
    // CACHE STATE SYNC
    // -----------------------------------------------------------------------------


    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * both services through it. updateCacheState assigns it just before starting the task.
         */
        Radio83048 activity;

        /**
         * Takes one reading of the playlist and both services at the start, so later changes on
         * the main thread do not switch objects in the middle of a pass. It returns whether any
         * cache entry was changed.
         */
        protected final Object doInBackground(Object ... params) {
            boolean changed = false;
            Playlist playlist = this.activity.playlist;
            AudioCacheService cache = this.activity.audioCacheService;
            AudioService audioService = this.activity.audioService;
            if ((playlist != null) && (cache != null)) {
                // cacheOnWifi holds whether external storage is mounted, and every file-existence
                // check below requires it to be true.
                boolean cacheOnWifi = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                // downloadQueued holds NetworkState.isAvailable(). Queued entries start
                // downloading only while it is true.
                boolean downloadQueued = NetworkState.isAvailable();

                if (audioService != null) {
                    boolean playlistPlayed = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, current is AudioItem.empty(), so no
                    // track of this playlist matches it and none is marked as playing.
                    AudioItem current = playlistPlayed ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {

                        // A replaced or stopped task ends the loop early; whatever was already
                        // changed stays changed.
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean playing = item.isSameAs(current);

                        if (cache.contains(uri)) {
                            CacheItem cacheEntry = cache.getItem(uri);

                            // An entry marked available stays so only while storage is mounted and
                            // its file name is non-empty and exists on disk. Otherwise it is
                            // marked unavailable.
                            if (cacheEntry.cached) {
                                boolean canUseFile =
                                      cacheOnWifi
                                        &&
                                      (cache != null)
                                        &&
                                      (cacheEntry.fileName != null)
                                        &&
                                      (cacheEntry.fileName.length() > 0)
                                        &&
                                      new File(cache.getFilePath(cacheEntry.fileName)).exists();

                                if (! canUseFile) { // no file (or no storage): it's not cached
                                    cache.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                // An entry in the DOWNLOADED state is confirmed as cached when its
                                // file exists, and otherwise reset to NONE. changed is set in both
                                // cases, so the list is redrawn.
                                boolean canUseFile =
                                      cacheOnWifi
                                        &&
                                      (cache != null)
                                        &&
                                      (cacheEntry.fileName != null)
                                        &&
                                      (cacheEntry.fileName.length() > 0)
                                        &&
                                      new File(cache.getFilePath(cacheEntry.fileName)).exists();

                                if (canUseFile) {
                                    cache.setDownloaded(uri, true);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // A queued entry starts a download only for downloadable items that
                            // are not live streams. A PLAYING or STREAMING entry is set to STOPPED
                            // when it is not the service's current track of this playlist.
                            CacheItem.CacheState state = cacheEntry.state;

                            if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                    cache.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (! playlistPlayed || ! playing) {
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track is marked STREAMING or PLAYING according to
                        // isStreaming, or PAUSED, whether or not it already has a cache entry. A
                        // stopped service leaves its mark as it was.
                        if (playlistPlayed && playing) {
                            if (audioService.isPlaying()) {
                                cache.setState(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;

                            } else if (audioService.isPaused()) {
                                cache.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service, only the file checks run and no play-state marks are
                    // set.
                    int count = playlist.size();

                    for (int i = 0; i < count; i++) {

                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (cache.contains(uri)) {
                            CacheItem cacheEntry = cache.getItem(uri);

                            if (cacheEntry.cached) {
                                boolean canUsePlaylist = cacheOnWifi && (cache != null) && (cacheEntry.fileName != null)
                                        && (cacheEntry.fileName.length() > 0) && new File(cache.getFilePath(cacheEntry.fileName)).exists();

                                if (canUsePlaylist) {
                                    continue;
                                }
                                // no file (or no storage): it's not cached
                                cache.setDownloaded(uri, false);
                                changed = true;
                            } else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean canUseFile = cacheOnWifi && (cache != null) && (cacheEntry.fileName != null) && (cacheEntry.fileName.length() > 0) && (new File(cache.getFilePath(cacheEntry.fileName)).exists());
                                if (canUseFile) {
                                    cache.setDownloaded(uri, true);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return new Boolean(changed);
        }
        protected final void onCancelled() {
        }
        /**
         * Redraws the list only when the pass changed something and was not cancelled in the
         * meantime.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
        	if (!isCancelled() && changed && (this.activity.recyclerView != null)) {
        		RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
        	}
        }
    } // end of inner class CacheSyncTask

    // -----------------------------------------------------------------------------
    // RINGTONE / NOTIFICATION / ALARM SOUND
    // -----------------------------------------------------------------------------

    private void saveAsSound(final int type, final int position) {
        // The pending fields are stored first because the dialog callbacks and
        // onRequestPermissionsResult read them later. If storage permission is already granted,
        // the sound is set at once and both fields are reset.
        this.pendingRingtoneType = type;
        this.pendingTrackPosition = position;

        // Without WRITE_EXTERNAL_STORAGE, the system prompt is preceded by an explanation dialog
        // only when the platform says a rationale should be shown. In both cases the sound type
        // doubles as the request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Here we tell user why we need the permission:
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        public final void onClick(DialogInterface dialog, int id) {

                            switch (id) {
                                // The request code is read from pendingRingtoneType when the
                                // button is pressed, not from the argument captured earlier.
                                case AlertDialog.BUTTON_POSITIVE: {

                                    // The result will be received in onRequestPermissionsResult()
                                    ActivityCompat.requestPermissions(Radio83048.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                    break;
                                }

                                // The negative button has no break, so it falls through to the
                                // reset below, as do neutral and unknown ids.
                                case AlertDialog.BUTTON_NEGATIVE: {
                                    // Leave it be
                                }

                                case AlertDialog.BUTTON_NEUTRAL:
                                default: {
                                    pendingRingtoneType = -1;
                                    pendingTrackPosition = -1;
                                }
                            }
                        }
                    },
                    // Cancel: Leave it be
                    new DialogInterface.OnCancelListener() {

                        public final void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackPosition = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }

        } else {
            // Permission granted: proceed
            switch (type) {
                // Example: type 2, REQUEST_FIRST_NOTIFICATION, maps to
                // RingtoneManager.TYPE_NOTIFICATION. Any other value does nothing, but the pending
                // fields are still reset.
                case REQUEST_FIRST_ALARM: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case REQUEST_FIRST_NOTIFICATION: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_FIRST_RINGTONE: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                default: {
                }
            }

            this.pendingRingtoneType = -1;
            this.pendingTrackPosition = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index with a
     * non-null item, then the item type. Each failure shows its own toast, and only a request that
     * passes all of them reaches SetRingtoneService.
     */
    private void setAsSound(int position, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

        	AudioItem sourcePlaylistItem = null;
    		if (this.playlist != null) {
    			if (playlist.isValidIndex(position)) {
    				sourcePlaylistItem = playlist.getItem(position);
    			}
    			
    			if (sourcePlaylistItem != null) {

                    // Live streams cannot be used as sounds, and the toast names the sound type
                    // through soundTypeName.
                    if (sourcePlaylistItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (! hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // A ringtone additionally needs telephony; notification and alarm sounds
                        // do not.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

                        // The service receives the item, the playlist's folder and the
                        // RingtoneManager type, and reports back through the RINGTONE_SET or ERROR
                        // broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", sourcePlaylistItem);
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
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }


    // -----------------------------------------------------------------------------
    // EVENT HANDLERS
    // -----------------------------------------------------------------------------


    public void onClick(View view) {

    	if (view != null) {
    	    int viewId = view.getId();

            // Play first hands the activity's playlist to the service, then sends the play action
            // with the list's current index, or 0 without a list. Playback therefore always starts
            // on this station's tracks, even if the service held another list.
            if (viewId == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }else if (viewId == R.id.pause) {

                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {

                // While the service plays this list, previous and next go to the service.
                // Otherwise they only move the list's current index and redraw the rows, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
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
            } else if (viewId == R.id.next) {

                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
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
            } else if (viewId == R.id.indicator_shuffle) {

            	// Any mode other than SEQUENTIAL counts as on, so a click switches it back to
            	// SEQUENTIAL.
            	if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            	} else {
            		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            	}
            } else if (viewId == R.id.indicator_repeat) {
            	// Repeat mode click handler: off / current / all
            	Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the playlist's
                // mode, or from OFF when there is no playlist.
                switch (repeatMode) {

                   case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                }
            }

        }
    }


    /**
     * The mode is written to the activity's playlist and to the service's playlist, which may be
     * the same object, and then persisted so getPlaybackMode returns it from now on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {

    	if (this.playlist != null) {
    		this.playlist.shuffleMode = mode;
    	}

        Playlist servicePlaylist = null;

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

    	if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = mode;
    	}
    	
    	SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
    			editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
    		}
        }

        // The menu paths pass null and the toolbar paths pass a message, so only the toolbar paths
        // show a toast.
        if (message != null) {
        	if (message.length() > 0) {
        		showToast(message);
        	}
        }
	}


    /**
     * The service is told through setRepeatMode rather than by writing its playlist directly. The
     * stored REPEAT_MODE is what the playlist-manager handlers apply to each newly loaded or
     * expanded list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
    		this.playlist.repeatMode = mode;
    	}
    	
    	SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
    			editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
    		}
        }
        
        if (message != null) {
        	if (message.length() > 0) {
        		showToast(message);
        	}
        }
	}

    
    @Override
    public final void onItemClick(int position) {
    	// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    	if (position < 0) {
    		return;
    	}
    	
    	playTrack(position);
    	
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }
    

    /**
     * The group id selects the action and the item id is the row position, as set up in
     * onCreateItemContextMenu. An item id of -1 and any unknown group go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem track;
    	int key = item.getItemId();

        if (key == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group) {
            case 1: {
                if (ringtoneAllowed) {
                    // On systems that require it, the write-settings grant is obtained first
                    // through requestWriteSettings, and onActivityResult resumes with saveAsSound.
                    // saveAsSound may then still ask for storage permission.
                    if (canWriteSettings()) {
                        saveAsSound(REQUEST_FIRST_RINGTONE, key);
                    } else {
                        requestWriteSettings(REQUEST_FIRST_RINGTONE, key);
                    }

                    return true;
                }

                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveAsSound(REQUEST_FIRST_NOTIFICATION, key);
                    } else {
                        requestWriteSettings(REQUEST_FIRST_NOTIFICATION, key);
                    }

                    return true;
                }

                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveAsSound(REQUEST_FIRST_ALARM, key);
                    } else {
                        requestWriteSettings(REQUEST_FIRST_ALARM, key);
                    }

                    return true;
                }

                break;
            }
            case 4: {
                if (shareAllowed) {
                    AudioItem sourceItem = null;
                    Intent intent = null;

                    if (this.playlist != null) {
                        sourceItem = this.playlist.getItem(key);
                        if (sourceItem != null) {
                            String message = describeTrack(sourceItem);

                            // When describeTrack yields nothing, the share text names the default
                            // station instead.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(this, defaultStationId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }

                    return true;
                }

                break;
            }
            // Both branches below do the same thing. Whether to fetch from a stream, an asset or a
            // remote file is decided in onPrepareDialog, which reads pendingTrackItem.
            case 6: {
                // Track info item from the context menu

                if (this.playlist != null) {
                    track = this.playlist.getItem(key);

                    if (track != null) {
                        if (track.type.isLiveStream()) {
                            // stream
                            this.pendingTrackItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        } else {
                            // something else - show from metadata
                            this.pendingTrackItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }

                return true;
            }
            case 11: {
                // Download the track and play it when done
                if (this.playlist != null) {
                    track = this.playlist.getItem(key);
                    if ((track != null) && track.isDownloadable()) {
                        if (track.type.isLiveStream()) {
                            // no point - live stream
                        } else {
                            // Builds a service PendingIntent that plays this position of this
                            // playlist once its download finishes. It also carries a nested
                            // PendingIntent that reloads Radio83048_playlist.json, presumably so
                            // the service can get the list back when needed.
                            PendingIntent playIntent = null;
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(), because PendingIntents that differ only in their
                            // extras would otherwise match the same existing one.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;
                            Intent playerIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
                            playerIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", key);
                            playerIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playerIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playerIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio83048_PlaylistManager.getActionPrefix());
                            if ((title != null) && (! title.isEmpty())) {
                                playerIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio83048_PlaylistManager.createLoadIntent(this, "Radio83048_playlist.json");
                            playerIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            playIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);
                            if (playIntent != null) {
                                // With the cache service bound, it is called directly. Without it,
                                // a DOWNLOAD intent carrying the URI and the auto-play
                                // PendingIntent starts the service instead.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(track.uri, false, true, playIntent);
                                } else {
                                    // create intent
                                    Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            }
            // Same download path without auto-play: the cache service is called directly or
            // started with AUTOPLAY set to false.
            case 12: {
                // Download the track without playing it
                if (this.playlist != null) {
                    track = this.playlist.getItem(key);
                    if ((track != null) && track.isDownloadable()) {
                        if (track.type.isLiveStream()) {
                            // no point - live stream
                        } else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(track.uri);
                            } else {
                                // create intent
                                Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", track.uri);
                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                return true;
            }
            // Cancelling needs a bound cache service; without one the case falls through to the
            // final return.
            case 13: {
                // Cancel downloading.
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    track = this.playlist.getItem(key);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            }
            case 14: {
                // Play the track - specific track in this playlist
                playTrack(key);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }
            case 15: {
                // Play the track - specific track in this playlist
                playTrack(key);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop from the menu act only when the service is playing this playlist and
            // the row is its current track.
            case 16: {
                // pause from context
                if ((this.audioService != null) && (this.playlist != null)) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(key)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 17: {
                // stop from context
                if ((this.audioService != null) && (this.playlist != null)) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(key)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 18: {
                boolean removed = false;

                if ((this.audioService != null) && (this.playlist != null)) {
                    // When the row is the current track, playback is stopped before the cache
                    // service sets the track's count to 0. Any other track only has its count
                    // reset, and only when the cache service is bound.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(key)) {
                        // stop playback
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();

                        if (this.audioCacheService != null) {
                            this.audioCacheService.setCount(this.playlist.getUri(key), 0);
                        }

                        removed = true;
                    } else {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setCount(this.playlist.getUri(key), 0);
                            removed = true;
                        }
                    }

                    // When the adapter is null the method still returns true, through the final
                    // return after the switch.
                    if (removed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            }
            case 19: {
                // Delete cached track from device
                if (this.playlist != null) {
                    track = this.playlist.getItem(key);
                    if (track != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFile(track.uri);
                            return true;
                        } else {
                            // create intent
                            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", track.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every recognised group ends here or returns true earlier, so only an item id of -1 or an
        // unknown group reaches the superclass.
        return true;
    }


    /**
     * Exactly one of the play and pause buttons is shown.
     */
    private void updatePlayButtons(final boolean playing) {
        // Example: playing is true but the service is playing another station's list, so the play
        // button stays visible here.
        boolean started = playing && isPlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if (this.playButton != null) {

            if (started) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {

            if (started) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Repeat items require a playlist. The shuffle items change the mode but leave handled false,
     * so the superclass also sees them. Every other recognised item is fully handled here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int key = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (key) {
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }


            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode,  null);
                break;
            }

			
            case R.id.stop: {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            	handled = true;
            	break;
            }

            // This item always shows the no_current_track toast.
            case R.id.goto_current_track: {
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	handled = true;
            	break;
            }


            case R.id.share: {
                String message = "";

                // The service's now-playing text is used unless it is the no_track placeholder,
                // and the current item's URI is added when it is shareable.
                if ((this.audioService != null) && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText(); // now playing text
                    if ((title != null) && (title.length() > 0) && (! title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.hasShareableUri()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += current.uri;
                        }
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    // Without a service track, the playlist's current item is described instead.
                    message = describeTrack(playlist.getCurrentItem());
                }
                // If neither source gives any text, the default station's name is shared.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, defaultStationId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
            }
            // The scroll position is saved first so refreshList can restore it after the expanded
            // playlist arrives.
            case R.id.refresh: 
				savePosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;


            default:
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
    


    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, the share action is pinned to the toolbar with its share icon; otherwise
        // it is removed from the menu.
        if (this.shareVisible) {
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

        // The refresh item is kept only when refreshNeeded. A spinner requested earlier starts now
        // that the item exists.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.progressPending) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Does nothing unless the service is bound and playing this playlist. The title is written
     * only while titleView is null, which happens after playTrack or onStop cleared it.
     */
    private void updatePlaybackUi() {

        if (audioService != null) {

            if (isPlayingPlaylist()) {
                if (audioService.hasTrack()) {

                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    // Pending ticks are removed before reposting, so only one progressUpdater
                    // chain runs on this view.
                    if (audioService.isPlaying()) {

                        if (timeCurrentView != null) {
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000); // update again in 1 second
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }


    /**
     * The request codes are the sound types passed to requestPermissions. An empty result array
     * means the user dismissed the prompt, and nothing happens.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A grant goes straight to setAsSound without checking write-settings again. The pending
        // fields are reset afterwards on every path, including the superclass path.
        switch (requestCode) {

            case REQUEST_FIRST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_FIRST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_FIRST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackPosition = -1;
    }


    // =============================================================================
    // HELPERS
    // =============================================================================

    private void playTrack(int position) {

        // The current index is set before the service is involved, so the list highlights the
        // chosen row even when no service is bound.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // The track is taken from the adapter, not from the playlist, so nothing is played until
        // the adapter exists and has an item at that position.
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached view makes updatePlaybackUi look it up again and show the
                // new title.
                titleView = null;

                // If the service is not bound yet, it is bound with the same play intent, and the
                // UI refresh then comes from onServiceConnected.
                if (! serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }


    private void setTitleText(String text) {

        // Stored even when the view cannot be found, because the saved instance state and the
        // Stopped handler read it.
        this.statusText = text;

        if (this.titleView == null) {
            this.titleView = (TextView)findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }


    /**
     * Finds the time view on first use and afterwards only sets its text; a layout without it is
     * tolerated.
     */
    private void setTimeText(String text) {

        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }


    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        String typeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * True only when a service is bound, a playlist exists and the service's playlist comes from
     * the same source. Most UI reactions to the service are gated on it.
     */
    private boolean isPlayingPlaylist() {
        boolean result = this.audioService != null &&
            this.playlist != null &&
            this.playlist.isSameAs(this.audioService.getPlaylist());

        return result;
    }


    // -----------------------------------------------------------------------------
    // ACTION HELPERS - manage refresh indicator on the ActionBar
    // -----------------------------------------------------------------------------

    private void startRefreshSpinner() {

        // If the menu has not been created yet, the request is recorded in progressPending and
        // onCreateOptionsMenu starts the spinner later.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        } else {
            this.progressPending = true; // will start in onCreateOptionsMenu()
        }
    }


    private void stopRefreshSpinner() {

        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        // Cleared even when there was no menu item, so a stop always wins over a spinner request
        // still waiting for the menu.
        this.progressPending = false;
    }


    /**
     * Settings.System.canWrite exists from API 23 on; below that, writing settings counts as
     * allowed.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Radio83048.this);
        } else {
            return true;
        }
    }


    /**
     * Stores the request, then offers to open the system write-settings screen for this package.
     * onActivityResult picks the request up again when the user comes back.
     */
    private void requestWriteSettings(final int type, final int position) {
        this.pendingRingtoneType = type;
        this.pendingTrackPosition = position;
        this.showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                public final void onClick(DialogInterface dialog, int id) {

                    switch (id) {

                        case AlertDialog.BUTTON_POSITIVE: {
                            // Return to us from Android Settings activity
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI makes the settings screen open on this
                            // application's own entry.
                            intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                            startActivityForResult(intent, REQUEST_SYSTEM_PERMISSION_WRITE);
                            break;
                        }

                        // Negative has no break either, so it falls through to the reset, as do
                        // neutral and unknown ids.
                        case AlertDialog.BUTTON_NEGATIVE: {
                            // Leave it be
                        }

                        case AlertDialog.BUTTON_NEUTRAL:
                        default: {
                            pendingRingtoneType = -1;
                            pendingTrackPosition = -1;
                        }
                    }
                }
            },
            // Cancel: Leave it be
            new DialogInterface.OnCancelListener() {

                public final void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackPosition = -1;
                }
            }
        );
    }


    /**
     * The settings screen is not relied on for its result code; the grant is checked again
     * directly. Only a request whose type and position are both set is resumed.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_SYSTEM_PERMISSION_WRITE: {
                // Came back from Settings

                if (canWriteSettings()) {
                    // We have permission

                    if ((this.pendingRingtoneType != -1) && (this.pendingTrackPosition != -1)) {
                        // saveAsSound may still ask for storage permission before the sound is
                        // actually set.
                        saveAsSound(this.pendingRingtoneType, this.pendingTrackPosition);
                    }
                } else {
                    this.pendingRingtoneType = -1;
                    this.pendingTrackPosition = -1;
                }
                break;
            }

            default: {
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // The same listener serves both buttons; it tells them apart by the button id it receives.
        AlertDialog listDialog = dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        listDialog.show();
    }


    /**
     * A missing TelephonyManager counts as having telephony, while a phone type of PHONE_TYPE_NONE
     * counts as not having it.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean status = tm == null;

        if (! status) {
            status = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return status;
    }


    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }

    }


    /**
     * Creates the adapter on first use, with the activity as all three listeners and this
     * station's row layout; later calls only swap its playlist. It then resyncs the cache states,
     * restores the saved scroll position and handles pending auto-play.
     */
    private void refreshList() {

        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio83048));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        updateCacheState();

        // set scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
        	// listIndex defaults to 0, so a first start scrolls to the top.
        	int index = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        if ((this.playlist != null) && (this.audioService != null)) {

            if (this.autoPlayTrack >= 0) {
                boolean playing = this.playlist.isSameAs(this.audioService.getPlaylist());

                // Example: autoPlayTrack is 3 and the service is stopped, so track 3 plays. If the
                // service is paused on this same list, nothing plays. In both cases the request is
                // then cleared.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && ! playing)) {
                    // Play if stopped or paused on another playlist
                    playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
                this.playFirstOnConnect = false;
            } else if (this.playFirstOnConnect) {
                // The play-first flag follows the same rule as auto-play, but always starts at
                // track 0.
                boolean playing = this.playlist.isSameAs(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && ! playing)) {
                    playTrack(0);
                }

                this.playFirstOnConnect = false;
            }
        }
    }

    // -----------------------------------------------------------------------------
    // FRAGMENT / ACTIVITY LIFE CYCLE EVENT HANDLERS
    // -----------------------------------------------------------------------------

    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: controls are inflated before the buttons are looked up, saved state
        // is restored before the playlist is chosen, and the auto-play extra is read before a load
        // or build can consume it.
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
               

        setToolbarTitle(R.string.Radio83048_activity_title);


        // -----------------------------------------------------------------------------
        // CONTROLS
        // -----------------------------------------------------------------------------

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

        // The controls ViewStub is given the radio controls layout. Setting NO_ID keeps the
        // inflated view's own id, so the controls can still be found as music_controls.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }


        // -----------------------------------------------------------------------------
        // LIST
        // -----------------------------------------------------------------------------

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list layout must contain the recycler view; it is used without a null check.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);


        if (this.defaultStationId == -1) {
            // read id from resources
            this.defaultStationId = StationNames.getDefaultIndex(this);
        }


        // -----------------------------------------------------------------------------
        // SAVED INSTANCE STATE
        // -----------------------------------------------------------------------------

        boolean haveTrackInfo = false;
        // Restores the info-dialog fields, the title text and the refresh flags, so a recreated
        // activity resumes the same dialog and spinner state.
        if (savedInstanceState != null) {

            haveTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = haveTrackInfo;

			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A lookup that was still running counts as saved track info, which makes the playlist
            // load below accept a stored file of any age.
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                haveTrackInfo = true;
            }
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        // -----------------------------------------------------------------------------
        // INTENT EXTRAS
        // -----------------------------------------------------------------------------

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstOnConnect = false;

        // When the manager is not already loading or expanding, the playlist is either loaded from
        // the stored file or built from the resource arrays right here.
        if (! Radio83048_PlaylistManager.isLoadingOrExpanding(this)) {
        	this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio83048_track_types, R.array.Radio83048_track_files);

            if (this.playlistExpandable) {
                this.refreshNeeded = true;

                // 86400000 ms is one day (24 × 60 × 60 × 1000). With saved track info, 0 is passed
                // instead.
                long accept = haveTrackInfo ? 0L : 86400000L;
                loadPlaylist(accept);
            } else {
                // A non-expandable station builds its playlist synchronously from the four
                // resource arrays and shows it at once.
                Playlist.PlaylistExpander parser = new Playlist.PlaylistExpander(this);
                parser.name = "Radio83048/" + "radio_playlist_416339_432666_83048";
                parser = parser.fromResources(this, R.array.Radio83048_track_files, R.array.Radio83048_track_titles,
                        R.array.Radio83048_track_descriptions, R.array.Radio83048_track_types);
                parser.source = Playlist.PlaylistSource.AUTOMATIC;
                parser.shuffleMode = getPlaybackMode();
                parser.repeatMode = Playlist.RepeatMode.OFF;
                parser.ownerClassName = this.getClass().getName();

                this.playlist = parser.build();
                refreshList();
            }
		} else {
            // the playlist arrives later through the playlist manager broadcast
            if (savedInstanceState == null) {
                // The manager is busy, so the playlist arrives later by broadcast. A fresh start
                // still computes the expandable flags, while a recreated activity keeps its
                // restored ones.
                this.refreshNeeded = Playlist.isExpandable(this, R.array.Radio83048_track_types, R.array.Radio83048_track_files);
                this.playlistExpandable = this.refreshNeeded;
            }

            // A spinner is shown only while the manager is expanding, not while it is loading.
            if (Radio83048_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    /**
     * Saves what onCreate restores, under the same keys. The scroll offset is read from the live
     * dialog only while it is showing.
     */
    @SuppressWarnings("deprecation")
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);

        if (this.trackInfoShowing && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackScrollY);
            }
        }

		savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }
    
    
    /**
     * The scroll position is saved on every pause, so refreshList can restore it later.
     */
    protected void onPause() {
		super.onPause();
        savePosition();
        this.retainedInstance = false;
	}
    

	/**
	 * Only expandable stations react. EXPANDED leads to expanding again, SAVED to loading a file
	 * up to one day old, and any other status leaves the list as it is.
	 */
	protected void onRestart() {
		super.onRestart();

        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio83048_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                this.loadPlaylist(maxAge);
            }
        }
    }


    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    protected void onResume() {
		super.onResume();


    }

    /**
     * Flags that a configuration change is in progress; onPause resets the flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE flag creates service automatically if it does not exist yet
        if (! this.serviceBound && ! this.serviceBindRequested) {
            // The request flag is set before bindService, so a second onStart or a playTrack
            // before the connection arrives does not bind twice.
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (! this.cacheBound) {
            // The bind result is kept, so a failed bind lets the next onStart try again.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                // Registered with LocalBroadcastManager, so only broadcasts sent inside this
                // process reach these receivers.
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        // The playlist receiver is registered in onStart, so a playlist load or expansion started
        // in onCreate can be answered once the activity is started.
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83048.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83048.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Refresh UI based on current service state and playlist
        updatePlaybackUi();
    }    
    
    
	/**
	 * Reverses onStart. The playlist is saved, the sync task cancelled, both services unbound, all
	 * three receivers unregistered, timers stopped, cached views cleared and the spinner stopped.
	 */
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (this.playlistExpandable && ! Radio83048_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The blinker and the progress ticker stop here; onStart and the service
        // connection start them again.
        if ((this.blinker != null) && (this.timeCurrentView != null)) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }

        // Clearing these references makes the next start look the views up again.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
	}


    /**
     * A running info fetch is cancelled so it cannot report back to a destroyed activity.
     */
    protected void onDestroy() {

        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }


    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Reachability is answered by the shared static themeChecker for the "material" key.
     */
    protected boolean isParentReachable() {
        boolean reachable = themeChecker.isReachable(this, "material");
        return reachable;
    }


    protected boolean isToolbarEnabled() {
        return true;
    }


    protected void onUserLeaveHint() {
    }


    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    public String[] getParentClassNamesArray() {
        String[] parentNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentNames;
    }


    protected boolean isDetailActivity() {
        return false;
    }


    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    // -----------------------------------------------------------------------------
    // TOOLBAR COLORS
    // -----------------------------------------------------------------------------

    protected void onToolbarSwatchReady(int swatch, int textColor) {

        // A swatch of -1 means none, and the controls keep their background. The text color is
        // applied either way, and -1 there falls back to the theme.
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarSwatch);
            }
        }

        applyToolbarColors(textColor);
    }


    @SuppressWarnings("deprecation")
    private void applyToolbarColors(int textColor) {

        // The control color comes from the given text color, or from the toolbar theme's text
        // color when -1 is passed. If the theme cannot be resolved, the previous value is kept.
        if (textColor == -1) {
            int swatchTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (swatchTheme != 0) {
                this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, swatchTheme));
            }
        } else {
            this.controlColor = textColor;
        }

        this.controlColorDark = this.controlColor;

        // The theme id is looked up again so the accent color can replace controlColorDark. When
        // the theme is missing, controlColorDark stays equal to controlColor.
        int swatchTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (swatchTheme != 0) {
            this.controlColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, swatchTheme), this.controlColor);
        }

        ImageView imageView;
        TextView textView;

        imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            // SRC_IN keeps each icon's shape and replaces its color with the control color.
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }

       	imageView = (ImageView)findViewById(R.id.stop);

       	if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }


    // -----------------------------------------------------------------------------
    // DIALOGS
    // -----------------------------------------------------------------------------

    protected Dialog onCreateDialog(int id) {

        // Creates the two managed dialogs; every other id is handled by the superclass.
        switch (id) {
            case DIALOG_TRACK_INFO: {
				// The view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

                        // OK and cancel both clear trackInfoShowing, so a later prepare call or
                        // saved state no longer treats the dialog as open.
                        public final void onClick(DialogInterface dialog, int which) {
                            Radio83048.this.trackInfoShowing = false;
                        }
                    }).setOnCancelListener(
					new DialogInterface.OnCancelListener() {

                		public final void onCancel(DialogInterface dialog) {
                    	    Radio83048.this.trackInfoShowing = false;
                		}
            		}).create();
            }

            // An indeterminate progress dialog. Cancelling it stops a running fetch and removes
            // the dialog, so the next showDialog creates a new one.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {

                        // With no running task, cancelling only dismisses the dialog and leaves
                        // pendingTrackItem set.
                        public final void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                return progressDialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }


    /**
     * Runs every time a managed dialog is shown, so the info dialog is refilled from the current
     * fields and each progress dialog starts a new fetch.
     */
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {

                // A dialog that is not marked as showing, for example one the system re-shows
                // after trackInfoShowing was cleared, is not refilled.
                if (! this.trackInfoShowing) {
                    return;
                }

                if (this.trackInfoView != null) {
                    TextView textView;
                    textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                    	// An empty title shows the track_has_no_title text instead.
                    	if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        	textView.setText(this.trackTitle);
                        } else {
                        	textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

                    // Each section below hides its heading, divider and text together when its
                    // field is empty, so no blank headings remain.
                    if ((this.trackArtist != null) && (this.trackArtist.length() > 0)) {

                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);

                    if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0)) {

                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackYear != null) && (this.trackYear.length() > 0)) {

                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    
                    if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0)) {

                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);

                    if ((this.trackDescription != null) && (this.trackDescription.length() > 0)) {

                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // restore the scroll position of the info text
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll restore is posted so it runs after the new text has
                                // been laid out. It is done only when there is a description.
                                scrollView.post(new Runnable() {

                                    public final void run() {
                                        scrollView.scrollTo(0, Radio83048.this.trackScrollY);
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

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Chooses how to fetch info for the pending track: live streams use
                // StreamInfoTask, asset tracks AssetInfoTask and other tracks RemoteInfoTask. Each
                // reports back through a listener that leads to showTrackInfo.
                final AudioItem track = this.pendingTrackItem;

                if (track != null) {

                    // A stream URI that already returned empty info skips the network and shows
                    // empty info directly.
                    if (track.type.isLiveStream()) {
                        // stream
						if (this.hasNewHtml(track.uri)) {
            				// The task is stored in infoTask so that cancelling the progress
            				// dialog can stop it.
            				this.pendingTrackItem = track;
                            StreamInfoTask.AudioLoadListener listener = new Radio83048AudioLoadListener(this, track);
							StreamInfoTask task = new StreamInfoTask(listener);
							this.infoTask = task;
							task.execute(track.uri);
                        } else {
                            // showTrackInfo posts its work to the handler, so the progress dialog
                            // is removed after this prepare call returns.
                            showTrackInfo(track, TrackInfo2.empty());
                        }
                    } else {
                        // something else
                        this.pendingTrackItem = track;
                        // Non-stream tracks keep pendingTrackItem set while the metadata task
                        // runs, which lets onSaveInstanceState preserve the request.
                        AssetFileDescriptor afd = null;
                        TrackInfoCallback listener = new Radio83048TrackInfoCallback(this, track);

                        if (track.isAsset()) {
                            // asset
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            this.infoTask = assetTask;

                            try {
                                String originalPath = track.uri;
                                String assetRoot = playlist != null ? playlist.folder : null;
                                // Asset paths are resolved under the playlist's folder when it is
                                // set. Example: folder "music" and URI "a.mp3" open "music/a.mp3";
                                // with no folder, "a.mp3" opens as is.
                                String assetPath = ((assetRoot != null) && ! "".equals(assetRoot)) ? assetRoot + "/" + originalPath : originalPath;
                                afd = getAssets().openFd(assetPath);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the task and request are
                                // dropped and Radio83048ShowInfoRunnable is posted to the handler.
                                e.printStackTrace();
                                this.infoTask = null;
                                this.pendingTrackItem = null;

    							if (this.handler != null) {
                            		this.handler.post(new Radio83048ShowInfoRunnable(this, track));
								}
                            }
                        } else {
                            // remote file
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            this.infoTask = remoteTask;
                            // Any other track is treated as a remote file, and its URI goes to
                            // RemoteInfoTask.
                            remoteTask.execute(track.uri);
                        }
                    }
                } else {
					// With nothing to fetch, the progress dialog is removed through the handler,
					// so the removal runs after this prepare call returns, and a toast says so.
					if (this.handler != null) {
                    	// Without a pending track, for example after a cancel cleared it,
                    	// Radio83048ErrorRunnable is posted instead.
                    	this.handler.post(new Radio83048ErrorRunnable(this));
					}
                }

                break;
            }

            default: {
                break;
            }
        } // switch
    } // onPrepareDialog

}
