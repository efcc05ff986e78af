/*
 * Runs one station's audio screen: a RecyclerView of playlist rows, play, pause and stop controls,
 * per-row context-menu actions, and dialogs for track details. In onStart it binds AudioService
 * for playback and AudioCacheService for download records, and registers local receivers for their
 * broadcasts and for Radio83041_PlaylistManager; onStop undoes all of that. The playlist is either
 * built at once from resource arrays or, when expandable, loaded, expanded and saved by the
 * manager service, whose broadcasts replace currentPlaylist and hand it to the audio service.
 * PlaylistCacheTask reconciles cache records with files on disk and with playback state off the
 * main thread, then redraws the rows.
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
import android.text.format.DateUtils;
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
 * Serves as the click listener for the control buttons and as the item and context-menu listener
 * for the adapter rows. onClick dispatches on the view id. onContextItemSelected dispatches on the
 * menu group id and reads the row index from the menu item id, which is how
 * onCreateItemContextMenu encodes it.
 */
public class Radio83041 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one checker; only isParentReachable
     * consults it.
     */
    private static AndromoActivity.ActivityChecker navigationHelper = new AndromoActivity.ActivityChecker();
    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex. The
     * share actions use it for their fallback "listening to" text when a track gives no
     * description.
     */
    int stationId = -1;
    /**
     * pendingType and pendingIndex carry a context-menu request across a permission dialog or a
     * trip to the system settings screen. The type is 1 for ringtone, 2 for notification sound and
     * 3 for alarm, and it doubles as the permission request code. -1 in either field means nothing
     * is pending, and every outcome path resets both to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart. The service calls in this class set the
     * service's own playerType to 3 directly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is kept and reused by showToast, so a new shuffle or repeat message replaces the
     * text of the toast already on screen instead of queueing another.
     */
    private Toast toast = null;

    /**
     * The starting values only hold until onCreate calls applyColors, which takes primaryColor
     * from the toolbar theme or from a given color and derives accentColor from it.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected and onCreateOptionsMenu honour. Ringtone, notification and alarm start
     * switched off; the share entries start on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding becomes true as soon as
     * bindService is requested, so onStart does not bind a second time while the connection is
     * still pending. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Receivers registered through this manager only get broadcasts sent within this app's
     * process. It is obtained in onCreate, before onStart first uses it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null whenever that receiver is not registered. onStart creates and
     * registers it only when it is null, and onStop unregisters it and sets it back to null, so
     * registrations never pile up across start/stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Found lazily by setTimeText. blinkVisible is the visibility that the next blink tick will
     * apply to this view.
     */
    private TextView timeCurrentView;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the dialog switch in loadTrackInfo, run on the main thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row to auto-play, read from the launch intent's "AutoPlayTrack" extra on a fresh start. It
     * is used once, when both the service and the playlist are present (in onServiceConnected or
     * updateAdapter), and then reset to -1.
     */
    private int autoPlayIndex = -1;
    private boolean autoPlayFirst;
    /**
     * Chooses how the playlist is obtained: true routes it through the playlist manager service
     * (load, expand, save) and shows the refresh menu item; false builds it directly from
     * resources in onCreate. It is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the refresh menu item, or null before the menu exists or when refresh is not
     * offered. needRefreshAction decides whether the menu keeps that item. startProgressWhenReady
     * records that an expansion began before the menu existed, so onCreateOptionsMenu expands the
     * item's action view once it can.
     */
    private MenuItem refreshItem;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * The activity's playlist. When it matches the service's playlist, onServiceConnected replaces
     * it with the service's own instance, so both then share one current index and one set of
     * modes.
     */
    private Playlist currentPlaylist;
    /**
     * Set in onServiceConnected and cleared in onDestroy. onServiceDisconnected leaves it in
     * place.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;
    private boolean cacheBound;
    /**
     * The running reconciliation task, if any. updateCacheState cancels it before starting a new
     * one, and onStop cancels it.
     */
    private PlaylistCacheTask cacheTask;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Mirrors the text last put in the title view, even when that view cannot be found. It is
     * saved across recreation and compared with the no_track string so a "No Track" title is not
     * blanked.
     */
    private String statusText;

    /**
     * showingTrackInfo is true while info dialog 2 is up; the OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Kept so onPrepareDialog can fill the sections of dialog 2 and onSaveInstanceState can read
     * its scroll position.
     */
    private View trackInfoView; // Inflated view for the track info.
    /**
     * The trackInfo strings below are what dialog 2 shows. fillTrackInfo sets them and they
     * survive recreation through the saved instance state. An empty or null string hides that
     * section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup for this item is requested or running. It is saved as
     * "GettingTrackInfo", so a recreated activity can start the lookup again.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. Canceling progress dialog 3 cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream for which the lookup came back with no metadata;
     * isDifferentFromLastBad uses it to skip a repeat lookup. Being volatile, a write to it is
     * seen by other threads without locking.
     */
    volatile String lastBadHtml;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    @Override
    public void onItemClick(final int index) {
        // A negative index, such as -1, is ignored.
        if (index < 0) {
            return;
        }
        // User has selected the track in clicking the item in the recycler view.
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id chosen here is the action code that onContextItemSelected switches on: 6 for
     * track info, 1 for ringtone, 2 for notification sound, 3 for alarm and 4 for share. The row
     * index goes in as the item id, which is how the handler finds the track again. Nothing is
     * added when there is no playlist or the index is out of range.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is only offered when the row has an item; a null item leaves just the
                // generic menu title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check setRingtone repeats
            // before it starts the service.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns true when the TelephonyManager is unavailable (null). It returns false only when the
     * phone type is PHONE_TYPE_NONE, as on a device with no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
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

    /**
     * Reacts to the playlist manager's results. LOADED adopts the loaded playlist, applies the
     * stored repeat and shuffle modes, syncs it with the service, refreshes the list and saves it
     * back. NOT_LOADED falls back to expanding from the resource arrays. EXPANDED adopts the
     * result without saving here, because expandPlaylist already asked the manager to save after
     * expanding, and it also stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.Radio83041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before currentPlaylist is replaced, so it compares the service's
                // playlist with the old activity playlist. A service that has no playlist, or the
                // same one, gets the new playlist. A service holding another screen's list is left
                // alone.
                boolean setAudio = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                // setRepeatMode stores the repeat mode as the enum name under "REPEAT_MODE". When
                // nothing is stored the mode is OFF, and a stored name that is not a constant
                // makes valueOf throw.
                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The playlist comes back through the manager's static holder, not through the
                // intent.
                Playlist loadedPlaylist = Radio83041_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Copies the service's current index and playback state onto the new playlist
                    // when both hold the same tracks, then sets the playlist on the service.
                    syncPlaylist(currentPlaylist);
                    updateAdapter();
                    // Writes the adopted playlist back with the repeat and shuffle modes just
                    // applied to it.
                    savePlaylist();
                    if (setAudio) {
                        audioService.setPlaylist(currentPlaylist);
                        // The player type value 3 is set on the service each time this class hands
                        // it a playlist.
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // When this playlist is paused in the service, the time display starts
                    // blinking again.
                    if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio83041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays;
                // expandPlaylist also shows the refresh progress.
                expandPlaylist();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setAudio = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio83041_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    updateAdapter();
                    if (setAudio) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returned no playlist, so the refresh progress stops
                // in every case.
                clearRefreshState();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.seltetra.radios.de.elsalvador.Radio83041.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a PlaylistStatus name; valueOf throws on a name that is
                // not a constant.
                String statusName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expansion has progress to stop. This case then falls
                            // into default, which only breaks.
                            clearRefreshState();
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
     * Updates the controls from audio service broadcasts. Each broadcast is ignored unless the
     * service's playlist matches this activity's, so playback started from another screen does not
     * touch this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing puts the now-playing text in the title, shows the pause button,
                    // stops blinking and zeroes the position before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the position and shows the play button. The title is
                        // blanked unless it reads "No Track", which stays.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Keep the title text as "No Track" if it shows that.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the title and time from the service and starts the
                        // progress ticker.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused shows the play button and flashes the frozen time.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn and the cache task runs again, so
                // each row's state matches the new playback state. recyclerView is assumed to have
                // been set in onCreate.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                // The radio controls layout may have no seek bar. In that case only the time text
                // follows the position, as in the live-stream branch below.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    // The position is an integer from the broadcast, formatted by TimeFormatter; 0
                    // is used when the extra is missing.
                    setTimeText(TimeFormatter.format(value));
                } else { // Live radio stream
                    int value = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(value));
                }
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes "No Track". A real text is still blanked when
                // the service is stopped and the title is not already "No Track", which matches
                // the Stopped case above: with the service stopped and the title "Station X", an
                // incoming "Song" is shown as "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Keep the title text as "No Track" if it shows that.
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                // A service error message takes the place of the title; a broadcast with no
                // message changes nothing.
                String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * On connect it adopts the service, refreshes the now-playing display and reconciles
     * playlists. If the service has no playlist or an empty one, it gets ours. If the two match,
     * we adopt the service's instance and point the adapter at it, so both show the same index and
     * state. Any auto-play request pending from the launch intent runs last.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) service;
            // The reference may return null; the checks below tolerate a null audioService.
            audioService = binder.serviceReference.get();
            serviceBound = true;
            updateNowPlaying(); // See if we have anything to report to the audio UI.
            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (currentPlaylist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // Auto-play is turned off on every hand-over, so starting playback is left to
                // playTrack or an explicit play action.
                if (servicePlaylist == null || servicePlaylist.size() == 0) { // Activity has a playlist, and the service does not.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.matches(servicePlaylist)) {
                    // Activity and service have the same audio, so use the service's playlist.
                    currentPlaylist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Plays the requested row only when the service is stopped, or is paused on a
                // different playlist; a track already playing or paused on this list is not
                // interrupted. For example, launched with AutoPlayTrack 2 while the service is
                // stopped, this plays row 2. The request is cleared either way.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the bound flag is cleared here; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, cache records from the shared "audio_cache.dat" are merged in first, and then
     * this activity's own cache file is set, so the merge reads the shared file before the service
     * switches files. The cache state of the rows is then refreshed.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service;
            cacheService = binder.serviceReference.get();
            cacheBound = true;
            cacheService.mergeFrom("audio_cache.dat");
            cacheService.setCacheFile("Radio83041_cache.dat");
            updateCacheState();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // cacheBound stays true, so onStop still calls unbindService for this connection.
            cacheService = null;
            cacheSession = null;
        }
    };

    /**
     * Brings the cache records of the playlist's tracks in line with the files on disk and the
     * service's playback state, on a background thread, and reports whether any row needs
     * redrawing. With the audio service present it also sets PLAYING, STREAMING, PAUSED or STOPPED
     * states. Without it, only the cached and downloaded marks are checked.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        /**
         * Assigned by updateCacheState before execute, and read only through this field.
         */
        Radio83041 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean refresh = false;
            // Each service and the playlist are read into locals once, so a change to the
            // activity's fields during the run does not switch objects mid-loop.
            Playlist currentPlaylist = activity.currentPlaylist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            if (currentPlaylist != null && cacheService != null) {
                // Read once per run. Queued downloads start only when this is true.
                boolean networkAvailableFromWifi = NetworkState.isWifi();
                // Update the cache state of the playlist items from their cached files and the network state.
                if (audioService != null) {
                    boolean activePlaylist;
                    AudioItem currentTrack;
                    // When another playlist is active, AudioItem.empty() is compared in place of
                    // the service's current item. The currentItem flag is only acted on together
                    // with activePlaylist.
                    activePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                    if (activePlaylist) {
                        currentTrack = audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    final int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked before each item, so a task replaced by updateCacheState stops
                        // early instead of finishing its whole loop.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentItem = item.isSameAs(currentTrack);
                            // Only tracks that already have a cache record are reconciled; a track
                            // without one goes straight to the current-item check below.
                            if (cacheService.contains(fromUri)) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    // A cached mark is kept only while the cached file still
                                    // exists.
                                    if (!activity.isCachedFile(cacheItem.fileName)) {
                                        cacheService.setDownloaded(fromUri, false);
                                        refresh = true;
                                    }
                                } else {
                                    // A record in DOWNLOADED state that is not marked cached is
                                    // reset to NONE when its file is gone.
                                    // Otherwise it is marked cached. The list refreshes in both
                                    // cases.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { // Item may have been deleted as a cache file.
                                        if (!activity.isCachedFile(cacheItem.fileName)) {
                                            cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                        } else {
                                            // File exists, just mark it as cached.
                                            cacheService.setDownloaded(fromUri, true);
                                        }
                                        refresh = true;
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // A queued record starts downloading only on Wi-Fi, and only for a
                                // downloadable track that is not a live stream.
                                if (networkAvailableFromWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    if (!activePlaylist || !currentItem) {
                                        cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED from the
                            // service. Each of these asks for a redraw, so every run while the
                            // track plays or is paused redraws the rows. A stopped service leaves
                            // the row's state as it is.
                            if (activePlaylist && currentItem) {
                                // Set the state of the current item.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        // Streaming.
                                        cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        // Not streaming, but playing a cached file.
                                        cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service is not bound, so only the cached state of the items is updated.
                    final int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            if (cacheService.contains(fromUri)) {
                                final CacheItem cacheItem = cacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (!activity.isCachedFile(cacheItem.fileName)) {
                                        cacheService.setDownloaded(fromUri, false);
                                        refresh = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { // Item may have been deleted as a cache file.
                                        if (!activity.isCachedFile(cacheItem.fileName)) {
                                            cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                        } else {
                                            // File exists, just mark it as cached.
                                            cacheService.setDownloaded(fromUri, true);
                                        }
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // onPostExecute unboxes this as the redraw flag.
            return new Boolean(refresh);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Runs on the main thread. It redraws only when some record changed, the task was not
            // canceled and the list still exists.
            if (!isCancelled()) {
                boolean refresh = ((Boolean) result).booleanValue();
                if (refresh && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        // Refresh the adapter so it will display the correct content.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Each tick of the timer flips the time view between visible and invisible; startBlinking runs
     * it while the track is paused. The tick interval is up to BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlinking() {
        // The time view is forced back to visible so a blink never leaves it hidden. When the view
        // has not been found yet, the timer is not stopped either.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index picks an item,
     * the item is not a live stream, and a ringtone is only set on a device with telephony. Each
     * failed check shows a long toast. If all pass, it starts SetRingtoneService with the item,
     * the playlist folder and the type. For example, index 5 on a three-item list leaves item null
     * and shows "could not get selected item".
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) { // Live stream
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            setRingtoneIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the system screen for changing system settings after the user agrees. onActivityResult
     * picks the request up again under code 50 and uses pendingType and pendingIndex to resume it.
     * Declining or canceling the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app, so the settings screen opens on this
                        // app's permission entry.
                        intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * The same listener handles both buttons and tells them apart by the `which` argument.
     * Dismissing by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The second gate, after the settings permission: WRITE_EXTERNAL_STORAGE. When it is missing,
     * it is requested with the type (1 to 3) as the request code, after a rationale dialog if the
     * system asks for one; onRequestPermissionsResult maps that code back to a ringtone type. When
     * it is granted already, the type is mapped to a RingtoneManager constant and the ringtone is
     * set right away.
     */
    private void setAudioAsType(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still holds the type stored above, so the request
                                // code is the same as in the direct request below.
                                ActivityCompat.requestPermissions(Radio83041.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted; go ahead and set the ringtone.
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
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Request codes 1, 2 and 3 are the pending types; the row comes from pendingIndex. An empty
     * result array, which happens when the request is interrupted, or a denial does nothing. For
     * example, choosing alarm on row 4 requests code 3; a grant then calls setRingtone(4,
     * TYPE_ALARM). The pending values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted, proceed to set the ringtone.
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted, proceed to set the ringtone.
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted, proceed to set the ringtone.
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Polls the service once, then posts itself again one second later while the service is
     * playing, so the ticker stops on its own when playback stops. A position of -1 shows "0:00".
     * It is posted on the seek bar when one exists, otherwise on the time view, and onStop removes
     * it from both.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Live radio stream.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Zeroes the seek bar, if the layout has one, and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The view is looked up on first use and after onStop clears the cached reference; nothing
     * happens when the layout lacks it.
     */
    private void setTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTitleText(final String text) {
        // Recorded before the view lookup, so the saved state keeps the text even when the view is
        // missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the index on our playlist, takes the item from the adapter and hands the playlist to
     * the service, then starts the service with a play action for that index. Starting the service
     * before binding keeps it running after this activity unbinds. Nothing happens when the
     * adapter has no item or the service is not connected.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        AudioItem item = null;
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the view reference also makes updateNowPlaying, which only rewrites the
            // title when this is null, take the new now-playing text.
            trackTitleView = null; // Force refetching text components in setTitleText().
            // If the connection is not up yet, onServiceConnected refreshes the display when it
            // arrives; otherwise it is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Code 50 is the return from the system settings screen opened by
     * requestWriteSettingsPermission. The outcome is taken from canWriteSettings, not from
     * resultCode. When allowed, the pending request goes on to setAudioAsType, which still checks
     * the storage permission; otherwise it is dropped.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // The requested action will be performed now the user has granted permission.
                    if (pendingType != -1 && pendingIndex != -1) {
                        setAudioAsType(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set when the menu was built; -1 means the item does not
        // come from a row, so super handles it.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent shareIntent = null;
        String shareTitle;
        switch (item.getGroupId()) {
            // Group 6 stores the row's item and shows progress dialog 3; onPrepareDialog for that
            // dialog starts the actual lookup.
            case 6:
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(index);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 1 to 3 need the system settings permission first. Without it, the request
            // waits in pendingType and pendingIndex until the settings screen returns.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsType(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsType(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsType(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Shares the row's description, or "listening to <station>" when the item gives no
            // text. True is returned whether or not a share was started.
            case 4:
                if (shareContextEnabled) {
                    AudioItem shareItem = null;
                    if (currentPlaylist != null) {
                        shareItem = currentPlaylist.getItem(index);
                        if (shareItem != null) {
                            shareTitle = describeItem(shareItem);
                            if (shareTitle.length() == 0) {
                                shareTitle = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        final int toastMessageId = R.string.error_no_playlist;
                        Toast.makeText(this, toastMessageId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Groups 11 to 19 are row actions; all of them end by returning true.
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                boolean ok = false;
                Intent intent = null;
                switch (item.getGroupId()) {
                    // Downloads the track and asks the cache service to play it afterwards. The
                    // PendingIntent carries an AudioService play action with the row index, player
                    // type, playlist id, manager prefix and title, plus a nested PendingIntent
                    // that reloads this activity's saved playlist file. Each PendingIntent gets a
                    // fresh IdGenerator request code, so the two do not replace each other.
                    case 11:
                        if (currentPlaylist != null) {
                            AudioItem downloadItem = currentPlaylist.getItem(index);
                            if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                final int requestCode = IdGenerator.next();
                                Playlist downloadPlaylist = currentPlaylist;
                                String title = downloadItem.title;
                                Intent startIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
                                startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
                                startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                                if (downloadPlaylist != null) {
                                    startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", downloadPlaylist.id);
                                }
                                startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio83041_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                                }
                                intent = Radio83041_PlaylistManager.createLoadIntent(this, "Radio83041_playlist.json");
                                startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                                final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                                if (pendingIntent != null) {
                                    // Without a bound cache service, the same download goes to
                                    // AudioCacheService as a DOWNLOAD action with AUTOPLAY set,
                                    // started through the application context.
                                    if (cacheService != null) {
                                        cacheService.download(downloadItem.uri, false, true, pendingIntent);
                                    } else {
                                        // We don't have an audio cache service started for this activity.
                                        Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", downloadItem.uri);
                                        downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Group 12 downloads only, with AUTOPLAY false when it is sent as an intent.
                    case 12:
                        if (currentPlaylist != null) {
                            AudioItem downloadItem = currentPlaylist.getItem(index);
                            if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(downloadItem.uri);
                                } else {
                                    // The AudioCacheService is not started.
                                    Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Canceling a download needs the bound cache service; with the service
                        // unbound this does nothing.
                        if (currentPlaylist != null && cacheService != null) {
                            AudioItem cancelItem = currentPlaylist.getItem(index);
                            if (cancelItem != null) {
                                cacheService.cancelDownload(cancelItem.uri);
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the row.
                    case 14:
                    case 15:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause is sent only when the row is the service's current track on this
                        // same playlist; stop, in group 17, follows the same rule.
                        if (audioService != null && currentPlaylist != null) {
                            ok = currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
                            if (ok) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 17:
                        if (audioService != null && currentPlaylist != null) {
                            ok = currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
                            if (ok) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    // Clears the row's count to 0. If the row is the track now playing on this
                    // playlist, playback stops first. For example, with row 2 playing, this stops
                    // playback, clears row 2's count and redraws. A row that is not playing only
                    // gets its count cleared, and only with the cache service bound.
                    case 18:
                        if (audioService != null && currentPlaylist != null) {
                            boolean reset = false;
                            ok = currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
                            if (ok) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (cacheService != null) {
                                    cacheService.setCount(currentPlaylist.getUri(index), 0);
                                }
                                reset = true;
                            } else if (cacheService != null) {
                                cacheService.setCount(currentPlaylist.getUri(index), 0);
                                reset = true;
                            }
                            if (reset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the row's cached download through the bound service, or through a
                    // DELETE action when it is unbound.
                    case 19:
                        if (currentPlaylist != null) {
                            AudioItem deleteItem = currentPlaylist.getItem(index);
                            if (deleteItem != null) {
                                if (cacheService != null) {
                                    cacheService.delete(deleteItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", deleteItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Before Android M there is no runtime grant for changing system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Can be called from any thread, because the work is posted to the main-thread handler. The
     * task and item are cleared at once. The posted step closes progress dialog 3, fills the info
     * fields and shows dialog 2 scrolled to the top. A live stream that came back with no metadata
     * has its URI recorded in lastBadHtml, so the next request for it shows empty info without
     * fetching.
     */
    void loadTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (isDifferentFromLastBad(item.uri) && item.type.isLiveStream()
                            && (trackInfo == null || trackInfo == TrackInfo2.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Builds the share text. Example: title "Song", album "A", no artist, year "1999" gives "Song
     * (A, 1999)". A remote item then gets " " plus its URI. With no title, the URI alone is used.
     * A non-empty result is wrapped in listening_to; a null item, or one with neither, gives "".
     */
    private String describeItem(final AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // With only an artist the result is "Song (B)"; with album, artist and year it is
                // "Song (A, B, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * Artist, album and year are cleared and not refilled here, so dialog 2 hides those sections.
     * With stream metadata, the song title goes after a blank line: item "Radio X" and song "Hit"
     * give "Radio X", a blank line, then "Hit". The metadata block lists online or offline status,
     * current and unique listeners, peak, maximum and bitrate, one per line.
     */
    private void fillTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        final String nl = System.getProperty("line.separator");
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String songTitle = trackInfo.getSongTitle();
            if (songTitle.length() > 0) {
                trackInfoTitle = item.title + nl + nl + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) + nl +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            // Shoutcast metadata not available.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoDescription = item.description;
    }

    /**
     * Builds the controls and the list, restores saved state, then gets the playlist. If the
     * manager is idle and the playlist is expandable, a load is started. If it is not expandable,
     * the playlist is built from resources on the spot. If the manager is already busy, its
     * broadcast will deliver the result, and the refresh progress is shown while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83041_activity_title);

        // The stub becomes the radio controls layout. With NO_ID as the inflated id, the inflated
        // root keeps the id from its layout.
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.radio_controls);
            controlsView.setInflatedId(View.NO_ID);
            View inflatedView = controlsView.inflate();
            if (inflatedView == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after inflation, since they live in the inflated controls.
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

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // True when dialog 2 was showing or a lookup was pending before recreation; it sets the
        // load's maximum age to 0 instead of one day.
        boolean refreshAll = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Restoring the item lets dialog 3's onPrepareDialog start the lookup again when the
            // managed dialog is shown after recreation.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            boolean gettingTrackInfo = trackInfoItem != null;
            refreshAll = showingTrackInfo || gettingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Read only on a fresh launch, so a rotation does not repeat the auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        if (!Radio83041_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83041_track_types, R.array.Radio83041_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0L;
                // Use a maximum age of one day unless track info is being shown or fetched.
                if (!refreshAll) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                // Loads the saved playlist file with the chosen maximum age in milliseconds; the
                // answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                startPlaylistLoad(maxAge);
            } else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio83041/radio_playlist_416339_432666_83041";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Radio83041_track_files, R.array.Radio83041_track_titles, R.array.Radio83041_track_descriptions, R.array.Radio83041_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                // No service hand-over happens here; onServiceConnected gives this playlist to the
                // service once it connects.
                currentPlaylist = resourceExpander.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio83041_track_types, R.array.Radio83041_track_files);
                // After recreation the saved flags are kept; only a fresh start recomputes them.
                needRefreshAction = playlistExpandable;
            }
            if (Radio83041_PlaylistManager.isExpanding(this)) {
                syncRefreshState();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyColors for the toolbar theme's text color.
        applyColors(-1);
    }

    /**
     * Binds the audio service with a START action and player type 3, binds the cache service, and
     * registers the three receivers, each skipped if already done. The closing updateNowPlaying
     * uses the service reference still held from before an onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheBound) {
            // Holds bindService's return value, so a bind that failed is not unbound in onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83041.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83041.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83041.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateNowPlaying(); // See if we have anything to report to the audio UI.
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
    protected void onDestroy() {
        // The lookup is canceled so its callback does not post into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll position is captured only while that dialog is showing;
        // otherwise the last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    /**
     * Brings a newly loaded playlist up to date with the service before handing it over. If the
     * service holds the same instance, only the playback state is copied. If it holds different
     * tracks, the method returns and leaves the service's playlist alone. If it holds the same
     * tracks in another object, the index is taken from the service's current item: for example,
     * service index 3 that no longer points at the playing item, whose URI is at position 5 here,
     * gives index 5.
     */
    private void syncPlaylist(final Playlist savedPlaylist) {
        if (audioService != null && savedPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (servicePlaylist != savedPlaylist) {
                    if (!servicePlaylist.isSameAs(savedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Keep the service playlist's index if it points at the currently playing track.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = savedPlaylist.indexOf(item);
                            if (index == -1) {
                                index = savedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or a position that is out of range leaves the saved playlist's own index.
                    if (savedPlaylist.isValidIndex(index)) {
                        savedPlaylist.setCurrentIndex(index);
                    }
                }
                savedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(savedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * When coming back from stopped, an expandable playlist is refreshed from the manager's last
     * status: EXPANDED expands again, and SAVED loads the file with a one-day maximum age. Other
     * statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Radio83041_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache task, unbinds both services and unregisters the receivers. It also stops blinking
     * and the progress ticker and drops cached views, so onStart and the service connection can
     * set everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio83041_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The blinker and the progress ticker stop here; onStart and the service
        // connection start them again.
        stopBlinking();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        // Dropping these references makes the next title and seek bar updates look the views up
        // again.
        trackTitleView = null;
        seekBar = null;
        clearRefreshState();
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which can be
     * different objects. It is stored under "PLAYLIST_MODE", where getShuffleMode reads it first.
     * A toast is shown only when text is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String modeText) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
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
        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
    }

    /**
     * The service is told through its own setter; the mode is stored under "REPEAT_MODE", which
     * PlaylistManagerReceiver reapplies to loaded playlists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String modeText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
    }

    /**
     * -1 means "use the toolbar theme's text color"; any other value is taken as the color itself.
     * The accent color is derived from the primary color when a toolbar theme exists. The play,
     * pause and stop buttons, the title and the time are then tinted with the primary color.
     */
    private void applyColors(int backgroundColor) {
        if (backgroundColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themed = ThemeUtils.getThemedContext(this, theme);
                primaryColor = ThemeUtils.getTextColor(themed);
            }
        } else {
            primaryColor = backgroundColor;
        }
        accentColor = primaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themed = ThemeUtils.getThemedContext(this, theme);
            accentColor = ThemeUtils.getAccentColor(themed, primaryColor);
        }
        // Tint the bottom-of-screen widgets with the primary color.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        final ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int parentToolbarColor, int toolbarColor) {
        // -1 leaves the controls' background unchanged; the primary tint is applied either way.
        if (parentToolbarColor != -1) {
            this.toolbarColor = parentToolbarColor;
            final LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(toolbarColor);
    }

    private void showToast(final String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected final void onPause() {
        super.onPause();
        // Stores the scroll row, playback state and current track each time the screen leaves the
        // foreground.
        savePreferences();
        retainingInstance = false;
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist matches
     * ours; most UI updates are gated on this.
     */
    private boolean isPlayingCurrent() {
        boolean playing = false;
        if (audioService != null && currentPlaylist != null) {
            playing = currentPlaylist.matches(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Refreshes the title, time and play/pause buttons from the service when it is playing our
     * playlist. The title is rewritten only when the view reference is null, after onStop or
     * playTrack cleared it, so a title set by a broadcast is not overwritten otherwise. Pending
     * ticks are removed before one is posted, so only one ticker runs.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrent()) {
            // Restore the time view to something meaningful.
            if (audioService.isActive()) {
                // The service has a track, so show it in the now playing line.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                // Update the current time in the progress area.
                final int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // The state of the play/pause buttons may have changed while we were gone.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause is visible only while playing on this activity's playlist, and play in every other
     * case; the stop button is not touched.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingOrPaused = playing && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingOrPaused) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingOrPaused) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, in this activity's
     * private preferences. These are separate from the file getPrefs opens. Without a playlist,
     * only the row is saved.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. The saved scroll row
     * is then restored.
     */
    // Runs the cache task again, in place of one still running
    private void updateCacheState() {
        // A task that is still running is canceled, with interruption allowed, before a fresh task
        // snapshots the current playlist and services.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Refreshing scrolls back to the row savePreferences stored and reruns the cache task. If the
     * service is connected, a pending auto-play runs under the same rule as in onServiceConnected.
     * With neither autoPlayIndex nor autoPlayFirst set, the method returns before clearing
     * anything.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_radio83041));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        updateCacheState();
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (currentPlaylist != null && audioService != null) {
            boolean servicePlaylistIsActive = false;
            if (autoPlayIndex >= 0) {
                servicePlaylistIsActive = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsActive)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                servicePlaylistIsActive = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsActive)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A named preferences file holding "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected final void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected final boolean isDetailActivity() {
        return false;
    }

    @Override
    protected final boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The stored preference wins. Without one, the mode comes from our playlist, then from the
     * service, and is otherwise null. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }
        return mode;
    }

    @Override
    protected final void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned as an always-shown action when sharing is on and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set. If an expansion started before
     * the menu existed, its progress is shown now.
     */
    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareOptionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                syncRefreshState();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Expands the refresh item's action view while the playlist expands. Before the menu exists it
     * only records the request, which onCreateOptionsMenu carries out.
     */
    private void syncRefreshState() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one and drops any deferred request.
     */
    private void clearRefreshState() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist travels through the manager's static holder; the intent only names the file.
     * The holder is set before the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83041.PlaylistManager.action.SAVE", null,
                Radio83041.this, Radio83041_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83041_playlist.json");
        Radio83041_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void startPlaylistLoad(final long maxAge) {
        final Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83041.PlaylistManager.action.LOAD", null, Radio83041.this, Radio83041_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83041_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager's holder with a playlist carrying this activity's path, shuffle mode,
     * repeat OFF and owner class. It passes the resource array ids and the file name, and asks for
     * a save after expanding. The result arrives as PLAYLIST_EXPANDED or ERROR, and both stop the
     * progress started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83041.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83041_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio83041/radio_playlist_416339_432666_83041";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio83041_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83041_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83041_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83041_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83041_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83041_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        syncRefreshState();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83041_activity_title);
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
    protected boolean isParentReachable() {
        // Delegated to the shared static checker.
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Anything not handled here goes to super. The shuffle items leave handled false, so after
     * setShuffleMode runs, super also receives them. The repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.goto_current_track:
                final int toastMessageId = R.string.no_current_track;
                Toast.makeText(this, toastMessageId, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // With an active service, shares the now-playing text, unless it is "No Track", plus
            // the current item's URI when it is remote. For example, "Song" with remote URI U
            // gives listening_to("Song") followed by " U". Otherwise it describes the playlist's
            // current item, and falls back to the station name.
            case R.id.share:
                String shareTitle = "";
                if (audioService != null && audioService.isActive()) {
                    final String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        shareTitle = getString(R.string.listening_to, text);
                    }
                    final AudioItem shareItem = audioService.getCurrentItem();
                    if (shareItem != null && shareItem.isRemote()) {
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";
                        }
                        shareTitle += shareItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareTitle = describeItem(currentPlaylist.getCurrentItem());
                }
                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before the playlist is rebuilt, so updateAdapter can
                // scroll back to it.
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Previous and next go to the service when it is playing our playlist. Otherwise they move our
     * playlist's own index and redraw. Play hands our playlist to the service and plays its
     * current index, or 0 without a playlist. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again.
     */
    @Override
    public final void onClick(final View v) {
        if (v == null) {
            return;
        }
        Intent controlIntent;
        int viewId = v.getId();
        if ((viewId == R.id.prev)) {
            if (isPlayingCurrent()) {
                // isPlayingCurrent returned true, so audioService is not null here.
                controlIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(controlIntent);
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                final int toastMessageId = R.string.error_no_playlist;
                Toast.makeText(this, toastMessageId, Toast.LENGTH_LONG).show();
            }
        } else if ((viewId == R.id.play)) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                controlIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                controlIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                controlIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                startService(controlIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if ((viewId == R.id.pause)) {
            if ((audioService != null)) {
                controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(controlIntent);
            }
        } else if ((viewId == R.id.stop)) {
            if (audioService != null) {
                controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(controlIntent);
            }
        } else if ((viewId == R.id.next)) {
            if (isPlayingCurrent()) {
                controlIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(controlIntent);
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                final int toastMessageId = R.string.error_no_playlist;
                Toast.makeText(this, toastMessageId, Toast.LENGTH_LONG).show();
            }
        } else if ((viewId == R.id.indicator_shuffle)) {
            // A null mode is not SEQUENTIAL, so with nothing stored the first tap switches shuffle
            // off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if ((viewId == R.id.indicator_repeat)) {
            Playlist.RepeatMode mode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    /**
     * Managed dialogs: 2 is the track info dialog, 3 the "getting track info" progress. Dialog 2
     * keeps its inflated view in trackInfoView for onPrepareDialog to fill. Canceling dialog 3
     * cancels a running lookup and removes the dialog, so it is created again next time.
     */
    @Override
    protected final Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dialog was canceled in some other way, such as pressing the BACK hard button.
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case 3:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return gettingTrackInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog. For 2, it fills each section from the fields: heading, divider and
     * text become visible only when the field is non-empty. For 3, it starts the lookup for
     * trackInfoItem.
     */
    @Override
    protected final void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        String text;
        View view;
        TextView textView;
        switch (dialogId) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    view = trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        textView = (TextView) view;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            text = trackInfoAlbum;
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            text = trackInfoYear;
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDividerView != null) {
                            descriptionDividerView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved scroll is applied after layout, and only when there is a
                            // description to show.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            final ScrollView scrollViewLocal = scrollView;
                            if (scrollViewLocal != null) {
                                scrollViewLocal.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollViewLocal.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionDividerView != null) {
                            descriptionDividerView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem requestedItem = trackInfoItem;
                if (requestedItem != null) {
                    // A live stream is fetched with StreamInfoTask, unless it is the stream that
                    // last returned nothing, which gets empty info at once.
                    if (requestedItem.type.isLiveStream()) { // Live stream.
                        if (isDifferentFromLastBad(requestedItem.uri)) {
                            trackInfoItem = requestedItem;
                            StreamInfoTask.AudioLoadListener listener = new Radio83041AudioLoadListener(this, requestedItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{requestedItem.uri});
                        } else {
                            loadTrackInfo(requestedItem, TrackInfo2.empty());
                        }
                    } else { // An asset or a remote file.
                        // Assets and remote files are looked up through one callback; assets are
                        // opened from the app's assets, remote files by URI.
                        trackInfoItem = requestedItem;
                        TrackInfoCallback itemListener = new Radio83041TrackInfoCallback(this, requestedItem);
                        if (requestedItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(itemListener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = requestedItem.uri;
                                String path = currentPlaylist != null ? currentPlaylist.folder : null;
                                // Asset paths are relative to the playlist folder: folder "tracks"
                                // and uri "a.mp3" open "tracks/a.mp3".
                                if (path != null && !"".equals(path)) {
                                    uri = path + "/" + uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup is dropped and the
                                // posted runnable lowers the progress dialog.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio83041ShowInfoRunnable(this, requestedItem)); // Lowers the dialog.
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(itemListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{requestedItem.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is closed on the next main-thread
                    // pass, and a toast says so.
                    if (handler != null) {
                        handler.post(new Radio83041ErrorRunnable(this)); // Lowers the dialog.
                    }
                }
                break;
        }
    }

    /**
     * PlaylistCacheTask passes CacheItem.fileName here, and getFilePath turns it into a file. A
     * null or empty name, or an unbound cache service, gives false.
     */
    private boolean isCachedFile(final String fromUri) {
        final AudioCacheService cacheService = this.cacheService;
        if (cacheService == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }
        final File cachedFile = new File(cacheService.getFilePath(fromUri));
        return cachedFile.exists();
    }

    private boolean isDifferentFromLastBad(final String html) {
        // A null URI gives false, so it is treated like the last stream that returned nothing.
        return html != null && !html.equals(lastBadHtml);
    }

    // The track info helpers (Radio83041TrackInfoCallback, Radio83041ShowInfoRunnable) call these while they fill the info dialog's fields
    void clearTrackInfo() {
        // With the task cleared, canceling dialog 3 no longer finds a lookup to cancel.
        trackInfoTask = null;
    }

    /**
     * The item is no longer saved as "GettingTrackInfo", so a recreated activity will not start
     * the lookup again.
     */
    void updateTrackInfoViews() {
        // No lookup is pending any more
        trackInfoItem = null;
    }

    void refreshTrackInfoDisplay() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }
}
