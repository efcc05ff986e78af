/*
 * Shows a radio station's playlist in a list and plays it through a bound AudioService, while a
 * bound AudioCacheService keeps each row's download and playback state in step. onCreate builds
 * the playlist from resource arrays or asks Radio197092_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver takes the result, hands it to the service through syncServicePlaylist
 * and redraws the adapter. onStart binds both services and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them, so the playback fields are only live between
 * those calls. Play, pause, title and time views follow AudioServiceReceiver broadcasts plus a
 * one-second progressUpdater poll. The track info dialog uses the platform's managed dialogs, with
 * its text kept in fields that survive recreation through the saved instance state.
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
 * Acts as its own button listener and as both adapter callbacks, which is why
 * updatePlaylistAdapter passes this three times when it creates the AudioListAdapter.
 */
public class Radio197092 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    // Activity saved state keys
    private static final String SAVED_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * onSaveInstanceState writes these keys and onCreate reads them back; SAVED_AUTOPLAY_TRACK
     * above is read from the launching intent's extras instead of the bundle.
     */
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_WHEN_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_NOW_PLAYING = "StatusText";
    /**
     * Ids for showDialog and removeDialog; onCreateDialog builds each dialog once and
     * onPrepareDialog fills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request kinds passed to setRingtoneWithPermission; setAsMedia turns them into media types 1,
     * 2 and 4.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * These share the values of the request kinds above, because setRingtoneWithPermission passes
     * the request kind itself to requestPermissions and onRequestPermissionsResult matches it
     * against these codes.
     */
    private static final int REQUEST_RINGTONE_WRITE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_WRITE_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_WRITE_PERMISSION = 3;
    /**
     * Activity result code for the system write settings screen started by
     * requestWriteSettingsPermission; onActivityResult retries the pending request when it comes
     * back.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    // Context menu groups
    private static final int MENU_CONTEXT_TRACK_INFO_GROUP = 6;
    /**
     * onCreateItemContextMenu adds the track info, ringtone, notification, alarm and share groups,
     * with the track position as the item id; onContextItemSelected switches on the group and also
     * handles the playback, podcast and cache groups.
     */
    private static final int MENU_CONTEXT_RINGTONE_GROUP = 1;
    private static final int MENU_CONTEXT_NOTIFICATION_SOUND_GROUP = 2;
    private static final int MENU_CONTEXT_ALARM_SOUND_GROUP = 3;
    private static final int MENU_CONTEXT_SHARE_GROUP = 4;
    private static final int MENU_CONTEXT_PLAY_AS_PODCAST_GROUP = 11;
    private static final int MENU_CONTEXT_DOWNLOAD_AS_PODCAST_GROUP = 12;
    private static final int MENU_CONTEXT_CANCEL_PODCAST_DOWNLOAD_GROUP = 13;
    private static final int MENU_CONTEXT_PLAY_GROUP = 14;
    private static final int MENU_CONTEXT_PLAY_FINISHED_TRACK_GROUP = 15;
    private static final int MENU_CONTEXT_PAUSE_GROUP = 16;
    private static final int MENU_CONTEXT_STOP_GROUP = 17;
    private static final int MENU_CONTEXT_RESET_GROUP = 18;
    private static final int MENU_CONTEXT_DELETE_CACHED_TRACK_GROUP = 19;

    private static boolean firstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it about this activity.
     */
    private static AndromoActivity.ActivityChecker activityHelper = new AndromoActivity.ActivityChecker();
    /**
     * -1 means no station chosen; onCreate replaces it with the default index, and the share
     * actions use it to name the station when nothing better is known.
     */
    int stationId = -1;
    private int toolbarBackgroundColor; //This color is used as a background for the bottom controls panel.
    /**
     * Last text passed to setTrackTitle; saved under SAVED_NOW_PLAYING and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    // If true, then loading or expanding the playlist takes a while
    private boolean playlistExpandable;

    /**
     * Set in onServiceConnected and cleared in onDestroy; nearly every caller null-checks it
     * because it is null until the first connection.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with localBroadcastManager: onStart creates and registers
     * it, onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Phase flag flipped by progressBlinker on each tick to alternate the time view's visibility.
     */
    private boolean blinkVisible = false;

    /**
     * Views below are looked up lazily with findViewById; onStop clears trackTitleView and seekBar
     * so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The list's playlist; replaced by playlist manager broadcasts, or by the service's own object
     * when onServiceConnected finds it isSameAs this one, and read off the main thread by
     * CacheSyncTask.
     */
    private Playlist playlist;

    // Primary user interface elements
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Contains a reference to the audio cache service
    private AudioCacheService audioCacheService;
    private CacheSession cacheHelper;
    /**
     * Holds the bindService result, so it is true from the bind call onward even before
     * cacheConnection connects; onStop clears it after unbinding.
     */
    private boolean cacheBound;
    /**
     * Latest sync task; updateCacheState cancels it before starting a new one so at most one is
     * meant to run.
     */
    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager localBroadcastManager;

    // Used to store info about the track so we can still see it if we
    // reorient
    private View trackInfoView;
    /**
     * Filled by fillTrackInfo, read by onPrepareDialog, and carried across recreation by the
     * instance state; artist, album and year end up empty after fillTrackInfo, which hides those
     * dialog sections.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Used to store info about track if we need to re-lookup the info
    AudioItem gettingTrackInfo;
    /**
     * The running lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo or stopTrackInfoLookup when it finishes.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup brought back no info; hasNewTrackInfo compares
     * against it so a second request for that uri shows the empty info at once.
     */
    volatile String lastBadHtml;

    /**
     * Set when showRefreshProgress runs before the options menu exists; onCreateOptionsMenu sees
     * it and shows the progress then.
     */
    private boolean startProgressPending;
    // If true, we need a refresh action added to the action bar
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; cleared by its OK button and its cancel listener,
     * and saved so a recreated activity shows it again.
     */
    boolean showingTrackInfo;
    // Used to keep track of the existing refresh MenuItem object in the Action Bar
    private MenuItem refreshMenuItem;
    /**
     * A request kind and a track position waiting on a permission; -1 in both means nothing is
     * pending, and each path that finishes or abandons the request resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Read from PodcastPreferences in onStart each time the activity becomes visible.
     */
    private PlayerType streamType = PlayerType.STREAM;
    // Used to keep track of Toasts that we display.
    private Toast toast = null;
    // Colors
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * serviceBound is set on connection; serviceBinding is set before bindService so onStart and
     * playTrack don't bind twice while a connection is pending; onStop unbinds if either is set
     * and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected;
     * shareMenuVisible decides whether the toolbar keeps its share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Created with the activity, so posted runnables run on the main thread; showTrackInfo and
     * onPrepareDialog use it for dialog work.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    // Track requested from the launching intent; played once the AudioService is bound
    private int autoPlayTrack = -1;
    /**
     * When true, the first track is played once both playlist and service are ready; onCreate
     * starts it false.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains state and cleared in onPause.
     */
    private boolean configChangePending;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; its reference can yield null, which the checks
            // below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // First, put track info on screen
            refreshPlaybackUi();

            // A service already paused on this playlist makes the time view blink again after the
            // activity returns.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // When the service holds a playlist that isSameAs ours, the activity takes the
            // service's object so both share one current index and playback state; when the
            // service holds a different non-empty playlist it is left alone; when it holds none,
            // ours is handed over.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The AudioService has no playlist, so hand it the one we have.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Plays the track from the launching intent when the service is stopped, or paused
                // on another playlist; since && binds tighter than ||, a paused service on this
                // same playlist is left paused. The request is cleared either way so a rebind
                // doesn't replay it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The shared cache file is merged in before this activity's own cache file is set,
            // then updateCacheState syncs the rows now that the service is available.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.mergeFrom("audio_cache.dat");
            audioCacheService.setCacheFile("Radio197092_cache.dat");
            updateCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
            cacheHelper = null;
        }
    };
    // Blinks the current time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Used to track progress of playing track
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // setCurrentTimeText looks up currentTimeView first, so the postDelayed below has
                // a view to post through when the layout contains one.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Receives broadcasted responses from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Also the path taken after expansion fails to find a saved file: the manager loads
            // the JSON file and this branch adopts the result.
            if ("com.seltetra.radios.de.elsalvador.Radio197092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateAudioService = false;
                // Decided before playlist is replaced: the service gets the new playlist when it
                // has none or holds one that isSameAs the old one, so another activity's playlist
                // in the service is not replaced.
                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist))))
                    updateAudioService = true;
                // Repeat takes the stored mode on every load (OFF when none is stored), so a
                // restored playlist keeps the saved repeat mode. Shuffle comes from getPlaylistMode.
                SharedPreferences preferences = getAudioPreferences();
                // valueOf throws for a stored name that is not a RepeatMode constant, so the key
                // must only hold names written by setRepeatMode.
                String repeatName = (preferences != null) ? preferences.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeat = (repeatName != null) ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // The manager publishes its result through this static getter; a null result
                // leaves the current playlist and UI untouched.
                Playlist newPlaylist = Radio197092_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Update the playlist in the audioService
                    syncServicePlaylist(playlist);

                    // Update the UI
                    updatePlaylistAdapter();

                    // Save this playlist in case we go away.
                    savePlaylist();
                    // Runs after syncServicePlaylist, so a service that had no playlist also
                    // receives it here.
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update our UI
                    refreshPlaybackUi();
                    // A paused service on this playlist makes the time view blink, as
                    // onServiceConnected does.
                    if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio197092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.seltetra.radios.de.elsalvador.Radio197092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateAudioService = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist))))
                    updateAudioService = true;
                SharedPreferences preferences = getAudioPreferences();
                String repeatName = (preferences != null) ? preferences.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeat = (repeatName != null) ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio197092_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Make sure the playlist has the correct shuffle and repeat mode
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Update the playlist in the audioService
                    syncServicePlaylist(playlist);

                    // Redisplay the list
                    updatePlaylistAdapter();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Cancel off refresh stuff
                hideRefreshProgress();
            } else if ("com.seltetra.radios.de.elsalvador.Radio197092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.seltetra.radios.de.elsalvador.Radio197092.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold a PlaylistStatus name; only a failed expansion
                // changes the UI, by hiding the refresh progress.
                String statusValue = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Registered in onStart for the ringtone service's success and error actions and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Builds share text from the item: the title followed by whichever of artist, album and year
     * are non-empty in parentheses, then the uri when shareable. For title T, artist A, empty
     * album and year Y the text is "T (A, Y)". Without a title only the uri is used; an empty
     * result comes back as "" instead of a listening_to message.
     */
    private String getListeningToText(AudioItem audioItem) {
        String listeningToText = "";
        if (audioItem != null) {
            String playlistTitle = audioItem.title;
            if (playlistTitle != null && playlistTitle.length() > 0) {
                String city = audioItem.artist;
                String state = audioItem.album;
                String country = audioItem.year;
                boolean hasCityData = city != null && city.length() > 0;
                boolean hasStateData = state != null && state.length() > 0;
                boolean hasCountryData = country != null && country.length() > 0;
                if (hasCityData || hasStateData || hasCountryData) {
                    playlistTitle = playlistTitle + " (";
                    if (hasCityData) {
                        playlistTitle += city;
                        if (hasStateData)
                            playlistTitle += ", " + state;
                        if (hasCountryData)
                            playlistTitle += ", " + country;
                    } else if (hasStateData) {
                        playlistTitle += state;
                        if (hasCountryData)
                            playlistTitle += ", " + country;
                    } else if (hasCountryData) {
                        playlistTitle += country;
                    }
                    playlistTitle = playlistTitle + ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (playlistTitle.length() > 0)
                        playlistTitle += " ";
                    playlistTitle += audioItem.uri;
                }
                listeningToText = playlistTitle;
            } else {
                // Without a title, the url alone is used. Without either the text is empty, so the
                // caller falls back to the station name.
                String trackName = audioItem.uri;
                if (trackName != null && trackName.length() > 0) {
                    listeningToText = audioItem.uri;
                }
            }
        }
        return (listeningToText.length() > 0) ? getString(R.string.listening_to, listeningToText) : "";
    }

    /**
     * Stores the request first so the permission callbacks can find the track. With storage
     * permission granted it acts at once; otherwise it shows a rationale dialog or asks directly,
     * and onRequestPermissionsResult finishes the work. The request kind doubles as the permission
     * request code.
     */
    private void setRingtoneWithPermission(int request, int track) {
        pendingPermissionRequest = request;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showPermissionDialog hands this same listener to both buttons,
                                // so which tells OK apart from cancel.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Radio197092.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingPermissionRequest);
                                } else {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // Maps request kinds to media types: ringtone 1 to 1, notification 2 to 2, alarm 3 to 4,
        // the codes getMediaTypeName expects.
        switch (request) {
            case REQUEST_RINGTONE:
                setAsMedia(track, 1);
                break;
            case REQUEST_NOTIFICATION_SOUND:
                setAsMedia(track, 2);
                break;
            case REQUEST_ALARM_SOUND:
                setAsMedia(track, 4);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to read the JSON file, passing maxAgeMillis as
     * MAX_AGE_MILLISECS; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197092.PlaylistManager.action.LOAD", null,
                this, Radio197092_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                "Radio197092_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a lookup finishes, so it clears the task and pending item at once and leaves the
     * dialog work to the main thread through handler. A live stream that is not yet recorded and
     * that returned nothing, or only TrackInfo2.empty() compared by identity, is recorded in
     * lastBadHtml.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if (hasNewTrackInfo(item.uri) && item.type.isLiveStream()
                            && (trackInfo == null || trackInfo == TrackInfo2.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * With stream info, the title gets the song title after two line separators and the metadata
     * block gets five lines: online or offline from a non-zero status, current and unique
     * listeners, peak, max and bitrate. Without it only the item title and description remain.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            trackInfo.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Sets the mode on the activity's playlist and the service's playlist, which may be one
     * object, then stores its name under PLAYLIST_MODE for getPlaylistMode; a null or empty
     * message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * The service gets the mode through setRepeatMode rather than a direct field write, then the
     * name is stored under REPEAT_MODE, which playlist broadcasts read back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * The same listener handles OK and cancel; back or an outside touch goes to cancelListener
     * instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows the pause button only when the service plays this activity's playlist; one of the two
     * buttons is visible, the other gone.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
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
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the service field once into a local because CacheSyncTask calls this off the main
     * thread while onStop or a disconnect can null the field.
     */
    private boolean cachedFileExists(String fileName) {
        final AudioCacheService cache = audioCacheService;
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    // The track info helpers (Radio197092TrackInfoCallback, Radio197092ShowInfoRunnable) call these while they fill the info dialog's fields
    void stopTrackInfoLookup() {
        // With no task left, cancelling the progress dialog no longer has a lookup to cancel.
        trackInfoTask = null;
    }

    void cancelTrackInfoTimer() {
        // No lookup is pending any more
        gettingTrackInfo = null;
    }

    void updateTrackInfoDialog() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    // False when this url already produced HTML without usable stream metadata
    private boolean hasNewTrackInfo(String url) {
        // A null url counts as having nothing new, so no lookup is started for it.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Opens the system write settings screen for this package; onActivityResult with
     * REQUEST_WRITE_SETTINGS_PERMISSION checks canWriteSettings and continues with the stored
     * request.
     */
    private void requestWriteSettingsPermission(int request, int track) {
        pendingPermissionRequest = request;
        pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        } else {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    // Hands a freshly loaded playlist to the AudioService, keeping its current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different object that isSameAs the new playlist, the service's
        // current index is carried over. If the service plays index 3 and item 3 of its playlist
        // is that item, 3 is kept; otherwise the item is found in the new playlist by indexOf,
        // then by uri, and set only when valid. The new playlist then copies the service's state
        // and replaces the service's playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // This compares the service's playlist with the newPlaylist parameter itself, as
                // callers assign the playlist field to newPlaylist first.
                if (audioServicePlaylist != newPlaylist) {
                    // Someone else's playlist is in the AudioService, leave it intact.
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int audioServiceTrackIndex = audioServicePlaylist.getCurrentIndex();
                    if (audioServiceTrackIndex == -1 || !AudioItem.areSame(
                            audioServicePlaylist.getItem(audioServiceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            audioServiceTrackIndex = newPlaylist.indexOf(currentAudioItem);
                            if (audioServiceTrackIndex == -1) {
                                audioServiceTrackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            audioServiceTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(audioServiceTrackIndex)) {
                        newPlaylist.setCurrentIndex(audioServiceTrackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast so a newer message replaces the text on screen; null or empty messages are
     * skipped.
     */
    private void showToast(String message) {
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
     * -1 takes the accent color from the toolbar theme, keeping the previous color when the theme
     * attribute is missing; any other value is used as is. onCreate passes -1 and
     * onToolbarSwatchReady the swatch text color. The play, pause, stop, title and time views are
     * tinted with toolbarColor.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        toolbarTextColor = toolbarColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
     * telephony for a ringtone (type 1). Each failure shows a long toast and stops; otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsMedia(int track, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getMediaTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type);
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
                getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)), Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Looks the view up on first use and does nothing when the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the index on the local playlist before handing it to the service, then sends the play
     * action with TRACK_INDEX. trackTitleView is cleared so refreshPlaybackUi writes the title
     * again. Without a bound service it binds with the same intent and lets onServiceConnected
     * refresh the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null && adapter.getItem(trackIndex) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Records the text in statusText even when the title view can't be found, so it survives
     * recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Names media type 1 ringtone, 2 notification sound and 4 alarm sound; any other value, 3
     * included, throws IllegalArgumentException.
     */
    private String getMediaTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a fresh expander-built playlist to the manager, sends the resource array ids, and
     * shows refresh progress until PLAYLIST_EXPANDED or ERROR arrives. Repeat is OFF here, but the
     * PLAYLIST_EXPANDED handler applies the stored repeat mode.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197092.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio197092_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio197092/radio_playlist_416339_432666_197092";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name makes this activity the playlist's owner, which the now-playing
        // notification opens.
        expander.ownerClassName = getClass().getName();
        Radio197092_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio197092_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio197092_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio197092_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio197092_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                "Radio197092_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first call and later swaps its playlist, then resyncs cache state and
     * scrolls to the row saved by savePlaybackState. Autoplay follows the rule in
     * onServiceConnected; with neither an autoplay track nor autoPlayPending set, it returns
     * early.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio197092));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        updateCacheState();
        // Mode 0 is Context.MODE_PRIVATE; getPreferences keeps one file per activity, the one
        // savePlaybackState writes.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat are stored here under PLAYLIST_MODE and REPEAT_MODE, in a file named by a
     * fixed string instead of this class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored mode name wins; otherwise the playlist's mode, then the service's, then SEQUENTIAL.
     * A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        String modeName = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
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
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's state name and current index; nothing is saved without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True when the service holds this activity's playlist, whether or not audio is playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Leaves the time view visible, since the blinker may stop in its invisible phase.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 no special permission is needed to write system settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only a phone type of NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise startProgressPending
     * lets onCreateOptionsMenu do it later.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu isn't there yet, show progress once it is created
            pending = true;
        }
        startProgressPending = pending;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the pending flag too, so a menu created afterwards shows no progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is written only when
     * trackTitleView is null, as after onStop or playTrack; position -1 shows 0:00, and a playing
     * service starts progressUpdater.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is published to the manager
     * first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197092.PlaylistManager.action.SAVE", null,
                this, Radio197092_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                "Radio197092_playlist.json");
        Radio197092_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives all messages from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore messages that weren't for our playlist
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; a missing or unknown one makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Update the display to show what's currently playing
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Update the display to stop the progress bar and prepare for
                    // next time
                    case Stopped:
                        // After a stop the title is blanked unless it already shows the no_track
                        // text.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((null != statusText) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Change the playback button
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Any state change redraws the rows and resyncs cache state so row icons follow
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is shown even when there is no seek bar.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                // Update the position indicator
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; after a stop, new text blanks the title unless it
                // already shows no_track.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                    nowPlaying = getString(R.string.no_track);
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    // Keep the title blank after the user stopped playback.
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it was.
                String errorMsg = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        // cancel(true) may interrupt the old task, whose loops check isCancelled on each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    // Brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] args) {
            // This runs off the main thread and reads both services without locking. The playlist
            // is the one at the start of the run. The loop stops early when cancelled.
            Playlist playlist = Radio197092.this.playlist;
            AudioCacheService audioCacheService = Radio197092.this.audioCacheService;
            AudioService audioService = Radio197092.this.audioService;
            boolean changed = false;

            if (playlist != null && audioCacheService != null) {

                // Queued downloads start only when the network is available.
                boolean backgroundDownloadsOk = NetworkState.isAvailable();
                if (audioService != null) {
                    // When another playlist plays, nowPlaying is AudioItem.empty(), and
                    // isCurrentlyPlaying guards the now-playing updates below.
                    boolean isCurrentlyPlaying = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem nowPlaying =
                            (isCurrentlyPlaying) ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean iPlayThis = item.isSameAs(nowPlaying);
                            if (audioCacheService.contains(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // A cached file counts as available only while the file exists.
                                // Otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    boolean fileOk = cachedFileExists(cacheItem.fileName);
                                    if (!fileOk) {
                                        audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // An entry in the DOWNLOADED state without the cached flag is
                                    // marked downloaded when its file exists and reset to NONE
                                    // when not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileOk = cachedFileExists(cacheItem.fileName);
                                        if (fileOk)
                                            audioCacheService.setDownloaded(url, true);
                                        else
                                            // The file doesn't exist, so forget it.
                                            audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloadable and not a
                                // live stream.
                                if ((backgroundDownloadsOk) &&
                                        (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) // If it's a podcast
                                        if (!item.type.isLiveStream()) // and not streaming
                                            audioCacheService.download(item.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING entry that isn't the service's
                                    // current item becomes STOPPED.
                                    if ((!isCurrentlyPlaying) || (!iPlayThis)) {
                                        audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Make sure the cache state of the current track matches the player
                            if ((isCurrentlyPlaying) && (iPlayThis)) {
                                // Streaming versus playing follows isStreaming; paused maps to
                                // PAUSED; any other state leaves the entry as it is.
                                CacheItem.CacheState state = null;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (state != null) {
                                    audioCacheService.setState(url, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.contains(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean fileOk = cachedFileExists(cacheItem.fileName);
                                    if (!fileOk) {
                                        audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileOk = cachedFileExists(cacheItem.fileName);
                                        if (fileOk)
                                            audioCacheService.setDownloaded(url, true);
                                        else
                                            // The file doesn't exist, so forget it.
                                            audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // If the recycler view still exists, update it
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen: with the permission now granted, the stored
        // request resumes and may go on to ask for storage permission; without it the request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            // If we've now got permission, then do what the user wanted.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Handles track selections from the list
    @Override
    public void onItemClick(int trackIndex) {
        // If no track was selected then do nothing
        if (trackIndex < 0)
            return;

        // Negative positions have returned above; playTrack also checks that the adapter has an
        // item there.
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int selectedItemPosition) {
        if (playlist != null && playlist.isValidIndex(selectedItemPosition)) {
            AudioItem audioItem = playlist.getItem(selectedItemPosition);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(MENU_CONTEXT_TRACK_INFO_GROUP, selectedItemPosition, 0,
                        R.string.audio_context_menu_track_info);
            } else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // If we're allowed to write ringtones and this is a phone, set it as a ringtone.
            if (ringtoneEnabled)
                if (hasTelephony())
                    contextMenu.add(MENU_CONTEXT_RINGTONE_GROUP, selectedItemPosition, 0,
                            R.string.audio_context_menu_ringtone);

            if (notificationSoundEnabled)
                contextMenu.add(MENU_CONTEXT_NOTIFICATION_SOUND_GROUP, selectedItemPosition,
                        0, R.string.audio_context_menu_notification_sound);

            if (alarmSoundEnabled)
                contextMenu.add(MENU_CONTEXT_ALARM_SOUND_GROUP, selectedItemPosition, 0,
                        R.string.audio_context_menu_alarm_sound);

            // Add Share
            if (shareEnabled)
                contextMenu.add(MENU_CONTEXT_SHARE_GROUP, selectedItemPosition, 0,
                        R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio197092_activity_title);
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
        // Delegates to the shared static checker with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles events for the main play, pause, stop, skip-forward and skip-back buttons.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                // Set the new mode
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Set the new repeat mode
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position; -1 marks a menu item not added by
        // onCreateItemContextMenu, so it goes to the superclass.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;
        // Handle Context Menu selections
        switch (item.getGroupId()) {
            case MENU_CONTEXT_TRACK_INFO_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Stored before showDialog so onPrepareDialog can start the lookup and a
                        // recreated activity can start it again.
                        gettingTrackInfo = audioItem; // In case we re-orient
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case MENU_CONTEXT_RINGTONE_GROUP:
                if (ringtoneEnabled) {
                    // Without write settings permission the user is sent to the system screen
                    // first; onActivityResult resumes with the stored request.
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                }
                break;
            case MENU_CONTEXT_NOTIFICATION_SOUND_GROUP:
                if (notificationSoundEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND, position);
                    else
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                }
                break;
            case MENU_CONTEXT_ALARM_SOUND_GROUP:
                if (alarmSoundEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_ALARM_SOUND, position);
                    else
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                }
                break;
            case MENU_CONTEXT_SHARE_GROUP: {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // An empty text falls back to the station name from stationId.
                            String msg = getListeningToText(audioItem);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            case MENU_CONTEXT_PLAY_AS_PODCAST_GROUP: {
                if (playlist != null) {
                    AudioItem podcastItem = playlist.getItem(position);
                    // Only downloadable, non-live items can be played as a podcast.
                    if (!((podcastItem != null) && (podcastItem.isDownloadable()) && (!podcastItem.type.isLiveStream())))
                        break;
                    // Two separate IdGenerator request codes keep the play and load PendingIntents
                    // from matching each other.
                    int requestCode = IdGenerator.next();

                    Playlist copyPlaylist = playlist;

                    // Build the pending intent that we hand off to the cache service
                    // so it can play the track for us.
                    Intent autoPlayIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null,
                            this, AudioService.class);
                    String url = podcastItem.uri;
                    String title = podcastItem.title;
                    autoPlayIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
                    autoPlayIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                    if (copyPlaylist != null)
                        autoPlayIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", copyPlaylist.id);
                    autoPlayIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio197092_PlaylistManager.getPackagePrefix());
                    if (title != null && !title.isEmpty())
                        autoPlayIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                    Intent loadIntent =
                            Radio197092_PlaylistManager.createLoadIntent(this, "Radio197092_playlist.json");
                    autoPlayIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoPlayPendingIntent =
                            PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                    if (autoPlayPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                    // A bound cache service downloads directly; otherwise a DOWNLOAD intent starts
                    // it with the autoplay PendingIntent in its extras.
                    if (audioCacheService != null) {
                        audioCacheService.download(url, false, true, autoPlayPendingIntent);
                    } else {
                        // Spawn the cache service to download the track with a pending intent
                        // that starts playback when it's done.
                        Intent cacheCreator =
                                new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                        cacheCreator.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", url);
                        cacheCreator.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                        cacheCreator.putExtra(
                                "com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                        startService(cacheCreator);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case MENU_CONTEXT_DOWNLOAD_AS_PODCAST_GROUP: {
                if (playlist != null) {
                    AudioItem podcastItem = playlist.getItem(position);
                    if (!((podcastItem != null) && (podcastItem.isDownloadable()) && (!podcastItem.type.isLiveStream())))
                        break;
                    // Same path as above without autoplay.
                    if (audioCacheService != null) {
                        audioCacheService.download(podcastItem.uri);
                    } else {
                        // Spawn the cache service to download the track
                        Intent cacheCreator =
                                new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                        cacheCreator.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", podcastItem.uri);
                        cacheCreator.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                        startService(cacheCreator);
                    }
                }
                break;
            }
            case MENU_CONTEXT_CANCEL_PODCAST_DOWNLOAD_GROUP: {
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem podcastItem = playlist.getItem(position);
                    if (podcastItem != null) {
                        audioCacheService.cancelDownload(podcastItem.uri);
                    }
                }
                break;
            }
            case MENU_CONTEXT_PLAY_GROUP:
            case MENU_CONTEXT_PLAY_FINISHED_TRACK_GROUP:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_CONTEXT_PAUSE_GROUP:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_CONTEXT_STOP_GROUP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_CONTEXT_RESET_GROUP: {
                // For the current track playback stops and its count resets to 0; for another
                // track only the count resets, and only with a bound cache service. The list is
                // redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setCount(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCount(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_CONTEXT_DELETE_CACHED_TRACK_GROUP: {
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(position);
                    if (cachedItem != null) {
                        // Without a bound cache service a DELETE intent starts the service to
                        // remove the file.
                        if (audioCacheService != null) {
                            audioCacheService.delete(cachedItem.uri);
                        } else {
                            Intent cacheDeleter =
                                    new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheDeleter.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", cachedItem.uri);
                            startService(cacheDeleter);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get an instance of the local manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio197092_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != viewStub) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // stationId starts at -1, so the default station is picked on each creation.
        if (stationId == -1)
            stationId = StationNames.getDefaultIndex(this);

        boolean restoringTrackInfo;
        // If we're returning from an orientation change
        if (null != savedInstanceState) {
            restoringTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            // A lookup that was pending counts as restoring track info even when the dialog was
            // not yet showing.
            if (null != gettingTrackInfo)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_NOW_PLAYING);
            if (null != statusText)
                setTrackTitle(statusText);

            startProgressPending =
                    savedInstanceState.getBoolean(SAVED_WHEN_START_PROGRESS);
            needRefreshAction =
                    savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(SAVED_IS_PLAYLIST_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(SAVED_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only autoPlayTrack can start playback after creation; this flag stays false here.
        autoPlayPending = false;

        // If the playlist manager is not busy, then maybe we need to load or build the playlist.
        if (!Radio197092_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    (Playlist.isExpandable(this, R.array.Radio197092_track_types,
                            R.array.Radio197092_track_files));
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day as the maximum age normally, but 0 when track info is being shown or
                // restored.
                loadPlaylist(
                        (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                expander.path = "Radio197092/radio_playlist_416339_432666_197092";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio197092_track_files,
                        R.array.Radio197092_track_titles,
                        R.array.Radio197092_track_descriptions,
                        R.array.Radio197092_track_types
                );
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();

                updatePlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On recreation the restored flags are kept; on a fresh start they are worked out
                // from the resource arrays.
                needRefreshAction = playlistExpandable =
                        (Playlist.isExpandable(this, R.array.Radio197092_track_types,
                                R.array.Radio197092_track_files));
            }

            if (Radio197092_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // This lets the volume controls change the music volume if nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentView);

        // Get the window manager, then get the primary display
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // The rotation is kept in displayRotation for later use.
        Display display = windowManager.getDefaultDisplay();

        // If we successfully got the default display, then let's get the rotation
        if (display != null)
            displayRotation = display.getRotation();

        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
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
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and drops the pending
                // item and the dialog, but only while a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Creates the options menu. If the playlist is expandable, a refresh action is kept.
     */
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

        // If we need a refresh action, then keep it in the ActionBar.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument super call is the AndromoActivity overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the same container onCreate used.
        LinearLayout contentView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentView);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is expanded again, so
                // updatePlaylistAdapter can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null
                    );
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null
                    );
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null
                    );
                    processed = true;
                }
                break;
            case R.id.share:
                // Share what is playing and the stream's URL
                String msg = "";
                // Shares the service's now-playing text plus a shareable uri, else the playlist's
                // current item text, else the station name.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = getListeningToText(playlist.getCurrentItem());
                }
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                processed = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            default:
                break;
        }

        boolean result = true;
        if (!processed)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on each pause keeps the list position and playback state for the next creation.
        savePlaybackState();
        configChangePending = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if ((!showingTrackInfo) || (trackInfoView == null))
                    return;

                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(
                            ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) ?
                                    getString(R.string.track_has_no_title) :
                                    trackInfoTitle);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }


                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    // Live streams use StreamInfoTask, except a uri already recorded in
                    // lastBadHtml, which shows empty info at once.
                    boolean isStreaming = audioItem.type.isLiveStream();
                    if (isStreaming) {
                        if (hasNewTrackInfo(audioItem.uri)) {
                            gettingTrackInfo = audioItem;
                            StreamInfoTask task = new StreamInfoTask(new Radio197092AudioLoadListener(this, audioItem));
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfo = audioItem;
                        final TrackInfoCallback trackInfoTaskHandler = new Radio197092TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(trackInfoTaskHandler);
                            trackInfoTask = task;
                            try {
                                String trackFileName = audioItem.uri;
                                // Asset files sit under the playlist folder when one is set:
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    trackFileName = folder + "/" + trackFileName;
                                }
                                task.execute(getAssets().openFd(trackFileName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Radio197092ShowInfoRunnable(this, audioItem));
                                }
                                break;
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(trackInfoTaskHandler);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Kill off the dialog since there is nothing to look up, and say so
                    if (handler != null) {
                        // No pending item means nothing to look up, so an error runnable is
                        // posted.
                        handler.post(new Radio197092ErrorRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle request results from the user.  Right now we handle permission requests to write to
     * external storage.
     *
     * @param requestCode  The request code to match up to.
     * @param permissions  Requested permissions.
     * @param grantResults Permissions granted by the user.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_WRITE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsMedia(pendingPermissionTrack, 1);
                break;
            }
            case REQUEST_NOTIFICATION_SOUND_WRITE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsMedia(pendingPermissionTrack, 2);
                break;
            }
            case REQUEST_ALARM_SOUND_WRITE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsMedia(pendingPermissionTrack, 4);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Re-expand or reload the playlist depending on what the playlist manager last did.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio197092_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // One day is as long as we're willing to wait
                loadPlaylist(86400000L);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null)
            savedInstanceState.putParcelable(SAVED_GETTING_TRACK_INFO, gettingTrackInfo);

        savedInstanceState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(SAVED_WHEN_START_PROGRESS, startProgressPending);
        savedInstanceState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(SAVED_IS_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(SAVED_NOW_PLAYING, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Figure out which player we're supposed to be using
        streamType = PodcastPreferences.getPlayerType(this);

        // Start the player.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Create the player receiver that we use to listen for events from the player.
        if (null == audioServiceReceiver) {
            IntentFilter filter =
                    new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.seltetra.radios.de.elsalvador.Radio197092.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio197092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio197092.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio197092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio197092.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If the playlist is expandable and we are not saving or expanding, then we need to
        // save the playlist in case we get brought back up.
        if (playlistExpandable && (!Radio197092_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();

        // Kill off any background stuff
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens when connected or binding. The flags are reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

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
        // The blink and the progress updater start again once the service is bound again.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        // Nuke the refresh progress. It's fine to do this even if it wasn't there.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchBodyTextColor) {
        // Color the bottom controls panel like the toolbar.
        if (swatchBackgroundColor != -1) {
            toolbarBackgroundColor = swatchBackgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarBackgroundColor);
        }

        applyToolbarColors(swatchBodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
