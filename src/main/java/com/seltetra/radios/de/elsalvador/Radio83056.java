/*
 * Activity that lists a radio station's tracks and controls playback by binding to AudioService,
 * sending it play, pause, stop, next and previous intents, and mirroring its local broadcasts into
 * the play and pause buttons, the seek bar, the elapsed time and the title line. The playlist is
 * either built at once from array resources or, when Playlist.isExpandable says so, loaded or
 * expanded by Radio83056_PlaylistManager in a background service that reports back through local
 * broadcasts. onStart binds the audio and cache services and registers three receivers, and onStop
 * unbinds and unregisters them again, so callbacks arrive only between those two calls. A
 * CacheSyncTask reconciles each track's cache state with the files on storage and with what the
 * service is playing, and the list is redrawn when anything changed. Context menu entries share a
 * track, set it as a ringtone after permission checks, show a track info dialog and manage cached
 * downloads.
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

import com.seltetra.radios.de.elsalvador.AudioService.PlaybackState;
import com.seltetra.radios.de.elsalvador.CacheItem.CacheState;
import com.seltetra.radios.de.elsalvador.Playlist.AdvanceReason;
import com.seltetra.radios.de.elsalvador.Playlist.PlaylistExpander;
import com.seltetra.radios.de.elsalvador.Playlist.PlaylistSource;
import com.seltetra.radios.de.elsalvador.Playlist.RepeatMode;
import com.seltetra.radios.de.elsalvador.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio activity (View layer). Provides the list of tracks to select from;
 * it doesn't perform any audio processing itself that isn't directly related
 * to changing the UI. It spawns the Audio service to perform all audio
 * processing. While audio is playing, it also monitors the position
 * and updates the UI accordingly.
 */
public class Radio83056 extends AndromoActivity
    implements View.OnClickListener , AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached, passing "material".
     */
    private static AndromoActivity.ActivityChecker sharedSettingsHelper = new AndromoActivity.ActivityChecker();

    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and
     * the share actions look the station name up by this index when there is no track text to
     * share.
     */
    int stationId = -1;
    @SuppressWarnings("FieldCanBeLocal")
    private int toolbarColor;
    /**
     * Request code of a ringtone action waiting for a permission: 1 ringtone, 2 notification
     * sound, 3 alarm, -1 nothing pending. It is always set and cleared together with
     * pendingTrackIndex, and onActivityResult and onRequestPermissionsResult resume the action
     * from the pair.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Tint for the play, pause and stop icons and the title and time text; applyToolbarColor
     * replaces this initial value during onCreate and again whenever the toolbar swatch arrives.
     */
    private int controlColor = -536870913;
    /**
     * Accent colour taken from the toolbar theme, falling back to controlColor when the theme
     * gives none.
     */
    private int controlSecondaryColor = -536870913;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceBinding is set just before
     * bindService. onStart and playTrack check both so bindService isn't called again while a bind
     * is already under way, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService, so onStop unbinds the cache service only when the bind was
     * accepted.
     */
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The list shown in the RecyclerView. It can be replaced by the service's own instance when
     * the two match, after which the current index and playback state are the same object for
     * both.
     */
    private Playlist playlist;
    private CacheSession cacheSession;

    /**
     * Context menu switches: the ringtone, notification and alarm entries are added only when
     * their flag is set, and onContextItemSelected checks the flag again before acting, since the
     * menu may have been built earlier.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the time text takes on the next blink tick; the blink runnable flips it after
     * each use.
     */
    private boolean blinkVisible = false;
    /**
     * Last text put in the title line, kept even when the view is missing. It is saved in the
     * instance state so a rotation restores the title, and compared with the no_track string to
     * decide whether to clear it.
     */
    private String statusText;
    /**
     * True when the playlist comes from Radio83056_PlaylistManager rather than straight from
     * resources; onStop saves the list and onRestart reloads or re-expands it only in that case.
     */
    private boolean playlistExpandable;
    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
     * a spinner request made before the menu existed, which onCreateOptionsMenu then carries out.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as track info
     * results, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, either by the service connection or by refreshPlaylistView, whichever finds both the
     * playlist and the service present.
     */
    private int autoPlayTrack = -1;
    private Radio83056.CacheSyncTask cacheSyncTask;
    /**
     * Request to start track 0 once the service and playlist are ready; onCreate resets it to
     * false and the same two places consume it.
     */
    private boolean autoPlayPending;
    /**
     * One toast reused by showToast so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;

    /**
     * Saves the list scroll position, the playlist's playback state name and its current index to
     * this activity's private preferences; refreshPlaylistView reads "listIndex" back to scroll to
     * the same row. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // The layout manager reports -1 when no row is fully visible, for example with an
            // empty list or a row taller than the screen; 0 is stored instead so the later
            // scrollToPosition gets a real position.
            int mi = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (mi == -1) {
                mi = 0;
            }
            // Create a new preferences object and get an editor for it
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Store preferences
                    editor.putInt("listIndex", mi);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored by the time onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist whenever we stop, unless it's already being saved
        if (playlistExpandable && !Radio83056_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads the activity's service and playlist fields on a background thread,
        // so it is cancelled before the services it reads are unbound.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a bind still under way, because bindService was already called;
        // clearing both flags lets the next onStart bind again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.audioCacheService = null;
        }
        // Receivers are unregistered and nulled so none fires while the activity is stopped and
        // onStart registers each exactly once.
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping these references makes setTrackTitle and resetProgress look the views up again;
        // a null trackTitleView also lets updatePlaybackUi refill the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controls =
                (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(secondaryColor);
    }

    /**
     * Connection for AudioService. On connect it syncs the UI, shares one playlist between the
     * activity and the service, and carries out any pending autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder hands the service over through serviceReference; the null checks that
            // follow allow for get() returning nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The UI is synced before the playlist handling below so the buttons and time show the
            // service's state at once.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }

            // Try to reattach to the track list if it's in memory
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that matches this one is adopted, so both sides share
                // the current index and state. A service with no list, or an empty one, is given
                // this activity's list. A non-empty list that doesn't match is left on the
                // service, and the activity keeps its own.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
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

                // The requested track starts only when the service is stopped, or paused on a
                // different list; a service already playing or paused on this list keeps going.
                // The request is cleared either way, and the return skips the track-0 request
                // below.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // A pending request plays the first track whatever the service is doing.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; the audioService field keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService, which holds the per-track cache state used by
     * CacheSyncTask and the download actions.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Entries from the shared audio_cache.dat are merged in first, then the service is
            // pointed at this activity's own cache file, and a sync pass runs against the new
            // state.
            audioCacheService.mergeFrom("audio_cache.dat");

            audioCacheService.setCacheFile("Radio83056_cache.dat");
            updateCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheServiceBound is left as it is, so onStop still unbinds.
            audioCacheService = null;
            cacheSession = null;
        }
    };

    /**
     * Builds the share text for one track. With title "Song", artist "Band" and year "1999" the
     * inner text is "Song (Band, 1999)", and a URL item also gets its URI after a space. An item
     * with no title uses its URI alone, and a null item leaves the text empty. A non-empty result
     * is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                description = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The brackets appear only when at least one of artist, album or year is present.
                if (hasArtist || hasAlbum || hasYear) {
                    description = description + " (";
                    // Each field after the first present one gets a ", " prefix: artist "B" with
                    // year "2001" but no album gives " (B, 2001)", and album "A" alone gives "
                    // (A)".
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            description = description + album;
                            if (hasYear) {
                                description = description + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                description = description + year;
                            }
                        }
                    }
                    description = description + ")";
                }

                // Only items whose URI counts as shareable get it appended, so a title-only text
                // stays without the URI.
                if (audioItem.hasShareableUri()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + audioItem.uri;
                }
            } else {
                // With no title, a non-empty URI becomes the whole text, and a null or empty URI
                // leaves it empty.
                String streamUri = audioItem.uri;
                if (streamUri != null && streamUri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        // An empty text is returned as it is, so callers can test its length and fall back to the
        // station name.
        String listeningTo = description.length() > 0 ? getString(
                R.string.listening_to, description) : description;

        return listeningTo;
    }

    /**
     * Runs the ringtone action named by requestCode (1 ringtone, 2 notification sound, 3 alarm)
     * for the track at itemPosition once WRITE_EXTERNAL_STORAGE is granted. Without it, the code
     * and track are kept in the pending fields and a permission request goes out with the same
     * code, so onRequestPermissionsResult can finish the action.
     */
    private void applyRingtoneAction(int requestCode, int itemPosition) {
        // If we don't have permission to write to external storage, get permission
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = itemPosition;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when Android reports that an explanation should be
            // shown; its OK button asks for the permission using pendingRequestCode, while Cancel,
            // another button or a dismissal clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio83056.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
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
                        });
            } else {
                // Request permission; onRequestPermissionsResult() will continue
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We have permission; continue
            switch (requestCode) {
                case 1:
                    setRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this activity's saved JSON playlist, passing the
     * maximum age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.action.LOAD", null, this,
                Radio83056_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83056_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Refreshes the seek bar and time text from the service position and posts itself again after
     * 1000 ms while the service is playing. Once playback stops it no longer reposts, so the chain
     * ends on its own; updatePlaybackUi removes pending copies before starting a new chain.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // Update the seek bar as well when there is one
                if (seekBar != null) {

                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Keep updating while the service is playing
                    if (audioService.isPlaying()) {
                        // Reposted on whichever view exists, the seek bar or the time text, so the
                        // chain runs without a seek bar too.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Track info dialog state
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is non-null while the progress dialog (id 3) is up, is
     * saved as "GettingTrackInfo" across rotation, and is cleared when the result arrives, the
     * lookup is cancelled or the activity is destroyed.
     */
    AudioItem pendingAudioItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose lookup gave no info; isNewHtml compares against it so
     * asking again for the same stream shows empty info without another fetch. volatile makes a
     * write visible to reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; saved across rotation and
     * cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;

    /**
     * Receives the result of a track info lookup and does all the UI work in a runnable posted to
     * the main-thread handler, so callers on any thread may call it. The runnable fills the
     * trackInfo* fields and shows dialog 2, whose onPrepareDialog copies those fields into the
     * views.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {

        // The lookup counts as finished from here on, so the progress dialog's cancel and
        // onDestroy have nothing left to cancel.
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the "waiting for track info" dialog
                    removeDialog(3);

                    // The shared empty TrackInfo2 is compared by identity and treated like null:
                    // only the item's own title is shown and the stream section stays empty.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // Set the title to the newline-separated track title and track info title
                        if (trackInfo.getSongTitle().length() > 0) {
                            // With item title "Station" and song title "Song" the dialog title
                            // reads "Station", a blank line, then "Song".
                            trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Status 0 shows the offline string, any other value the online one;
                        // current and unique listeners, peak listeners, max listeners and bitrate
                        // follow on separate lines.
                        trackInfoShoutcast =
                                (trackInfo.status == 0 ?
                                        getString(R.string.metadata_status_offline) :
                                        getString(R.string.metadata_status_online)) +
                                        newLine + getString(
                                        R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                        newLine + getString(
                                        R.string.metadata_peak_listeners,
                                                trackInfo.peakListeners) +
                                        newLine + getString(
                                        R.string.metadata_max_listeners,
                                                trackInfo.maxListeners) +
                                        newLine + getString(
                                        R.string.metadata_bitrate,
                                                trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so their sections stay
                    // hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // Show the track info dialog
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // A live stream that gave no info has its URI remembered, so the next info
                    // request for it skips the fetch; the same URI already stored is left as it
                    // is.
                    if (isNewHtml(audioItem.uri) && audioItem.type.isLiveStream()
                            && (trackInfo == null || trackInfo == TrackInfo2.empty())) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Returns "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Called when the activity is first created.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        // The superclass sets up the content view and toolbar, so views are looked up only after
        // this call.
        super.onCreate(savedInstanceState);

        // Taken before anything registers or unregisters a receiver, since onStart and onStop both
        // use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83056_activity_title);

        // Inflate the layout for the music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from radio_controls rather than giving it
            // the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();

            // Hide the stub if nothing was inflated
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Wire up the playback buttons
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        this.recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // stationId picks the station name that is shared when there is no track to describe.
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultIndex(this);
        }

        // Restore the state after a configuration change
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo becomes true when the dialog was showing or a lookup was in
            // progress, and picks the maximum playlist age below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;

            this.lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");

            this.pendingAudioItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingAudioItem != null) {
                // A track info request was in progress
                restoringTrackInfo = true;
            }
            this.trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Putting the saved text back through setTrackTitle also sets the title view.
                setTrackTitle(statusText);
            }
            this.startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Should we be playing automatically?
        Intent i = getIntent();
        // Autoplay is read only on a fresh start, so a rotation doesn't start the track again.
        if (i != null && savedInstanceState == null) {
            this.autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // When the manager is already loading or expanding, no second request is started; the
        // activity waits for its broadcast instead.
        if (!Radio83056_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether the playlist is expandable; if it is,
            // load it in a background service right now
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio83056_track_types, R.array.Radio83056_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The saved playlist may be up to a day old (86400000 ms = 24 × 60 × 60 × 1000) on
                // a normal start, while 0 is passed when the track info dialog is showing or being
                // restored.
                long maxAgeMillis = (!this.showingTrackInfo && !restoringTrackInfo ?
                        86400000L : 0L);
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Build the playlist from the resources right away
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = "Radio83056/radio_playlist_416339_432666_83056";
                PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Radio83056_track_files,
                        R.array.Radio83056_track_titles,
                        R.array.Radio83056_track_descriptions,
                        R.array.Radio83056_track_types);

                // A list built from resources starts with the stored shuffle mode and repeat off,
                // and records this class as its owner.
                loaded.source = PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();
                // This creates the adapter and, if the service is already bound, handles autoplay.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are worked out again; after rotation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio83056_track_types, R.array.Radio83056_track_files);
            }

            if (Radio83056_PlaylistManager.isExpanding(this)) {
                // The playlist manager is still busy, so start the progress spinner animation
                updateRefreshAction();
            }
        }

        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start loading the ad
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the initial rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the tint from the toolbar theme until the swatch
        // arrives.
        applyToolbarColor(-1);
    }
    /**
     * Handles AudioService broadcasts for state, position, now-playing text, track and errors,
     * registered in onStart. Every broadcast is dropped unless the service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events unless this activity's playlist is the one playing
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState; valueOf throws on any other
                // string, including null.
                switch (PlaybackState.valueOf(state)) {
                    // A track being prepared shows the service's now-playing text, the pause
                    // button and a zeroed position, and ends any blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // The title is cleared unless it holds the no_track message, which stays on
                    // screen.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    // A paused track shows the play button and blinks the time.
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // After any state change the rows are redrawn and a cache sync runs, so per-track
                // play and cache states follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily; without one only the time text is updated.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text that arrives while the service is
                // stopped clears the title, unless the title shows no_track; for example, text
                // "Song" with the title "Old" and the service stopped leaves the title blank.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                // Error messages take the title line; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Is this a broadcast sent by SetRingtoneService?
            if (!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's load, expand, save and error broadcasts, keeping the
     * activity, the list view and the audio service on the newest playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Is this a broadcast sent by PlaylistManager?
            if ("com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist has finished loading; attach it to the
                // audio service if it's running
                boolean hadServicePlaylist =
                        audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The stored shuffle and repeat modes override whatever the loaded list carries.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded list over through a static getter; a null result
                // leaves everything as it was.
                Playlist loadedList = Radio83056_PlaylistManager.getPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    // The list is saved again after loading, once the modes have been applied.
                    savePlaylist();

                    if (hadServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Ask the manager to expand it since it's either
                // missing or expired
                expandPlaylist();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist has finished expanding; attach it to the
                // audio service if it's running
                boolean hadServicePlaylist =
                        audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Radio83056_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshPlaylistView();

                    // No save happens here, because expandPlaylist already asked the manager to
                    // save after expanding.
                    if (hadServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stop the progress spinner
                stopRefreshAnimation();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local hides the statusText field, so an error here never touches the title
                // text.
                String statusText =
                        intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus; valueOf throws on anything
                    // else.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // Nothing to do
                            break;
                        case ERROR_EXPANDING:
                            // An expansion error is final; stop the progress spinner
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Attaches a newly loaded playlist to the audio service, keeping the
     * service's current track selected.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        // Index carry-over only runs when the service holds another list than the new one (the
        // caller has already set the field to it). If the service's list doesn't even match the
        // new list, the service is left alone on its own list and nothing is attached.
        if (this.audioService != null && newPlaylist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isLoggingEnabled();
                if (serviceList != newPlaylist) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first as an item, then by URI. For example, if the service plays "b.mp3"
                    // that sits at index 2 of the new list, the new list's current index becomes
                    // 2.
                    int currentTrack = serviceList.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = this.audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            // Match the item itself, falling back on its URI
                            currentTrack = newPlaylist.indexOf(currentAudioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // A lookup that found nothing (-1) leaves the new list's own current index
                    // alone.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes the service's playback state so the rows draw the right
                // state.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // The list is handed to the service even when the service had none.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Expands the refresh item's action view to show progress. When the menu isn't built yet, the
     * request is remembered and onCreateOptionsMenu carries it out.
     */
    private void updateRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item, if any, and drops any remembered spinner request, so a later
     * menu build doesn't start one.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to build the playlist again from resources. A list built from the
     * expander's settings is handed over through the static setPlaylist before the service starts,
     * and the resource array ids, the file name and the save flag go as extras.
     */
    private void expandPlaylist()
    {
        // Ask the playlist manager to expand the list from the resources
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83056_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = "Radio83056/radio_playlist_416339_432666_83056";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio83056_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83056_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83056_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83056_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83056_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83056_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler doesn't
        // save.
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the progress spinner; we'll stop it after we get the
        // PLAYLIST_EXPANDED event
        updateRefreshAction();
    }

    /**
     * Puts the current playlist into the RecyclerView, creating the adapter on first use with this
     * activity as its click and context menu listener and swapping the list afterwards. It then
     * syncs the cache state, scrolls to the saved row and carries out any pending autoplay
     * request.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, this.playlist,
                    R.layout.audio_list_row_radio83056));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        updateCacheState();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        // Restore the list position
        if (prefs != null) {
            int visibleChild = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                // The row saved by savePlaybackState is restored, or row 0 when nothing was saved.
                this.layoutManager.scrollToPosition(visibleChild);
            }
        }

        // Should we be playing automatically?
        if (this.playlist != null && this.audioService != null) {
            // The same rules as in the service connection: the requested track plays only if the
            // service is stopped, or paused on another list. Whichever of the two places runs with
            // both the list and the service present consumes the request.
            if (this.autoPlayTrack >= 0) {
                boolean playingThisPlaylist =
                        this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no request pending there is nothing to clear, so the method ends here.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean playingThisPlaylist =
                        this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    // selected a track in the list
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        // Start playing the track
        playTrack(itemIndex);

        Radio83056.buildEventName();
        getActivityTitleForAnalytics();
    }

    // builds the context menu for a track
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (this.playlist == null) {
            return;
        }

        if (!this.playlist.isValidIndex(itemIndex)) {
            return;
        }

        AudioItem audioItem = this.playlist.getItem(itemIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            menu.add(6, itemIndex, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, as hasTelephony reports it.
        if (this.ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, itemIndex, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            menu.add(2, itemIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            menu.add(3, itemIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareMenuEnabled) {
            menu.add(4, itemIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * True only when the service exists, the activity has a list, and that list matches the
     * service's.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null && this.playlist != null &&
                this.playlist.matches(this.audioService.getPlaylist()));
    }

    /**
     * Shuffle mode comes from, in order: the stored preference, the activity's playlist, the
     * service, and finally SEQUENTIAL. A stored string must be a ShuffleMode name or valueOf
     * throws.
     */
    private ShuffleMode getShuffleMode() {
        String storedMode = getPlaylistPrefs().getString("PLAYLIST_MODE", null);
        ShuffleMode shuffleMode = storedMode != null ? ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Repeat mode comes only from the stored preference, defaulting to OFF; unlike shuffle it
     * doesn't consult the playlist or the service.
     */
    private RepeatMode getRepeatMode() {
        String storedMode = getPlaylistPrefs().getString("REPEAT_MODE", null);
        return storedMode != null ? RepeatMode.valueOf(storedMode) : RepeatMode.OFF;
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be the same
     * object, stores it for getShuffleMode, and shows the toast only for non-empty text.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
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
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through its own setter rather than a field write.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Reuses a single toast so that messages replace each other
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                // Created once with empty text; later calls change its text and show it again, so
                // quick taps update one toast instead of queueing several.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A preferences file with a fixed name, unlike getPreferences used for the scroll position,
     * which is private to this activity.
     */
    private SharedPreferences getPlaylistPrefs() {
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Syncs the title, the time and the play and pause buttons with the service, doing nothing
     * unless the service is playing this activity's list.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                // The title is filled in only when the view reference was dropped, after onStop or
                // playTrack, so a title set by a broadcast isn't overwritten.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                // Set correct position
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ?
                        TimeFormatter.format(position) : "0:00");

                // If we're playing, begin tracking the seek position; it will stop
                // itself if it's no longer playing
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Removing before posting keeps a single progress chain running even when this
                    // is called repeatedly.
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            boolean audioServicePlaying = this.audioService.isPlaying();
            updatePlayControls(audioServicePlaying);
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * The time text is made visible again so stopping mid-blink doesn't leave it hidden.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Each tick shows or hides the time text in turn while the track is paused.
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

    /**
     * The time view is looked up lazily; a layout without it makes this a no-op.
     */
    private void setTimeText(String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText is set even when the view is missing, so the text is still saved in the instance
     * state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The pause button shows only when isPlaying is true and this activity's list is the one
     * playing; a service playing another station's list shows the play button here.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean showPause =
                (isPlaying && isPlayingThisPlaylist());

        // Show the correct play button
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show the correct pause button
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // A color of -1 means the color is taken from the toolbar theme
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // With no toolbar theme, a -1 colour leaves controlColor at its previous value.
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        // The accent colour of the toolbar theme, if there is one, replaces this default, with
        // controlColor as the accent lookup's fallback.
        this.controlSecondaryColor = this.controlColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.controlSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN paints the colour only where the icon has pixels, so the icon keeps its
            // shape.
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Hands the current playlist to the manager through the static setPlaylist and asks it to
     * write the JSON file; the PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.action.SAVE", null,
                this, Radio83056_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83056_playlist.json");
        Radio83056_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the list's current index, then, if the adapter has an item there and the service
     * exists, gives the service the list and starts playback of that index. Without the service
     * only the index changes.
     */
    private void playTrack(int playlistIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(playlistIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem trackAudioItem =
                (adapter != null ?
                        adapter.getItem(playlistIndex) : null);
        if (trackAudioItem != null && this.audioService != null) {
            // attach playlist
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);

            // Start the service playing it
            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", playlistIndex);
            startService(intent);

            // Erase the track title so the old value doesn't confuse anyone
            this.trackTitleView = null;

            // If the audio service isn't bound, ensure that it is so the
            // track's play time can be shown
            if (!this.serviceBound) {
                // The play intent itself is used for the bind; the resulting onServiceConnected
                // runs updatePlaybackUi, so it isn't called here.
                this.serviceBinding = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Update the playback UI to include the track's play time
            updatePlaybackUi();
        }
    }

    /**
     * Playback views, found lazily by the setters and dropped in onStop so they are looked up
     * again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:

                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;

                        // play
                        Intent intent = new Intent(this.audioService.getPlayAction(), null,
                                this, this.audioService.getClass());
                        // Playback resumes at the list's current index, or track 0 when there is
                        // no list.
                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
                                this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        Radio83056.buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:

                    if (this.audioService != null) {
                        // pause
                        Intent intent = new Intent(this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (this.audioService != null) {
                        // stop
                        Intent intent = new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When isPlayingThisPlaylist is true the service is known to be non-null, so the
                // previous and next branches may call it directly.
                case R.id.prev:
                    // If this playlist isn't playing, just select the previous track
                    if (!isPlayingThisPlaylist()) {
                        if (this.playlist != null) {
                            this.playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // prev
                        Intent intent = new Intent(this.audioService.getPreviousAction(), null,
                                this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.next:
                    // If this playlist isn't playing, just select the next track
                    if (!isPlayingThisPlaylist()) {
                        if (this.playlist != null) {
                            // The list advances as a manual skip and the rows are redrawn to mark
                            // the new selection.
                            this.playlist.next(AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // next
                        Intent intent = new Intent(this.audioService.getNextAction(), null,
                                this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.indicator_shuffle:

                    // Shuffle/sequential ordering button
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(
                                R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(
                                R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:

                    // Repeat button; cycle through repeat modes
                    RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(
                                    R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(
                                    R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(
                                    R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the share item is always shown as an action with its icon; otherwise it
        // is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(
                    R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only expandable playlists keep the refresh item; a spinner asked for before the menu
        // existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem =
                    menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handle menu item selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave selected false go on to the superclass, which is how the shuffle items
        // are also passed up, and the repeat items too when there is no playlist.
        boolean selected = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Save the current playback position and state
                savePlaybackState();
                expandPlaylist();

                Radio83056.buildEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            // Shuffle changes are also passed on to the superclass
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                selected = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                selected = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    selected = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    selected = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    selected = false;
                }
                break;

            case R.id.share:

                // Share what's playing, or else the selected track
                String trackStr = "";
                // The service's now-playing text is used unless it is empty or the no_track
                // message, followed by the current item's URI when that is shareable. A service
                // holding any track wins, even on another station's list.
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        trackStr = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (trackStr.length() > 0) trackStr = trackStr + " ";
                        trackStr = trackStr + audioItem.uri;
                    }
                } else {
                    // With no track in the service, the selected track of this list is described
                    // instead.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackStr = describeTrack(this.playlist.getCurrentItem());
                    }
                }

                // With no text at all, the share names the station through listening_to.
                String listeningTo = (trackStr.length() == 0) ?
                        getString(R.string.listening_to, StationNames.getName(this, stationId)) :
                    trackStr;

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    // stop
                    Intent intent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                selected = false;
                break;
        }
        if (!selected) {
            // Forward the event to the superclass
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only a phone type of NONE returns false.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;

        switch (item.getGroupId()) {
            case 1:
                // Make sure this option wasn't disabled since the user
                // opened the context menu
                if (this.ringtoneMenuEnabled) {
                    // The ringtone actions need two permissions: WRITE_SETTINGS, checked first and
                    // requested through the system settings page, then WRITE_EXTERNAL_STORAGE,
                    // which applyRingtoneAction checks.
                    if (canWriteSettings()) {
                        applyRingtoneAction(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneAction(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneAction(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                if (this.shareMenuEnabled) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Get the info to pass along
                            String trackStr = describeTrack(audioItem);
                            // The same fallback as the share menu item: no description means
                            // sharing the station name.
                            String listeningTo = (trackStr.length() == 0) ?
                                    getString(R.string.listening_to, StationNames.getName(this, stationId)) :
                                    trackStr;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The progress dialog's onPrepareDialog starts the lookup for this item.
                        this.pendingAudioItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Create the PendingIntent that will play the track
                        // after downloading the file
                        int audioRequest = IdGenerator.next();
                        Playlist list = this.playlist;
                        String currentTrackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", list.id);
                        }

                        // The play intent carries the playlist id and manager prefix, plus a
                        // PendingIntent that reloads the saved playlist, so the track can be
                        // played even when no list is in memory.
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio83056_PlaylistManager.getPrefix());

                        if (currentTrackTitle != null && !currentTrackTitle.isEmpty()) {
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", currentTrackTitle);
                        }

                        // Let the receiver know how to (re)load the audio playlist
                        Intent loadIntent = Radio83056_PlaylistManager.createLoadIntent(this,
                                "Radio83056_playlist.json");
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent, 0));

                        PendingIntent playPendingIntent =
                                PendingIntent.getService(this, audioRequest,
                                        playIntent, 0);

                        if (playPendingIntent != null) {

                            // A bound cache service is called directly; otherwise the service is
                            // started with a DOWNLOAD intent carrying the same play PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(
                                        audioItem.uri, false, true,
                                        playPendingIntent);
                            } else {
                                // Start the audio cache service and
                                // download the file
                                Intent cacheIntent =
                                        new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(cacheIntent);
                            }

                            Radio83056.buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Downloads without autoplay, through the bound service or a started one.
                        if (this.audioCacheService != null) {
                            // Start the download
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            // Start the audio cache service and
                            // download the file
                            Intent cacheIntent =
                                    new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Cancel the download
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(trackIndex);

                Radio83056.buildEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if (this.audioService != null && this.playlist != null) {
                    boolean playingThisPlaylist =
                            this.playlist.matches(this.audioService.getPlaylist());
                    // Pause and stop act only when this list is playing and the track is its
                    // current one.
                    if (playingThisPlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);

                        // pause
                        intent = new Intent(this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean playingThisPlaylist =
                            this.playlist.matches(this.audioService.getPlaylist());
                    if (playingThisPlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);

                        // stop
                        intent = new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean playingThisPlaylist =
                            this.playlist.matches(this.audioService.getPlaylist());
                    boolean playingThisTrack =
                            (playingThisPlaylist && this.playlist.isCurrentIndex(trackIndex));
                    boolean handled = false;
                    // For the playing track, playback stops before the track's cache count is set
                    // to 0. Another track just has its count reset, and only when the cache
                    // service is bound; the rows are redrawn when something was done.
                    if (playingThisTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setCount(this.playlist.getUri(trackIndex), 0);
                        }
                        handled = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setCount(this.playlist.getUri(trackIndex), 0);
                        handled = true;
                    }

                    if (handled) {
                        // Refresh the list
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound service or a started DELETE
                        // request.
                        if (this.audioCacheService != null) {
                            // Delete the cached file
                            this.audioCacheService.delete(audioItem.uri);
                        } else {
                            // Start the audio cache service and
                            // delete the file
                            Intent cacheIntent =
                                    new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * holds an item, that the item isn't a live stream and, for the ringtone type, that the device
     * has telephony. Each failure ends with its own toast; otherwise SetRingtoneService gets the
     * item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for that name exists.
     */
    private boolean isCachedFileAvailable(String filename) {
        AudioCacheService cache = this.audioCacheService;
        return cache != null && filename != null && filename.length() > 0
                && new File(cache.getFilePath(filename)).exists();
    }

    @Override
    protected boolean isParentReachable() {
        return sharedSettingsHelper.isReachable(this, "material");
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2:
                // The title always shows, with a placeholder when empty. Each of the other
                // sections is shown only when its text is non-empty, and its heading, divider line
                // and text change visibility together.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView view = (TextView) this.trackInfoView.findViewById(
                            R.id.title_text);
                    if (view != null) {
                        view.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                                this.trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View artistHeading = this.trackInfoView.findViewById(
                            R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(
                            R.id.artist_line);
                    view = (TextView) this.trackInfoView.findViewById(
                            R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(this.trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    View albumHeading = this.trackInfoView.findViewById(
                            R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(
                            R.id.album_line);
                    view = (TextView) this.trackInfoView.findViewById(
                            R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(this.trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    View yearHeading = this.trackInfoView.findViewById(
                            R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(
                            R.id.year_line);
                    view = (TextView) this.trackInfoView.findViewById(
                            R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(this.trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(
                            R.id.shoutcast_line);
                    view = (TextView) this.trackInfoView.findViewById(
                            R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(this.trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(
                            R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(
                            R.id.description_line);
                    view = (TextView) this.trackInfoView.findViewById(
                            R.id.description_text);
                    if (this.trackInfoDescription != null &&
                            this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(this.trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                    this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the text has only just been set and
                                // isn't laid out yet; after a rotation trackInfoScrollY holds the
                                // saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                if (this.pendingAudioItem != null) {
                    // See where we need to go get the track info from
                    final AudioItem audioItem = this.pendingAudioItem;
                    // Live streams use StreamInfoTask unless the URI is the one that last gave
                    // nothing, which shows empty info at once. Assets use AssetInfoTask and other
                    // items RemoteInfoTask, all on the item's URI.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            this.pendingAudioItem = audioItem;

                            StreamInfoTask.AudioLoadListener
                                    streamDownloadListener = new Radio83056TrackLoadListener(this, audioItem);

                            // Get the stream info
                            StreamInfoTask streamTask = new StreamInfoTask(streamDownloadListener);
                            this.pendingTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        this.pendingAudioItem = audioItem;
                        TrackInfoCallback
                                downloadListener = new Radio83056TrackInfoCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(downloadListener);
                            this.pendingTask = assetTask;
                            try {
                                String itemFileName = audioItem.uri;
                                String assetFolder = this.playlist != null ? this.playlist.folder : null;
                                // The asset path joins the playlist folder and the item file:
                                // folder "music" and file "a.mp3" give "music/a.mp3", and a null
                                // or empty folder leaves "a.mp3".
                                String assetPath = assetFolder != null && !"".equals(assetFolder) ?
                                        assetFolder + "/" + itemFileName : itemFileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e) {
                                // When the asset can't be opened, the lookup counts as finished
                                // and the item is shown through Radio83056ShowTrackRunnable
                                // instead.
                                e.printStackTrace();
                                this.pendingTask = null;
                                this.pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Radio83056ShowTrackRunnable(this, audioItem));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(downloadListener);
                            this.pendingTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, a Radio83056ToastRunnable is posted instead.
                    if (handler != null) {
                        handler.post(new Radio83056ToastRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                this.trackInfoView = factory.inflate(
                    R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(this.trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;

            case 3:
                dialog = new ProgressDialog(Radio83056.this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog, so the next
                        // showDialog(3) builds it again and onPrepareDialog starts a new lookup.
                        // Nothing happens when no task is pending.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the current playback position and state
        savePlaybackState();

        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Radio83056_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    private View trackInfoView;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            // Enabling write permissions
            case 50:

                // Did we succeed at enabling permissions?
                if (canWriteSettings()) {
                    // Yes, continue ringtone setting
                    if (this.pendingRequestCode != -1 &&
                            this.pendingTrackIndex != -1) {
                        applyRingtoneAction(this.pendingRequestCode,
                                this.pendingTrackIndex);
                    }
                } else {
                    // No, quit
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        switch (requestCode) {
            case 1:
                // Ringtone
                if (grantResult.length > 0
                        && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // Notification
                if (grantResult.length > 0
                        && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // Alarm
                if (grantResult.length > 0
                        && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResult);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean retValue = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                retValue = false;
            }
        }
        return retValue;

    }

    /**
     * Keeps the action pending and explains why the permission is needed; OK opens the system page
     * for this package with request code 50, and Cancel or a dismissal drops the action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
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

    /**
     * Both buttons share okListener, which tells them apart by the which value it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is keeping a retained instance across a configuration change.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83056_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        // The activity uses the audio_main layout, which holds the recycler, control stub and ad
        // container that onCreate looks up.
        setContentView(
                R.layout.audio_main);
    }

    // The track info helpers (Radio83056TrackInfoCallback, Radio83056ShowTrackRunnable) call these
    // while they fill the info dialog's fields
    void clearTrackInfo() {
        // Forget the info task
        this.pendingTask = null;
    }

    void refreshTrackInfoState() {
        // No lookup is pending any more
        this.pendingAudioItem = null;
    }

    void updateTrackInfoViews() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        this.trackInfoScrollY = 0;
    }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's playlist and service fields from the background thread
        // through this reference.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingAudioItem = null;
        this.blinkTimer.stop();
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Ask shared preferences which player type to use
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!this.serviceBound && !this.serviceBinding) {
            // The flag is set before bindService so onStop unbinds even if the connection never
            // arrives.
            this.serviceBinding = true;
            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!this.cacheServiceBound) {
            // The result is true only when the bind request was accepted, and onStop unbinds only
            // then.
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Monitor broadcasts sent by AudioService
        if (this.audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Radio83056.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Monitor broadcasts sent by SetRingtoneService
        if (this.ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Radio83056.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Monitor broadcasts sent by PlaylistManager
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83056.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Radio83056.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Catch up on anything that changed while we weren't listening
        updatePlaybackUi();
    }

    /**
     * Background pass over every track of the list that fixes its cache state: cached entries
     * whose file is gone are reset, the current track gets the service's playing, streaming or
     * paused state, and other tracks lose a playing or streaming state. It returns whether
     * anything changed, and onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio83056 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // The fields are read once into locals, so this pass keeps working with the objects it
            // started with.
            Playlist playlist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            AudioCacheService audioCacheService = this.activity.audioCacheService;
            boolean updated = false;

            if (playlist != null &&
                    audioCacheService != null) {
                // Without mounted storage every cached file counts as unavailable.
                boolean mobilePermitted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                // The loop starts a queued download only when this flag is true.
                boolean wifiRequired = NetworkState.isAvailable();

                if (audioService != null) {
                    boolean playingThisPlaylist =
                            playlist.matches(audioService.getPlaylist());
                    AudioItem currentAudioItem = playingThisPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    // Update the state of the tracks one at a time
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        // currentTrack holds only for the item the service is playing on this same
                        // list.
                        boolean currentTrack = audioItem.isSameAs(currentAudioItem);

                        // Make sure the item's still in the cache
                        if (audioCacheService.contains(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean cached =
                                        (mobilePermitted &&
                                                this.activity.isCachedFileAvailable(cacheItem.fileName));
                                if (!cached) {
                                    audioCacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                // Check that the downloaded file still exists
                                boolean cached =
                                        (mobilePermitted &&
                                                this.activity.isCachedFileAvailable(cacheItem.fileName));

                                if (cached) {
                                    audioCacheService.setDownloaded(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only when they are downloadable and
                            // not live streams.
                            if (wifiRequired && cacheState == CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.download(audioItem.uri);
                                }
                            } else if ((cacheState == CacheState.PLAYING ||
                                    cacheState == CacheState.STREAMING) &&
                                    (!playingThisPlaylist || !currentTrack)) {
                                // Only the current item should ever be playing
                                // or streaming
                                audioCacheService.setState(uri, CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The current track takes the service's state: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and nothing when stopped.
                        if (playingThisPlaylist && currentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setState(uri, CacheState.STREAMING);
                                } else {
                                    audioCacheService.setState(uri, CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setState(uri, CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Update the state of the tracks one at a time
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;

                        // Make sure the item's still in the cache
                        if (audioCacheService.contains(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean cached =
                                        (mobilePermitted &&
                                                this.activity.isCachedFileAvailable(cacheItem.fileName));
                                if (cached) {
                                    continue;
                                }
                                audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheState.DOWNLOADED) {
                                    continue;
                                }
                                // Check that the downloaded file still exists
                                boolean cached =
                                        (mobilePermitted &&
                                                this.activity.isCachedFileAvailable(cacheItem.fileName));

                                if (cached) {
                                    audioCacheService.setDownloaded(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never touches the list, and an unchanged pass leaves the rows
            // alone.
            boolean updated = ((Boolean) result).booleanValue();

            if (!isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
