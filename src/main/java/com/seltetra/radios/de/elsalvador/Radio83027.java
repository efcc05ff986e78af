/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. onStart binds that service and AudioCacheService and registers
 * local receivers for the audio service, the ringtone service and the playlist manager; onStop
 * undoes all of it. The playlist is either built at once from resource arrays or, when expandable,
 * loaded or expanded by Radio83027_PlaylistManager, whose broadcasts replace the shared playlist
 * field and sync it with the service and the adapter. Context menu actions set sounds after
 * permission steps, share, show track info through a progress dialog (3) and an info dialog (2),
 * and drive cache downloads. CacheSyncTask reconciles each row's cache entry in the background and
 * redraws the list when something changed.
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

public class Radio83027 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * True if all functions of this activity are enabled.
     */
    private static boolean enabled = true;

    /**
     * Checks whether parent activities are available.
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

    // toolbar
    private int toolbarColor;

    // status text
    private String statusText;

    // audio service
    private AudioService audioService;
    /**
     * Created and registered with the local broadcast manager in onStart, then unregistered and
     * set to null in onStop. A non-null value therefore means a registration is active, and it
     * stops onStart from registering a second time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's result and by cacheServiceConnection. CacheSyncTask and the context
     * actions check audioCacheService itself for null instead.
     */
    private boolean cacheBound;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop. The download and
     * delete actions fall back to an explicit intent to AudioCacheService when it is null.
     * Cancelling a download and resetting a count do nothing without it, and CacheSyncTask skips
     * all work without it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * released in onStop, following the same null-means-unregistered rule as the other receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    // playlist data
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. onStart and onStop use it to register and unregister all three
     * receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the newest background cache reconciliation. updateCacheState cancels the previous task
     * before starting a new one, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    // track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the live view, and onPrepareDialog applies it after layout. It is reset to 0 whenever new
     * info is shown, so fresh info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track info dialog (id 2). onPrepareDialog hides each section whose
     * string is null or empty. All of them go into the saved instance state and come back in
     * onCreate, so an open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It is saved as a parcelable, so a
     * recreated activity still knows a lookup was running. It is set to null when results arrive,
     * when the lookup is cancelled, when an asset cannot be opened, or when the activity is
     * destroyed.
     */
    AudioItem pendingTrackItem;
    /**
     * The lookup task in flight. It is kept so that cancelling the progress dialog or destroying
     * the activity can cancel it. Once results are handled it is cleared, so a later cancel of the
     * dialog does not touch a finished task.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI that last gave no usable status page. It is written by the stream-info listener
     * and by showTrackInfo, and read by isNewTrackInfo; being volatile, a write on any thread is
     * visible to the reading thread. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the list comes from the playlist manager rather than straight from resources. It
     * decides whether onRestart refreshes the list and whether onStop asks for a save. It is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean paused;

    // list view
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the saved row index in refreshList and to read the first fully visible
     * row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;

    // action bar
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the options menu existed. onCreateOptionsMenu
     * replays it once refreshMenuItem is found. It is saved across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshPending;

    // options
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be up. Its OK and cancel handlers clear it.
     * onPrepareDialog fills the dialog's views only while it is set, and it is saved so a
     * recreated activity knows whether to reload with a max age of 0.
     */
    boolean showingTrackInfo;

    // current playlist
    private Playlist playlist;
    private CacheSession cacheBinder;

    // playback controls
    private SeekBar seekBar;
    /**
     * The control views are looked up lazily by the setters and receivers. onStop sets seekBar and
     * trackTitleText to null, so every use first checks for null or looks the view up again.
     */
    private TextView currentTimeText;
    /**
     * A null value doubles as a signal. refreshPlaybackUi re-reads the service's now-playing text
     * only while this is null, which is why playTrack and onStop clear it before the next refresh.
     */
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // station
    int stationId = -1;

    // permissions
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest, this carries a sound request across the permission
     * dialogs and the settings screen. The request code is 1 for ringtone, 2 for notification and
     * 3 for alarm, and the value is the list position. A value of -1 in either field means nothing
     * is pending.
     */
    private int pendingPermissionValue = -1;

    // player type
    private PlayerType streamType = PlayerType.STREAM;

    // messages
    private Toast toast = null;

    // media styling
    private int primaryColor = -536870913;
    /**
     * applyToolbarTheme derives this from the toolbar theme, with primaryColor as the fallback.
     */
    private int accentColor = -536870913;

    // service connections
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called for the audio service. This stops onStart from binding
     * twice before onServiceConnected arrives, and lets onStop unbind even if the connection never
     * came.
     */
    private boolean serviceBindRequested = false;

    // context menu options
    private boolean ringtoneEnabled = false;
    /**
     * These flags decide both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. With the initial values shown, only share is offered.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareOption = true;

    // blinking text
    private boolean blinkVisible = false;
    /**
     * Handler() binds to the looper of the thread that creates it. showTrackInfo and
     * onPrepareDialog post dialog work through it, so that work runs on that thread after the
     * current call returns.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when there is none. It
     * is read only on a fresh launch. onServiceConnected or refreshList starts it and resets it to
     * -1, whichever first has both a playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * When the audio service binds, this adopts or hands over the playlist, brings the controls up
     * to date and runs any pending auto-play. playTrack binds with this same connection when it is
     * not yet bound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // update UI based on current state
            refreshPlaybackUi();

            // make blink if paused
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // A service that is already paused on this list gets the blinking time display
                // right after binding. The receiver's Paused case does the same for later changes.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // select playlist if service doesn't have one
            if (playlist != null && audioService != null) {
                // There are three cases. If the service has no list or an empty one, ours is
                // handed over. If it holds an equivalent list, its instance replaces ours, so its
                // current item and index are kept. Otherwise the service keeps its own list and
                // ours stays local.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service doesn't have playlist, set ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // use service version so current item can be matched as well
                    playlist = servicePlaylist;

                    // set player type
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // update adapter
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    // The adapter is switched to the service's instance too, so the rows and this
                    // activity read the same current item.
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // auto play track(s)
                if (autoPlayTrack >= 0) {
                    // A track from the launch intent wins over a pending whole-list start. Both
                    // requests are cleared here, so auto-play runs at most once per launch.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value, so code that tests
            // audioService for null still finds it set, while serviceBound tells playTrack to bind
            // again.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service connection. It selects this activity's cache file and starts a
     * cache reconciliation once the service can be used.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // open cache file
            audioCacheService.mergeFrom("audio_cache.dat");
            // The entries from "audio_cache.dat" have just been merged in. This activity's own
            // cache file is selected next, and updateCacheState then rechecks every row against
            // it.
            audioCacheService.setCacheFile("Radio83027_cache.dat");
            updateCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the service stops CacheSyncTask and the context actions from using it.
            // cacheBound stays set, so onStop still calls unbindService for this connection.
            audioCacheService = null;
            cacheBinder = null;
        }
    };

    /**
     * Reacts to the audio service's local broadcasts for state, position, now-playing text and
     * errors. A broadcast is ignored unless the service holds a list equivalent to ours, so
     * playback started from another screen never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            AudioService.PlaybackState state;
            String action;
            int seekPosition;

            action = intent.getAction();

            // make sure we're playing
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the extra is missing.
                state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        // update display
                        if (audioService != null) {
                            // Preparing shows the new track's text and the pause button, turns any
                            // blinking into a steady time display, and zeroes the seek bar and the
                            // time.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // update controls
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeText != null) {
                            blinkTimer.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }

                        // reset seek position
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before being reset
                        // to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeText != null) {
                            blinkTimer.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }

                        // clear track text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The title is blanked only when it does not already read the no-track
                            // text, so that placeholder stays visible after a stop.
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // update display
                        refreshPlaybackUi();

                        // update controls
                        updatePlayPauseButtons(true);
                        // For Playing, refreshPlaybackUi has already restarted the once-a-second
                        // progress updates. Here any blinking left over from a pause is replaced
                        // by a steady time display.
                        if (blinkTimer != null && currentTimeText != null) {
                            blinkTimer.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // update controls
                        updatePlayPauseButtons(false);
                        // For Paused, the play button comes back and the current time starts
                        // blinking. Later a Playing, Preparing or Stopped state stops the blinking
                        // and makes the text visible again.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // update status and controls
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change rebinds all rows and reruns the cache reconciliation. That
                // reconciliation also writes the new playback state onto the current item's cache
                // entry.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The position extra defaults to 0 and goes through TimeFormatter for the time
                    // text. The seek bar is moved only when one can be found; the time text is
                    // updated either way.
                    seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // update track display
                String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track placeholder. A real text that arrives
                // while the service is stopped is replaced by an empty string, unless the title
                // currently reads the placeholder or has never been set.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // prevent ugly list-scrolling while stopped
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                // update status
                String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                // Only ERROR broadcasts reach this branch, and a non-null message replaces the
                // title. TRACK_CHANGED is excluded by the first test and changes nothing here.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded list replaces the playlist
     * field and is synced with the service and the adapter. A failed load starts an expansion of
     * the list, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist newList;
            boolean needUpdate;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            // get action
            String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.Radio83027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                needUpdate = false;
                // needUpdate is decided while the playlist field still holds the old list. The
                // service is updated afterwards only if it had no list or held one equivalent to
                // the old list.
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist))) {
                    // make sure we update new playlist
                    needUpdate = true;
                }
                // Repeat comes from the stored REPEAT_MODE (OFF when none is stored), and shuffle
                // comes from getPlaylistMode.
                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();

                // get playlist
                newList = Radio83027_PlaylistManager.getCurrentPlaylist();
                // When the manager has no current list, nothing changes, including the controls
                // and the saved copy.
                if (newList != null) {
                    // From here on, playlist refers to the new list.
                    playlist = newList;
                    // The stored repeat mode and the shuffle from getPlaylistMode are applied to
                    // the new list, so the user's choices outlive a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // update playlist on service
                    syncServicePlaylist(playlist);

                    // update local list
                    refreshList();

                    // update local copy
                    savePlaylist();

                    // update service if this playlist is being played
                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // update controls
                    refreshPlaybackUi();

                    // make blink if paused
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio83027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand playlist
                expandPlaylist();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, with two differences. No save is requested,
                // because the expand request already carried SAVE_AFTER_EXPANDING. The controls
                // are not refreshed here; instead the refresh animation stops whether or not a
                // list was delivered.
                needUpdate = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist))) {
                    // make sure we update new playlist
                    needUpdate = true;
                }
                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();

                // get playlist
                newList = Radio83027_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // update playlist on service
                    syncServicePlaylist(playlist);

                    // update local list
                    refreshList();

                    // update service if this playlist is being played
                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // stop refresh animation
                stopRefreshAnimation();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83027.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has an effect, stopping the refresh animation; loading and
                    // saving errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Each tick flips currentTimeText between visible and invisible. Each place that stops the
     * timer also sets the text visible, because the timer may stop on an invisible phase and leave
     * the time hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position and updates the seek bar, if any, and the time text. It re-posts
     * itself after 1000 ms only while isPlaying is true, so the loop ends by itself on pause or
     * stop. refreshPlaybackUi removes any copy queued on currentTimeText before posting a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;

            // make sure audio service is still active
            if (audioService == null) {
                return;
            }

            // update seek bar and current position
            if (seekBar != null) {
                // get position
                position = audioService.getPosition();
                // getPosition returns -1 when there is no position, and that case is shown as
                // 0:00.
                if (position != -1) {
                    // update display
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // update display
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // schedule callback
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                position = audioService.getPosition();
                if (position != -1) {
                    // update display
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // update display
                    setCurrentTime("0:00");
                }

                // schedule callback
                if (audioService.isPlaying()) {
                    currentTimeText.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds and returns "now playing" text.
     */
    private String buildNowPlayingText(final AudioItem item) {
        // Builds "listening to" text from title plus optional album, artist and year, and appends
        // the URI when the item is shareable. With no title, only the URI is used. A null item,
        // or one with neither title nor URI, yields an empty string.
        final StringBuilder nowPlayingText = new StringBuilder();
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        String now_playing;
        final String itemTitle;
        final String itemAlbum;
        final String itemArtist;
        final String itemYear;

        // get title and additional information
        if (item != null) {
            itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                // get name
                nowPlayingText.append(itemTitle);

                // append album, artist, year if provided
                itemAlbum = item.album;
                itemArtist = item.artist;
                itemYear = item.year;
                hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                hasArtist = (itemArtist != null && itemArtist.length() > 0);
                hasYear = (itemYear != null && itemYear.length() > 0);
                // Worked example: title "Song", album "LP", no artist and year "1999" give "Song
                // (LP, 1999)". With only artist "X" the result is "Song (X)". With none of the
                // three there are no parentheses at all.
                if (hasAlbum || hasArtist || hasYear) {
                    // append album and/or artist and/or year
                    nowPlayingText.append(" (");
                    if (hasAlbum) {
                        nowPlayingText.append(itemAlbum);
                        if (hasArtist) {
                            nowPlayingText.append(", ").append(itemArtist);
                        }
                        if (hasYear) {
                            nowPlayingText.append(", ").append(itemYear);
                        }
                    } else if (hasArtist) {
                        nowPlayingText.append(itemArtist);
                        if (hasYear) {
                            nowPlayingText.append(", ").append(itemYear);
                        }
                    } else if (hasYear) {
                        nowPlayingText.append(itemYear);
                    }
                    nowPlayingText.append(')');
                }

                // check shareability
                if (item.hasShareableUri()) {
                    // The space goes in only when text already precedes the URI. The result is
                    // then wrapped by the listening_to string.
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText.append(' ');
                    }
                    nowPlayingText.append(item.uri);
                }
            } else {
                final String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    nowPlayingText.append(item.uri);
                }
            }
        }

        // format listening to text
        now_playing = nowPlayingText.length() > 0 ?
                getString(R.string.listening_to, nowPlayingText) : "";

        // return text
        return now_playing;
    }

    /**
     * Colours the play, pause and stop icons and the title and time texts with primaryColor. A
     * color of -1 means no color was given, so the primary comes from the toolbar_theme attribute,
     * and primaryColor keeps its previous value when that attribute is absent. The accent is
     * derived from the same theme, with primaryColor as its fallback.
     */
    private void applyToolbarTheme(int color) {
        int attr;
        Context themeRes;

        // get primary color, either passed color, or from toolbar theme
        if (color != -1) {
            primaryColor = color;
        } else {
            attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themeRes = ThemeUtils.getThemedContext(this, attr);
                primaryColor = ThemeUtils.getPrimaryColor(themeRes);
            }
        }

        // set accent color
        accentColor = primaryColor;
        attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            themeRes = ThemeUtils.getThemedContext(this, attr);
            accentColor = ThemeUtils.getAccentColor(themeRes, primaryColor);
        }

        // set play button image color
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // set pause button image color
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // set track title text color
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        // set current time text color
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        // set stop button image color
        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before Android M there is no write-settings grant to check, so the method returns true. From
     * M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     * setAsSound uses this to refuse ringtones on devices without a phone, and the context menu
     * uses it to hide the ringtone entry.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * One Toast instance is created lazily and reused, so a new message replaces the shared
     * toast's text. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        // display toast for message, creating as necessary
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

    /**
     * Both buttons go to the same listener, which tells them apart by its which argument.
     * Cancelling the dialog goes to cancelListener instead, so callers clear their pending state
     * in both places.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps the sound type used by setAsSound (1 ringtone, 2 notification, 4 alarm) to its label
     * for toasts. Any other value throws IllegalArgumentException, so callers must pass one of
     * these three.
     */
    private String getSoundTypeName(final int type) {
        final int resId;
        switch (type) {
            case 4:
                resId = R.string.alarm_sound;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 1:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The checks run in order: external storage mounted, a playlist present, a valid item at the
     * position, not a live stream, and telephony when the type is 1 (ringtone). Each failure shows
     * its own long toast. When all pass, SetRingtoneService is started with the item, the playlist
     * folder and the type.
     */
    private void setAsSound(int position, final int type) {
        Playlist thisPlaylist;
        AudioItem item;
        Intent intent;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // make sure there is a playlist
            thisPlaylist = playlist;
            if (thisPlaylist != null) {
                item = null;
                if (thisPlaylist.isValidIndex(position)) {
                    item = thisPlaylist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != 1) {
                        // start service to set as sound
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", thisPlaylist.folder);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        // no telephony, so a ringtone cannot be set
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // display toast
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs a sound request once WRITE_EXTERNAL_STORAGE is granted, and asks for it otherwise. The
     * request is stored first, so the rationale dialog and onRequestPermissionsResult can pick it
     * up. Request codes map to sound types as 1 to 1, 2 to 2 and 3 to 4. Example: the alarm entry
     * passes 3 and, with permission granted, ends in setAsSound(position, 4).
     */
    private void saveToStorageOrRequest(final int requestCode, final int value) {
        final String permission;

        // check for missing permission
        permission = "android.permission.WRITE_EXTERNAL_STORAGE";

        // save pending information
        pendingPermissionRequest = requestCode;
        pendingPermissionValue = value;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // check for reasonable explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // need to show explanation
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The stored code equals requestCode here.
                                        // onRequestPermissionsResult then reads the position back
                                        // from pendingPermissionValue.
                                        ActivityCompat.requestPermissions(Radio83027.this,
                                                new String[]{permission},
                                                pendingPermissionRequest);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or any other button clears the pending
                                        // request, so no sound is set later.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionValue = -1;
                            }
                        });
            } else {
                // no explanation needed, can request permission directly
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            // we already have permission, can write to storage
            switch (requestCode) {
                // With permission already held, the action runs at once, and the pending fields
                // are cleared right after, so nothing is left for a later callback.
                case 1:
                    setAsSound(value, 1);
                    break;

                case 2:
                    setAsSound(value, 2);
                    break;

                case 3:
                    setAsSound(value, 4);
                    break;

                default:
                    break;
            }

            // clean up values
            pendingPermissionRequest = -1;
            pendingPermissionValue = -1;
        }
    }

    /**
     * Used when Settings.System.canWrite is false. It explains the need, then opens the system
     * write-settings screen for this package with request code 50. onActivityResult continues to
     * the storage step if the grant is present on return; declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettings(int requestCode, int value) {
        // save pending information
        pendingPermissionRequest = requestCode;
        pendingPermissionValue = value;

        // explain where the user must go to grant permission to modify settings
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                                // Request code 50 is the one onActivityResult matches to continue
                                // the stored request.
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionValue = -1;
                    }
                });
    }

    /**
     * Sets the list's current index, hands the playlist to the service and starts the service with
     * its play action and the index. The current index is updated even when nothing plays.
     * Playback does not start when the adapter has no item at the position or audioService is
     * null.
     */
    private void playTrack(int position) {
        AudioItem item;
        AudioListAdapter adapter;

        // save new index as current index
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // make sure item at specified position is playable
        item = null;
        adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        // A position outside the adapter, or no service reference yet, stops here. The new current
        // index has already been applied to the list.
        if (item == null || audioService == null) {
            return;
        }

        // initialize audio service
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // start audio service
        Intent intent = new Intent(
                audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
        startService(intent);

        // force track text to be updated once audio service is ready
        trackTitleText = null;

        // bind audio service if necessary
        if (!serviceBound) {
            // audioService can be non-null while serviceBound is false after a disconnect. Binding
            // again lets onServiceConnected refresh the controls; when already bound, they are
            // refreshed now.
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Final step of a track info lookup. The task and pending item are cleared at once on the
     * calling thread. The dialog work is posted to the handler, so it runs on the handler's thread
     * even when a lookup callback calls this method.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String separator;
                    String trackInfo;

                    // hide dialog
                    removeDialog(3);

                    // save track info
                    if (info != null && info != TrackInfo2.empty()) {
                        // get line separator
                        separator = System.getProperty("line.separator");

                        // append title
                        if (info.getSongTitle().length() > 0) {
                            // A non-empty song title goes below the item title after a blank line,
                            // for example item title, separator, separator, then the song title.
                            trackInfoTitle = item.title + separator +
                                    separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // show server info
                        trackInfo = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        // set title and info
                        trackInfoTitle = item.title;
                        trackInfo = "";
                    }
                    // trackInfoShoutcast holds the server block. The first line says online or
                    // offline, where any non-zero status counts as online. The following lines
                    // give current and unique listeners, peak listeners, maximum listeners and
                    // bitrate. Artist, album and year are cleared, so those sections are hidden.
                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog opens at the top. showDialog reuses the dialog created earlier,
                    // and onPrepareDialog fills it from these fields.
                    trackInfoScrollY = 0;

                    // show dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    if (isNewTrackInfo(item.uri) && item.type.isLiveStream()
                            && (info == null || info == TrackInfo2.empty())) {
                        // A live stream that returned no info has its URI stored. The next request
                        // for that URI goes straight to the empty result in onPrepareDialog,
                        // without a network lookup.
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    // The track info helpers (Radio83027TrackInfoCallback, Radio83027ShowInfoRunnable) call these while they fill the info dialog's fields
    void clearTrackInfo() {
        // Dropping the finished task means a later cancel of the progress dialog finds no task and
        // leaves things alone.
        trackInfoTask = null;
    }

    void refreshTrackInfoState() {
        // No lookup is pending any more
        pendingTrackItem = null;
    }

    void updateTrackInfoViews() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    /**
     * lastBadHtml is null until a stream fails, and String.equals(null) is false, so before any
     * failure every non-null URI counts as new.
     */
    private boolean isNewTrackInfo(final String html) {
        // A null URI is never new, and neither is one equal to lastBadHtml. Both skip a network
        // lookup.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The cache service is read once into a local, so a disconnect between the check and
     * getFilePath cannot turn it null midway; CacheSyncTask calls this from its background thread.
     * The result is false for a null or empty key or when no service is bound.
     */
    private boolean isCachedFileAvailable(final String fileKey) {
        final AudioCacheService cache = audioCacheService;
        return cache != null && fileKey != null && fileKey.length() > 0 &&
                new File(cache.getFilePath(fileKey)).exists();
    }

    /**
     * Hands a newly loaded list to the service, carrying over the service's current track. When
     * the service holds an equivalent but different instance, its current index is copied, or the
     * current item is found again by item and then by URI. A non-equivalent service list makes the
     * method return without handing anything over. With a service list present, the new list also
     * takes the service's playback state.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        Playlist servicePlaylist;
        AudioItem item;
        int index;

        if (audioService != null && newPlaylist != null) {
            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // Compared by identity with newPlaylist: the receiver has already set the playlist
                // field to it, so a comparison with the field would always match.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // make sure current track and index match
                    index = servicePlaylist.getCurrentIndex();
                    // Example: the service list's index is 4, but row 4 no longer holds the
                    // service's current item. indexOf then searches the new list, and indexOfUri
                    // if that fails. If the item is found at 6, 6 becomes the new current index.
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        // try to find current track in new playlist
                        item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // set current index if index is valid
                    if (newPlaylist.isValidIndex(index)) {
                        // An index is applied only when the new list accepts it as valid.
                        // Otherwise the new list keeps its own current index.
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // set state based on service's playlist
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Expands the refresh menu item's action view. Before onCreateOptionsMenu has found
     * refreshMenuItem, the request is parked in refreshPending and replayed there.
     */
    private void startRefreshAnimation() {
        // start animation
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view if the menu exists, and clears any parked request in either case,
     * so a later onCreateOptionsMenu does not restart it.
     */
    private void stopRefreshAnimation() {
        // stop animation
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Asks the playlist manager to save the current list to "Radio83027_playlist.json". The list
     * is stored with the manager before the SAVE intent is sent.
     */
    private void savePlaylist() {
        // create explicit intent
        Intent intent = new Intent(
                "com.seltetra.radios.de.elsalvador.Radio83027.PlaylistManager.action.SAVE", null,
                this, Radio83027_PlaylistManager.class);

        // set playlist filename extra
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                "Radio83027_playlist.json");

        // set new current playlist
        Radio83027_PlaylistManager.setCurrentPlaylist(playlist);

        // start service
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the list from the Radio83027 resource arrays. A
     * playlist with only path, source, modes and owner set is registered with the manager first.
     * The intent carries the four array ids, the JSON filename and SAVE_AFTER_EXPANDING. The
     * refresh animation runs until the receiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // create explicit intent
        Intent intent = new Intent(
                "com.seltetra.radios.de.elsalvador.Radio83027.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83027_PlaylistManager.class);

        // create new playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83027/radio_playlist_416339_432666_83027";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat starts as OFF here; the receiver applies the stored REPEAT_MODE once the expanded
        // list arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio83027_PlaylistManager.setCurrentPlaylist(expander.build());

        // set resource id extras
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83027_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83027_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83027_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83027_track_types);

        // set playlist filename extra
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                "Radio83027_playlist.json");

        // save playlist after expanding
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // start service
        startService(intent);

        // show animation
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load "Radio83027_playlist.json". onCreate passes 0 when restoring track
     * info and a day otherwise, and onRestart passes a day. The outcome comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // create explicit intent
        Intent intent = new Intent(
                "com.seltetra.radios.de.elsalvador.Radio83027.PlaylistManager.action.LOAD", null,
                this, Radio83027_PlaylistManager.class);

        // set playlist filename extra
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                "Radio83027_playlist.json");

        // set max age extra
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // start service
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then reruns
     * cache reconciliation and scrolls to the saved "listIndex", 0 when none is saved. Nothing
     * happens before recyclerView exists.
     */
    private void refreshList() {
        int index;
        AudioListAdapter adapter;
        SharedPreferences prefs;

        // make sure list is available to display
        if (recyclerView == null) {
            return;
        }

        // initialize view
        if (recyclerView.getAdapter() == null) {
            // set adapter
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio83027));
        } else {
            // update adapter
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        updateCacheState();

        // restore scroll position
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // check for auto-play track(s)
        if (playlist != null && audioService != null) {
            // Auto-play runs only when the service is active, or paused on a list that is not
            // equivalent to ours; a stopped service is left alone. The request is consumed either
            // way. Example: launched with AutoPlayTrack 2 while the service is paused on another
            // list, track 2 starts.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isSame)) {
                    // start playlist over if active or paused, not if stopped
                    playTrack(0);
                }
            }
            // Cleared only when both a playlist and the service exist, so an earlier call without
            // the service leaves the request for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * This named file holds REPEAT_MODE and PLAYLIST_MODE. getPreferences, used in refreshList and
     * savePlaybackState, is this activity's own file and holds the list position and playback
     * state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The order of precedence is the stored PLAYLIST_MODE, then the current playlist's mode, then
     * the service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode;

        // get stored version
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        // get mode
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

    /**
     * Applies the mode to the local list and to the service's list, which may be the same
     * instance, and persists it under PLAYLIST_MODE with commit. A toast appears only for a
     * non-empty message. The menu entries pass null and show none.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        // set local version
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // set service
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // save to preferences
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // show message if provided
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setRepeatMode rather than by
     * editing its playlist. The local list and the REPEAT_MODE preference are updated too, and
     * PlaylistManagerReceiver reapplies that preference to each newly loaded list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        // set service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // set local version
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // save to preferences
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // show message if provided
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row as "listIndex" (0 when none is fully visible), plus the
     * list's playback state name and current index. Everything goes into this activity's own
     * preferences. Nothing is saved before the layout manager exists. Called from onPause and
     * before a manual refresh.
     */
    private void savePlaybackState() {
        // save track list index
        if (layoutManager != null) {
            SharedPreferences prefs;
            SharedPreferences.Editor editor;
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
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

    /**
     * Shows exactly one of play and pause, for buttons that can be found. A request to show pause
     * becomes play when the service holds another list, so pause appears only for this activity's
     * own list.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // only show pause while this playlist is playing
        showPause = showPause && isPlayingThisPlaylist();

        // update play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // update pause button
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

    /**
     * True when the service holds a list equivalent to ours by isSameAs, whatever its playback
     * state. Paused and stopped therefore count too.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * statusText is set even when the view cannot be found, so the text still reaches
     * onSaveInstanceState and is restored in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Looks the time view up on first use. Before the controls are inflated the call changes
     * nothing.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * Brings the controls in line with the service, but only when it holds this list. With a
     * track, it re-reads the now-playing text only if trackTitleText is null, shows the position
     * (0:00 for -1) and restarts the progress loop if playing. Without a track it shows 0:00. The
     * play and pause pair follows isPlaying.
     */
    private void refreshPlaybackUi() {
        boolean isPlaying;
        int position;

        // update controls and status text based on state of audio service
        if (audioService != null && isPlayingThisPlaylist()) {
            // check for track
            if (audioService.hasTrack()) {
                // update track display
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // set seek position
                position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }

                // schedule callback
                if (audioService.isPlaying() && currentTimeText != null) {
                    // Removing before posting keeps a single pending updater on this view even
                    // when this method runs several times in a row.
                    currentTimeText.removeCallbacks(progressUpdater);
                    currentTimeText.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }

            // set status
            isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Example: "Radio".toLowerCase() gives "radio", so the result is "radio_event".
     */
    private static String buildEventName() {
        // format '(type)_event'
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any other tapped row is
     * passed to playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // play track
        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id for the action (6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and its item id for the row, which onContextItemSelected decodes. The
     * ringtone entry also needs telephony. An invalid position adds nothing, not even a header.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // add track info
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83027_activity_title);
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
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen opened by requestWriteSettings. If the
     * grant is now present and a request is pending, the flow moves on to the storage permission
     * step; otherwise the pending request is dropped. Every code, 50 included, is then passed to
     * super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // check for pending permission request
                    if (pendingPermissionRequest != -1 &&
                            pendingPermissionValue != -1) {
                        // save to storage or request storage permission if necessary
                        saveToStorageOrRequest(pendingPermissionRequest, pendingPermissionValue);
                    }
                } else {
                    // clean up
                    pendingPermissionRequest = -1;
                    pendingPermissionValue = -1;
                }
                break;

            default:
                break;
        }

        // call super
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // call super
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons. Play, pause and stop act only when audioService is set.
     * Previous and next go to the service while it holds this list; otherwise they move the local
     * current index and redraw the rows, or toast when there is no list. Shuffle and repeat change
     * and persist the modes.
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        // make sure view is not null
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                // start playback
                if (audioService != null) {
                    // Play hands our playlist to the service first, so pressing it switches the
                    // service away from any other list. Playback starts at our current index, or
                    // at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                // pause playback
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                // stop playback
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // check for active playback
                if (isPlayingThisPlaylist()) {
                    // go to previous track or start of current track
                    intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // go to previous track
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
                break;

            case R.id.next:
                // check for active playback
                if (isPlayingThisPlaylist()) {
                    // go to next track
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // go to next track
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
                break;

            case R.id.indicator_shuffle:
                // The toggle is based on getPlaylistMode, so a stored preference takes priority
                // over the list's own shuffle mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles from OFF to ONE_TRACK, then to ALL_TRACKS, and back to OFF. With
                // no playlist the current mode counts as OFF, so the next step is ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        // set repeat mode
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // set repeat mode
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // set repeat mode
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    /**
     * The menu item id is the row position and the group id is the action, as set by
     * onCreateItemContextMenu. Groups 11 to 19 cover download, playback and cache actions. Each
     * handled group returns true whether or not it acted, while an id of -1 or an unknown group
     * goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int position;
        final int groupId;
        AudioItem item;

        // get position
        position = menuItem.getItemId();

        // switch on item's group
        if (position != -1) {
            groupId = menuItem.getGroupId();
            switch (groupId) {
                case 6:
                    // track info
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();
                            // The item is parked in pendingTrackItem before showDialog(3), and
                            // onPrepareDialog reads it to start the right kind of lookup.
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    return true;

                case 1:
                    if (ringtoneEnabled) {
                        // Each sound action first needs the write-settings grant
                        // (requestWriteSettings), then storage permission
                        // (saveToStorageOrRequest). The row position travels along as the pending
                        // value.
                        if (canWriteSettings()) {
                            saveToStorageOrRequest(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    return true;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveToStorageOrRequest(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    return true;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveToStorageOrRequest(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    return true;

                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        AudioItem item2;
                        String nowPlayingText;

                        // share track
                        if (playlist != null) {
                            item2 = playlist.getItem(position);
                            if (item2 != null) {
                                nowPlayingText = buildNowPlayingText(item2);
                                // When the item yields no text, the share falls back to "listening
                                // to" plus the station name for stationId.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText =
                                            getString(R.string.listening_to,
                                                    StationNames.getName(Radio83027.this,
                                                            stationId));
                                }

                                // create basic intent
                                shareIntent = new Intent(Intent.ACTION_SEND);

                                // always text
                                shareIntent.setType("text/plain");

                                // put text in extra
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // start activity
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;

                case 11:
                    // download and play when ready
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Download-and-play builds a PendingIntent that starts AudioService's
                            // PLAY action for this row, with the list id, the manager prefix, the
                            // title and a nested PendingIntent that reloads the saved playlist.
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because PendingIntent matching ignores extras. Without that, intents
                            // for different rows could resolve to the same PendingIntent.
                            final int requestCode = IdGenerator.next();

                            // create play intent
                            Playlist currentPlaylist = playlist;
                            final String title = item.title;
                            final Intent playIntent =
                                    new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null,
                                            this, AudioService.class);
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra(
                                    "com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio83027_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                            }

                            // add intent to load playlist to play intent
                            Intent loadIntent =
                                    Radio83027_PlaylistManager.createLoadIntent(
                                            this, "Radio83027_playlist.json");
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));

                            // create autoplay intent
                            PendingIntent playPendingIntent =
                                    PendingIntent.getService(this, requestCode,
                                            playIntent, 0);
                            if (playPendingIntent != null) {
                                // enqueue item and request download
                                if (audioCacheService != null) {
                                    // With the cache service bound, download is called directly.
                                    // Otherwise an explicit DOWNLOAD intent carries the URI, the
                                    // autoplay flag and the PendingIntent.
                                    audioCacheService.download(item.uri, false, true,
                                            playPendingIntent);
                                } else {
                                    Intent downloadIntent =
                                            new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // unable to start audio service
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;

                case 12:
                    // download now
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // A plain download makes the same choice between the bound service
                                // and an explicit intent, with AUTOPLAY set to false and no
                                // PendingIntent.
                                audioCacheService.download(item.uri);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;

                // Cancelling a download needs the bound cache service; without it the action does
                // nothing.
                case 13:
                    // cancel download
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;

                // Groups 14 and 15 both play the row through playTrack, the same path as a tap.
                case 14:
                case 15:
                    // start playing selected track
                    playTrack(position);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16:
                    // pause track
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isPlayable(position)) {
                        // Pause and stop act only when the service holds this list and the row is
                        // playable. They send the service's own action, so they affect whatever
                        // track the service is on, not necessarily this row.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // start service
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                Radio83027.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;

                case 17:
                    // stop track
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isPlayable(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // start service
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                Radio83027.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // Group 18 sets the row's count in the cache to 0. When the service holds
                        // this list and the row is playable, playback is also stopped first. The
                        // rows are redrawn only if one of these happened.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isPlayable(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // revert to valid state
                            audioService.stopPlayback();

                            // change download priority
                            if (audioCacheService != null) {
                                audioCacheService.setCount(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            // change download priority
                            audioCacheService.setCount(playlist.getUri(position), 0);
                            changed = true;
                        }

                        // update adapter
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                case 19:
                    // delete file associated with track
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            // Delete goes through the bound service or, without one, through an
                            // explicit DELETE intent carrying the URI.
                            if (audioCacheService != null) {
                                audioCacheService.delete(item.uri);
                            } else {
                                Intent deleteIntent =
                                        new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                deleteIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the controls, the list, the station and the saved state. The playlist then arrives
     * in one of three ways: built at once from resources when it is not expandable, loaded through
     * the manager when it is, or delivered later by a load or expansion the manager is already
     * running. Service binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // call super
        super.onCreate(savedInstanceState);

        // save broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set title
        setToolbarTitle(R.string.Radio83027_activity_title);

        // inflate music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub holds the control bar; after it is inflated, the buttons below can be found by
        // id. If inflate returns null, the stub is hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // set play button listener
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // set pause button listener
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // set stop button listener
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // create list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get station id
        if (stationId == -1) {
            // stationId starts at -1 and takes the default station index. It names the station in
            // share text when no track text is available.
            stationId = StationNames.getDefaultIndex(this);
        }

        // check saved state
        boolean needLoad;
        if (savedInstanceState != null) {
            // needLoad starts as whether the info dialog was showing, and becomes true as well
            // when a lookup was in progress. Either one makes the saved playlist load with a max
            // age of 0 below.
            needLoad = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needLoad;
            // These keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html" as spelled.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needLoad = true;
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
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needLoad = false;
        }

        // initialize values from intent
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Only a fresh launch reads AutoPlayTrack, so a recreated activity does not start the
            // track a second time.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // initialize playlist
        if (!Radio83027_PlaylistManager.isLoadingOrExpanding(this)) {
            // check if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83027_track_types,
                    R.array.Radio83027_track_files);
            // An expandable list goes through the manager and shows the refresh action. The answer
            // arrives later as a broadcast, so the playlist field stays null until then.
            if (playlistExpandable) {
                needRefresh = true;

                // check maximum age
                long maxAgeMillis = 0;
                // Example: a normal launch loads with a max age of one day,
                // DateUtils.DAY_IN_MILLIS. Restoring a showing info dialog or a pending lookup
                // uses 0.
                if (!showingTrackInfo && !needLoad) {
                    maxAgeMillis = android.text.format.DateUtils.DAY_IN_MILLIS;
                }

                // load playlist
                loadPlaylist(maxAgeMillis);
            } else {
                // create playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio83027/radio_playlist_416339_432666_83027";
                expander = expander.fromResources(
                        this,
                        R.array.Radio83027_track_files,
                        R.array.Radio83027_track_titles,
                        R.array.Radio83027_track_descriptions,
                        R.array.Radio83027_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // A list that is not expandable is built synchronously from the four resource
                // arrays with the stored shuffle mode, and shown at once.
                playlist = expander.build();

                // refresh list
                refreshList();
            }
        } else {
            // While the manager is still busy, its broadcast will deliver the list. Only a fresh
            // launch recomputes expandability, because a restore has already read it from the
            // bundle.
            if (savedInstanceState == null) {
                // check if playlist is expandable
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio83027_track_types, R.array.Radio83027_track_files);
            }
            if (Radio83027_PlaylistManager.isExpanding(this)) {
                // show animation
                startRefreshAnimation();
            }
        }

        // set volume control stream type to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ad into content ad layout
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // set color based on theme
        applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs the first time each is shown. Id 2 is the track info dialog
     * built on the inflated audio_track_info view kept in trackInfoView. Id 3 is the indeterminate
     * progress dialog shown during a lookup. onPrepareDialog fills or starts them every time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // create dialog view
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                // create dialog
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog clears showingTrackInfo, so
                                // onSaveInstanceState records it as closed and onPrepareDialog
                                // stops filling it.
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

            case 3:
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling during a lookup cancels the task and drops the pending item.
                        // removeDialog also discards the dialog, so the next lookup builds a new
                        // one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown. For id 3 it starts the lookup, and for id 2 it
     * copies the info fields into the inflated view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Showing dialog 3 starts the lookup for pendingTrackItem. Live streams use
            // StreamInfoTask, assets use AssetInfoTask on an opened file descriptor, and other
            // items use RemoteInfoTask. Results come back through the listener or callback object
            // built here.
            case 3:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // display correct info
                    if (item.type.isLiveStream()) {
                        // Live streams use the stream info task, except a URI equal to
                        // lastBadHtml, which goes straight to an empty result.
                        if (isNewTrackInfo(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio83027AudioLoadListener(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // A stream URI equal to lastBadHtml skips the lookup. showTrackInfo
                            // posts its work, so dialog 3 is removed only after this prepare call
                            // has finished.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback callbacks = new Radio83027TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            // create and execute task
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                            trackInfoTask = assetInfoTask;
                            try {
                                // Asset paths are resolved under the playlist folder when one is
                                // set. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                                String uri = item.uri;
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    uri = path + "/" + uri;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (final IOException e) {
                                // If the asset cannot be opened, the task and the pending item are
                                // cleared. Radio83027ShowInfoRunnable is posted to the handler
                                // instead of running during this prepare call.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio83027ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // create and execute task
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callbacks);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // no pending item
                    if (handler != null) {
                        // Removal is posted, so it runs after the showDialog call that led here
                        // has returned; a toast says the info could not be had.
                        handler.post(new Radio83027ErrorRunnable(this));
                    }
                }
                break;

            // Dialog 2 is filled only while showingTrackInfo is set and the view exists. Each
            // optional section (artist, album, year, shoutcast, description) shows its heading,
            // line and text when its string is non-empty, and hides all three otherwise. A missing
            // title shows the no-title text.
            case 2:
                // set metadata in multiline text view
                if (showingTrackInfo && trackInfoView != null) {
                    // title
                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // artist
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // album
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // year
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // shoutcast
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // description
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // restore scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is restored only when a description is shown. It is
                            // posted so it runs after layout, when the content height that bounds
                            // scrollTo is known.
                            if (scrollView != null) {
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Builds the options menu and decides which optional items stay. It also replays a refresh
     * animation that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate menu
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // check whether to show share option
        if (showShareOption) {
            // show as action
            MenuItem item = menu.findItem(R.id.share);
            // When showShareOption is set, share is pinned to the toolbar as an action with the
            // share icon. Otherwise it is removed from the menu.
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

        // check whether to show refresh option
        if (needRefresh) {
            // refreshMenuItem is kept only when a refresh action is needed. A request parked in
            // refreshPending is replayed now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            // remove refresh option
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // call super without setting inflater
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After super's delayed ad handling, the banner is loaded into the content ad layout, as
     * onCreate does at start.
     */
    @Override
    public void onDelayedAdLoad() {
        // call super
        super.onDelayedAdLoad();

        // load ad into content ad layout
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and clears the pending item and the service reference. Binding and
     * receivers are released earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        // cancel running task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // discard pending item metadata
        pendingTrackItem = null;

        // clean up
        audioService = null;

        // call super
        super.onDestroy();
    }

    /**
     * Handles the toolbar and overflow actions. Unhandled or unconsumed items, including both
     * shuffle entries, go on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean consumed;

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // A manual refresh saves the list position first, so refreshList can scroll back to
            // it. It then re-expands the list, and the receiver swaps it in when PLAYLIST_EXPANDED
            // arrives.
            case R.id.refresh:
                // save playback state
                savePlaybackState();

                // expand playlist and update display
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;

            // The repeat entries need a playlist. Without one they are not consumed and go to
            // super.
            case R.id.repeat_mode_all:
                // set repeat mode
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_off:
                // set repeat mode
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                // set repeat mode
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;

            case R.id.share:
                String nowPlayingText;
                AudioItem item2;

                // With a service track, the text comes from the service's now-playing text, with
                // the current item's URI appended if shareable; this holds even when the service
                // plays another list. Otherwise the local current item goes through
                // buildNowPlayingText. Empty text falls back to "listening to" the station name.
                nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    // get title
                    String text = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title.
                    if (text != null &&
                            text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, text);
                    }

                    // check shareability
                    item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item2.uri;
                    }
                } else {
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // check for absence of title
                if (nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.listening_to,
                                    StationNames.getName(Radio83027.this,
                                            stationId));
                }

                // create basic intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                // always text
                shareIntent.setType("text/plain");

                // put text in extra
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                // start activity
                startActivity(shareIntent);

                consumed = true;
                break;

            case R.id.shuffle_mode_off:
                // set shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Both shuffle entries change the mode but report not consumed, so super receives
                // them as well.
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                // set shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                consumed = true;
                break;

            default:
                consumed = false;
        }
        if (!consumed) {
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return true;
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // save playback state
        savePlaybackState();

        paused = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a storage request started in saveToStorageOrRequest. Request codes 1, 2 and 3 map
     * to sound types 1, 2 and 4, with the position taken from pendingPermissionValue. The pending
     * fields are cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int grantResults[]) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionValue, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionValue, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionValue, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // clean up
        pendingPermissionRequest = -1;
        pendingPermissionValue = -1;
    }

    /**
     * For expandable lists, coming back from the background checks the manager's stored status.
     * EXPANDED triggers a new expansion, and SAVED a reload limited to one day's age; other
     * statuses do nothing. AdManager is reset first.
     */
    @Override
    protected void onRestart() {
        // call super
        super.onRestart();

        // refresh expandable playlist if necessary
        if (playlistExpandable) {
            AdManager.reset();

            // check for status
            PlaylistStatus status = Radio83027_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // expand playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload playlist so it does not get stale
                loadPlaylist(android.text.format.DateUtils.DAY_IN_MILLIS);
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
        paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back: the pending lookup item, lastBadHtml, the info
     * dialog's fields and scroll, the refresh flags, expandability and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save track info and URI
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live view only while the dialog is showing.
            // Otherwise the key is not written, and onCreate restores 0.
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

        // save refresh menu item state
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save status messages
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent, binds the cache service, registers the three
     * local receivers and refreshes the controls. Each step is guarded by its flag or receiver
     * field, so a repeated onStart without onStop adds nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // get type
        streamType = PodcastPreferences.getPlayerType(this);

        // start audio service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // register receiver for audio service broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        audioFilter);
            }
        }

        // register receiver for ringtone service broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        ringtoneFilter);
            }
        }

        // register receiver for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83027.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        playlistFilter);
            }
        }

        // update controls
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache sync, unbinds both services, unregisters the receivers and stops the UI timers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save playlist if need be
        if (playlistExpandable && !Radio83027_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from audio service
        if (serviceBound || serviceBindRequested) {
            // Unbinds even when only a bind was requested, using the same connection object that
            // was passed to bindService.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            // audioCacheService is cleared here because unbinding does not call
            // onServiceDisconnected.
            audioCacheService = null;
        }

        // unregister receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blinker and the progress ticker stop here; onStart and the service
        // connection start them again.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
        if (currentTimeText != null) {
            currentTimeText.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // clean up
        trackTitleText = null;
        // With trackTitleText cleared, the next refreshPlaybackUi re-reads the now-playing text.
        // seekBar is looked up again on demand.
        seekBar = null;

        // stop animation
        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 means none, and the control bar background is left alone.
     * applyToolbarTheme still receives the title/body color, and falls back to the theme when that
     * is -1.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor,
                                        final int swatchTitleBodyColor) {
        LinearLayout layout;

        // save color and apply to controls
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // set theme color
        applyToolbarTheme(swatchTitleBodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // do nothing
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        // Called after the cache binds, after adapter updates and on every state broadcast. Each
        // call cancels the previous task, and onPostExecute skips cancelled tasks, so only the
        // newest result redraws the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.radio = this;
        cacheSyncTask.execute();
    }

    /**
     * Reconciles every playlist item's cache entry with storage and playback on a background
     * thread, and reports whether anything changed. The playlist, cache and service are read from
     * the activity once at the start. The loop checks isCancelled before each item, so a replaced
     * task stops early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio83027 radio;

        @Override
        protected final Object doInBackground(Object[] args) {
            AudioItem item, currentItem;
            String uri;
            boolean needsUpdate, onWifi, online, updateItem;

            needsUpdate = false;
            final Playlist playlist = radio.playlist;
            final AudioCacheService cache = radio.audioCacheService;
            final AudioService audioService = radio.audioService;
            if (playlist != null && cache != null) {
                // check state
                onWifi = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                // online matters only for starting downloads of QUEUED entries.
                online = NetworkState.isAvailable();

                // update each item in playlist
                if (audioService != null) {
                    // check for current item and playback
                    final boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another list, rows are compared with the empty item.
                    // updateItem only matters together with playing, which is false in that case.
                    currentItem = (playing ? audioService.getCurrentItem() : AudioItem.empty());

                    // check each item
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        item = playlist.getItem(i);
                        if (item != null) {
                            // check current item state
                            uri = item.uri;
                            updateItem = item.isSameAs(currentItem);
                            if (cache.contains(uri)) {
                                final CacheItem entry = cache.getItem(uri);
                                // A kept entry is unkept unless storage is mounted with its file
                                // present. A downloaded entry is kept under the same condition and
                                // otherwise reset to NONE.
                                if (entry.cached) {
                                    if (!(onWifi && radio.isCachedFileAvailable(entry.fileName))) {
                                        // unkeep item
                                        cache.setDownloaded(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Example: a DOWNLOADED entry whose file is present on mounted
                                    // storage is marked kept, and one whose file is gone drops to
                                    // NONE. Both count as a change.
                                    if (onWifi && radio.isCachedFileAvailable(entry.fileName)) {
                                        // keep item
                                        cache.setDownloaded(uri, true);
                                    } else {
                                        // set state to none
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }

                                // process queued and streaming or playing items
                                final CacheItem.CacheState entryState = entry.state;
                                // Queued entries start downloading only while online, and only for
                                // downloadable items that are not live streams. An entry left
                                // PLAYING or STREAMING for a row that is no longer current, or
                                // while the service holds another list, is reset to STOPPED.
                                if (online && entryState == CacheItem.CacheState.QUEUED) {
                                    // download if downloadable
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                } else if ((entryState == CacheItem.CacheState.PLAYING ||
                                        entryState == CacheItem.CacheState.STREAMING) &&
                                        (!playing || !updateItem)) {
                                    // reset state
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // check for update item
                            if (playing && updateItem) {
                                // The current row's entry mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED when paused. When stopped, no
                                // state is written here.
                                final CacheItem.CacheState playbackState = audioService.isPlaying() ?
                                        (audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING) :
                                        (audioService.isPaused() ?
                                                CacheItem.CacheState.PAUSED :
                                                null);
                                if (playbackState != null) {
                                    cache.setState(uri, playbackState);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // check each item in playlist
                    final int count = playlist.size();
                    // Without the service, only the kept and downloaded checks run, with the same
                    // rules as above. continue skips entries that need no change, so they do not
                    // set needsUpdate.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (cache.contains(uri)) {
                                // check current state
                                final CacheItem entry = cache.getItem(uri);
                                if (entry.cached) {
                                    if (onWifi && radio.isCachedFileAvailable(entry.fileName)) {
                                        continue;
                                    }
                                    // unkeep item
                                    cache.setDownloaded(uri, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && radio.isCachedFileAvailable(entry.fileName)) {
                                        // keep item
                                        cache.setDownloaded(uri, true);
                                    } else {
                                        // set state to none
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            }

            // return result
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            // A cancelled task or an unchanged result leaves the rows as they are. Otherwise all
            // rows are rebound to show the new cache states.
            if (!isCancelled() && needsUpdate && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
