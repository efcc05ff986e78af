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

/**
 * Acts as click listener for the control buttons and as item-click and context-menu listener for
 * the list adapter; refreshPlaylistView passes the activity itself for all three roles when it
 * creates the adapter.
 */
public class Radio83068 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityChecker
            activityChecker = new AndromoActivity.ActivityChecker();

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state, restored in onCreate, and compared against the no_track string when the
     * service stops.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from a successful bindService in onStart until onStop unbinds. onStart stores
     * bindService's return value here, so a failed bind is tried again on the next start.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is kept; updateCacheState cancels the previous one before starting a
     * new one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog for dialog 2 and reused. onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState, restored
     * in onCreate and applied in onPrepareDialog; a new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below feed the rows of the info dialog; onPrepareDialog hides any row
     * whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or about to run. It must be set before showDialog(3),
     * because onPrepareDialog reads it to choose the lookup. It is saved as a parcelable, so a
     * recreated activity starts the lookup again.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup returned no info; onPrepareDialog skips the server
     * request for that uri. It is volatile, so a write made on one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be shown. It is cleared by the dialog's OK and cancel
     * handlers and saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * When true and no explicit auto-play track is set, the first of onServiceConnected or
     * refreshPlaylistView that has both a playlist and a service plays track 0 and clears the
     * flag.
     */
    private boolean autoPlayPending;
    private boolean activityRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu starts the spinner once the refresh item is available.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for playlists
     * that the playlist manager expands.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private CacheSession cacheHelper;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private static boolean enabled = true;

    /**
     * Permission flow state, with -1 meaning nothing is pending. Both ask paths store the menu
     * group (1 ringtone, 2 notification, 3 alarm) and the row position here, so that
     * onActivityResult and onRequestPermissionsResult can finish the request.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType preferredStreamType = PlayerType.STREAM;
    /**
     * A single Toast is created on first use and reused by showToast, so repeated messages change
     * its text instead of creating new toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and for the title and time text. applyThemeColor
     * replaces it from the toolbar theme or from the palette accent.
     */
    private int themeColor = 0xdfffffff;
    private int darkThemeColor = 0xdfffffff;
    /**
     * serviceBound is true once the connection has delivered the service. serviceBindRequested is
     * set as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * With these initial values the context menu offers only track info and share; the three sound
     * options appear only when their flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Controls whether onCreateOptionsMenu keeps the share action and pins it to the toolbar.
     */
    private boolean shareVisible = true;

    // Track to play automatically, taken from the launching intent
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * between loading and building in onCreate, the reload in onRestart and the save in onStop,
     * and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Stays -1 until onCreate picks StationNames' default index. It supplies the station name used
     * in share text when no track text can be built.
     */
    int stationId = -1;
    private int toolbarColor;
    /**
     * Flipped on each blink tick, so the time label alternates between visible and invisible while
     * playback is paused.
     */
    private boolean timeLabelVisible = false;

    /**
     * Created while the activity object is constructed on the main thread, so runnables posted
     * from lookup callbacks run on the main thread, where views and dialogs may be touched.
     */
    final private Handler mainHandler = new Handler();

    // Listen for audio service connection

    private ServiceConnection playerConnection = new ServiceConnection() {
        // The binder carries a reference to the service. After the UI is refreshed, the service
        // and the activity are made to share one playlist object where possible, and any pending
        // auto-play request is started.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            updateNowPlayingUi();

            // A paused service on this activity's playlist is shown by a blinking time label, the
            // same cue the Paused broadcast sets up.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null)
                    blinkTask.start();
            }

            // Play track that was auto-selected

            if (playlist != null && audioService != null) {
                // Compares the service's playlist against the activity's list, so the service's
                // position is not overwritten when it already plays this station.
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service receives this activity's list, with auto-play off so it does
                // not start by itself.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // For the same playlist, the activity adopts the service's instance, so the
                    // current index and playback state the service updates are what the list
                    // displays; the adapter is switched to that instance too.
                    boolean samePlaylist = playlist.isSameAs(audioPlaylist);
                    if (samePlaylist) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                }

                // An intent track is played only when the service is stopped, or paused on another
                // playlist, so playback that is already running is not restarted. It is consumed
                // either way; for example, autoPlayTrack 2 with the service playing this list
                // plays nothing and resets to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Listen for cache service connection

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The cache service is handed the shared record file first and then switched to this
            // activity's own file; a sync runs afterwards so the list shows the merged cache
            // states.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;
            // Merging before setCacheFile lets records stored in the shared file carry over into
            // this activity's cache file.
            audioCacheService.mergeFrom("audio_cache.dat");
            audioCacheService.setCacheFile("Radio83068_cache.dat");
            updateCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the reference makes the sync task, isCacheFileAvailable and the download
            // actions fall back to their unbound paths.
            audioCacheService = null;
            cacheHelper = null;
        }
    };

    /**
     * Runnable driven by BlinkTimer; Paused broadcasts and service connections start it, and
     * Preparing, Playing, Stopped and onDestroy stop it and leave the label visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeLabelVisible ?
                        View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /**
     * Reads the service position, updates the seek bar when there is one and the time text, and
     * reposts itself every 1000 ms through whichever of the two views it used, for as long as the
     * service reports playing; once playback stops, the chain ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // The service reports -1 for an unknown position, which shows as "0:00"
                    // instead of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format
                                (seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    // Reposting only while playing ends the chain after a pause or stop;
                    // updateNowPlayingUi starts it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    // Same formatting path as above, but without a seek bar the repost goes
                    // through the time label's message queue.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                        setTimeText(TimeFormatter.format
                                (seekPosition));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Stores the request code and row first, so that a permission result arriving later can finish
     * the request. Without storage permission it shows a rationale or asks directly; with it,
     * codes 1, 2 and 3 map to ringtone, notification and alarm types. For example, code 2 for row
     * 5 starts the notification-sound service for track 5.
     */
    private void handleRingtoneRequest(int requestCode, int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Writing the sound file needs storage permission, checked separately from the
        // write-settings check done by the caller.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is used only when the platform says to show one; otherwise the
            // system prompt opens at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int btn) {
                                switch (btn) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code becomes the permission request code, so
                                        // onRequestPermissionsResult can map it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Radio83068.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    default:
                                        // Any button other than OK, and cancelling, drops the
                                        // pending request so a later permission result does not
                                        // act on it.
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The request code passed here is 1, 2 or 3, the same values
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already granted, so the service starts at once; codes outside 1 to 3
            // start nothing.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Pending state is cleared after the synchronous path so that no later callback
            // repeats it.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read this station's JSON file, passing the maximum acceptable
     * age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83068.PlaylistManager.action.LOAD", null,
                this, Radio83068_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                "Radio83068_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the lookup task's listener, so all view and dialog work is posted to the main
     * handler. Clears the task and pending item so the progress dialog's cancel has nothing left
     * to stop.
     */
    // The track info helpers call these while they fill the info dialog's fields
    void clearTrackInfo() {
        // Forget the info task
        trackInfoTask = null;
    }

    /**
     * With no pending item, onSaveInstanceState stores nothing under GettingTrackInfo, so a
     * recreated activity does not start the finished lookup again.
     */
    void refreshTrackInfoState() {
        // No lookup is pending any more
        pendingTrackItem = null;
    }

    /**
     * Without the reset, the offset restored from the bundle or captured by onSaveInstanceState
     * would be applied to the new text.
     */
    void updateTrackInfoViews() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    /**
     * Composes the dialog text on the main thread. The title gets the song title two line breaks
     * below it, for example "Station" and "Song" give "Station\n\n\nSong" written as "Station", a
     * blank line and "Song". Status, listener counts and bitrate are listed one per line, and a
     * failed live-stream lookup is recorded.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // TrackInfo2.empty() is compared by reference, so only that shared instance
                    // counts as "no info", as well as null.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                item.title + lineSeparator + lineSeparator + info.getSongTitle() :
                                item.title;
                        // A non-zero status selects the online label and zero selects offline,
                        // followed by the listener and bitrate lines.
                        shoutcastInfo = getString((info.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcastInfo += lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcastInfo += lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        shoutcastInfo += lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        shoutcastInfo += lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked because this path does not fill them, so
                    // values from an earlier dialog are not shown.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies these fields into the
                    // dialog's rows.
                    showDialog(2);

                    // Recording the uri makes the next info request for the same live stream show
                    // the empty dialog at once instead of querying the server again; files and
                    // null uris are never recorded.
                    if (isDifferentFromLastBad(item.uri) && item.type.isLiveStream()
                            && (info == null || info == TrackInfo2.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, which may be the
     * same object. The enum name is stored under PLAYLIST_MODE for getPlaylistMode to read back.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        // The service may hold a different list than the activity, so both receive the mode.
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum's name, so Playlist.ShuffleMode.valueOf in getPlaylistMode
                // can parse it.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options-menu paths pass null, so they change the mode without a toast; the shuffle
        // button passes a message.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service's copy goes through its setter, while the activity's list is set directly. The
     * name is stored under REPEAT_MODE, which the playlist receiver applies to newly loaded lists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Read back with RepeatMode.valueOf in PlaylistManagerReceiver, so it must stay
                // the enum name.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the cache
     * service's path exists on disk. The sync task calls this from its background thread.
     */
    private boolean isCacheFileAvailable(String fileName) {
        // The field is read once into a local, so an unbind on the main thread cannot turn it null
        // between the check and the use.
        final AudioCacheService cache = audioCacheService;
        return cache != null && fileName != null && fileName.length() > 0 &&
                new File(cache.getFilePath(fileName)).exists();
    }

    // Hand the newly loaded playlist to the audio service, keeping the
    // service's current track selected when it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a list.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            // When the service has no list, the carry-over is skipped and the new list is handed
            // over directly below.
            if (audioPlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service holds another instance than newPlaylist, the service's current
                // track is carried over only if both lists are the same playlist; any other
                // playlist is left alone so playback started elsewhere is not replaced.
                if (audioPlaylist != newPlaylist) {
                    if (!audioPlaylist.isSameAs(newPlaylist))
                        return;

                    // The service list's current index is reused only when it still points at the
                    // item the service is playing.
                    int currentItem = audioPlaylist.getCurrentIndex();
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by uri. For example, a track at index 4 in the old list and index 2
                    // in the new one gives index 2.
                    if (currentItem == -1 ||
                            !AudioItem.areSame(audioPlaylist.getItem(currentItem),
                                    audioService.getCurrentItem())) {
                        // Look up the item playing in the service
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // indexOf can miss when the item differs in some field, so the uri
                            // search is the fallback.
                            currentItem = newPlaylist.indexOf(item);
                            // A result of -1 here means the playing item is not in the new list at
                            // all.
                            if (currentItem == -1)
                                currentItem = newPlaylist.indexOfUri(item.uri);
                        } else {
                            currentItem = -1;
                        }
                    }

                    // An invalid index, such as -1, leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentItem))
                        newPlaylist.setCurrentIndex(currentItem);
                }

                // Copying the service state lets savePlayerState and the UI read the right state
                // from the activity's list.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no list, held this same instance, or held an equivalent
            // list; a different playlist returned early above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Taps go straight to playTrackAt; the analytics name calls below do not affect playback.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the row position;
     * onContextItemSelected decodes both. Group 6 is track info, 1 to 3 are sounds and 4 is share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; without one, only the
                // generic header title is set.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in
            // startSetRingtoneService.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so it can be saved and restored later.
     * The view is looked up lazily because the controls come from a ViewStub and onStop clears the
     * reference.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        // Views are looked up by id on demand, because they may not exist when the fields are
        // first needed.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The list's current index is moved first, so the service receives the list already pointing
     * at the track. The play intent repeats the index as TRACK_INDEX. Without a bound service only
     * the index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter, so a row without an item does nothing beyond the
        // index change.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        // Handing the list over before startService means the service's play action works on this
        // station's list.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached view lets updateNowPlayingUi, which sets the title only when
            // this is null, write the new track's title.
            trackTitleView = null;
            // When not yet bound, the connection callback refreshes the UI later; when bound, the
            // UI is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings for error messages.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            // Any other type is a programming error; the callers pass only the three constants.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The share text is the title with album, artist and year in brackets, e.g. "Song (Album,
     * Artist)", followed by the uri when shareable. Without a title only the uri is used; a null
     * item gives an empty message.
     */
    private String buildListeningText(AudioItem item) {
        String radioMessage = "";

        if (item != null) {
            String s = item.title;

            if (s != null && s.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Album, artist and year go in brackets, separated by commas, skipping empty ones.
                // For example, title "Song", no album, artist "Band" and year "1999" give "Song
                // (Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    s += " (";

                    if (hasAlbum) {
                        s += album;
                        if (hasArtist)
                            s += ", " + artist;
                        if (hasYear)
                            s += ", " + year;
                    } else if (hasArtist) {
                        s += artist;
                        if (hasYear)
                            s += ", " + year;
                    } else if (hasYear) {
                        s += year;
                    }

                    s += ")";
                }

                // Only items whose uri is shareable get the uri appended after a space.
                if (item.hasShareableUri()) {
                    if (s.length() > 0)
                        s += " ";
                    s += item.uri;
                }

                radioMessage = s;
            } else {
                // The untitled branch uses the raw uri without the shareable check.
                String fileName = item.uri;

                if (fileName != null && fileName.length() > 0)
                    radioMessage = item.uri;
            }
        }

        // Only a non-empty text is wrapped in listening_to; an empty result lets callers
        // substitute the station name.
        return radioMessage.length() > 0 ? getString(R.string.listening_to, radioMessage) : radioMessage;
    }

    /**
     * Puts a playlist built from this station's path and modes into the manager's static holder.
     * It then asks the manager to expand the resource arrays and save the result as JSON, with the
     * spinner running until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        // Ask the playlist manager service to expand the playlist
        // defined in the resources.
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83068.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83068_PlaylistManager.class);

        // setLoadedPlaylist is called before startService, so the manager finds this list in its
        // holder when the EXPAND action runs.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83068/radio_playlist_416339_432666_83068";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat starts OFF here; PlaylistManagerReceiver replaces it with the stored REPEAT_MODE
        // once expansion finishes.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio83068_PlaylistManager.setLoadedPlaylist(expander.build());

        // Resources the playlist manager expands the playlist from.
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83068_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83068_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83068_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83068_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83068_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the JSON file, so a later loadPlaylist
        // can read it.
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Started after the request, so the spinner reflects the running expansion;
        // PlaylistManagerReceiver stops it.
        startRefreshSpinner();
    }

    /**
     * A null uri counts as not different, so onPrepareDialog treats it like a known failure and
     * shows the empty dialog.
     */
    private boolean isDifferentFromLastBad(String fileName) {
        return ((fileName != null) && !fileName.equals(lastBadHtml));
    }

    /**
     * Null and empty texts are dropped, so callers can pass an optional message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Creation is deferred to the first message; later messages reuse it, so a new text
            // replaces the old one on screen.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }

        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83068_activity_title);
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by button id; dismissing with
     * back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Stores the request first, then explains and opens the system write-settings screen for this
     * package with request code 50; onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The screen is opened for this package, so the user sees the
                                // toggle for this app.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                                // Request code 50 is the value onActivityResult checks for this
                                // screen.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * When the argument is true and the service plays this station's list, pause is shown and play
     * is hidden; in every other case play is shown. For example, the Playing broadcast passes true
     * and Paused passes false.
     */
    private void updatePlayPauseButtons(boolean paused) {
        // A foreign playlist in the service therefore always shows the play button.
        boolean showPause = paused && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Lazily finds the time label; without one in the layout, the call does nothing.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Named preferences file shared under a fixed name, holding PLAYLIST_MODE and REPEAT_MODE; the
     * list position goes to getPreferences, which belongs to this activity alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored mode wins. Without one, the activity's list, then the service, then SEQUENTIAL
     * supply it.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf needs the exact enum name, as setPlaylistMode writes it.
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        // The fallback order matters: the activity's list is preferred over the service's mode.
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, and for a known list its playback state and current
     * index, into the activity's preferences. Nothing is written without a layout manager.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            // The layout manager returns -1 when no row is fully visible, so the position is
            // stored as 0 instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Stored by enum name, alongside the index of the current track.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A color of -1 means to derive the accent from the toolbar theme, keeping the old themeColor
     * as the default. Any other value is used as given. The icons and texts are then tinted, for
     * example -1 from onCreate and the palette accent from onToolbarSwatchReady.
     */
    private void applyThemeColor(int color) {
        // -1 is the sentinel that onCreate passes when no palette color is known yet.
        if (color == -1) {
            int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                color = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), themeColor);
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        // darkThemeColor starts equal to themeColor and is recomputed from the toolbar theme when
        // one is set.
        darkThemeColor = themeColor;
        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            darkThemeColor = ThemeUtils.getAccentColor
                    (
                            ThemeUtils.getThemedContext(this, toolbarThemeRes),
                            themeColor
                    );
        }

        // Play and pause icons are tinted with SRC_IN, so only their shapes take the color.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);

        image = (ImageView) findViewById(R.id.stop);
        if (image != null)
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks storage, then the list, the row, and the item type, and requires telephony only for
     * the ringtone type before starting SetRingtoneService with the item, the folder and the type.
     * For example, an alarm sound on a device without a phone is allowed.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        // Without mounted external storage the service is not started, and the message names the
        // sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Invalid rows give a null item and the could-not-get-item message.
            AudioItem item = playlist.isValidIndex(index) ?
                    playlist.getItem(index) : null;
            if (item != null) {
                // Streams have no file to copy, so they are refused with a message naming the
                // sound type.
                if (item.type.isStream()) {
                    Toast.makeText(this, getString
                                    (R.string.unable_to_set_live_stream,
                                            getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    // The item, the playlist folder and the type travel as extras, and the result
                    // returns through SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString
                            (R.string.unable_to_set_no_external_storage,
                                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expands the refresh action now if the menu item exists; otherwise progressWhenReady makes
     * onCreateOptionsMenu do it once the item is created.
     */
    private void startRefreshSpinner() {
        // Show the spinner
        boolean waitForRefreshActionReady = true;
        // Expanding the item's action view is what shows the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            waitForRefreshActionReady = false;
        }
        // Set false when the spinner was shown now, true when it must wait for the menu.
        progressWhenReady = waitForRefreshActionReady;
    }

    /**
     * Collapses the action view and drops any deferred request, so a later menu creation does not
     * restart the spinner.
     */
    private void stopRefreshSpinner() {
        // Hide the spinner
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Refreshes the title, time, progress chain and buttons from the service, but only while the
     * service plays this station's list.
     */
    private void updateNowPlayingUi() {
        // Update now-playing text and status if service already playing
        if (audioService != null) {
            // A foreign playlist leaves the controls untouched.
            if (isPlayingPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is written only when the cached view is null, that is on first use
                    // or after playTrackAt or onStop cleared it, so broadcast-set titles are not
                    // overwritten.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // As in progressUpdater, -1 from the service shows "0:00".
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                        setTimeText(TimeFormatter.format(seekPosition));
                    else
                        setTimeText("0:00");

                    // The progress chain runs only while playing and only when the time label
                    // exists.
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Removing earlier callbacks first keeps repeated calls from running
                            // several chains at once.
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Creates the adapter on first use or gives the existing one the current list. It then runs a
     * cache sync, scrolls to the saved row and handles pending auto-play with the same rule as
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // The adapter is created lazily, because the list may not exist when onCreate sets up the
        // view.
        if (recyclerView.getAdapter() == null) {
            // Specify the adapter

            recyclerView.setAdapter(new AudioListAdapter
                    (this, this, this, playlist, R.layout.audio_list_row_radio83068));
        } else {
            // Later loads only swap the list inside the existing adapter.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((AudioListAdapter) adapter).setPlaylist(playlist);
            }
        }

        // A new list needs its cache states reconciled, so a sync runs each time.
        updateCacheState();

        // Restores the row saved by savePlayerState, 0 when none is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Auto-play needs both a list and a service; whichever of this method and
        // onServiceConnected first has both consumes it.
        if (playlist != null && audioService != null) {
            boolean playing = false;

            // An intent track plays only when the service is stopped, or paused on another list;
            // the request is consumed even when it does not play.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs
                        (audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                playing = true;
            } else if (autoPlayPending) {
                // Without an intent track, a pending auto-play starts row 0 under the same rule.
                boolean samePlaylist = playlist.isSameAs
                        (audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    playTrackAt(0);
                playing = true;
            }

            // Both branches set playing, so the pending flag is cleared whenever either request
            // was considered.
            if (playing) {
                autoPlayPending = false;
            }
        }
    }

    /**
     * Publishes the current list through the manager's static holder, then asks the manager to
     * write it to the station's JSON file.
     */
    private void savePlaylist() {
        // Ask the playlist manager service to save the playlist.
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83068.PlaylistManager.action.SAVE", null,
                this, Radio83068_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83068_playlist.json");

        // The holder is filled before startService, so the SAVE action finds this list.
        Radio83068_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when the service's list is this station's list by isSameAs, not only by identity; the
     * UI and the receivers use it to ignore other stations.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs
                        (audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 (API 23) write-settings access needs no runtime grant, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // From API 23 the user must grant it on the system settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Decides whether the device can use a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached, passing "material" as
        // the style argument.
        return activityChecker.isReachable(this,
        "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    /**
     * The write-settings screen returns no grant result, so the permission is checked again here.
     * On success the stored request continues into the storage permission check; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen.
        if (requestCode == 50) {
            // resultCode is ignored; canWriteSettings is the actual test.
            if (canWriteSettings()) {
                // Both values must still be set, because a dialog cancel or another result may
                // have cleared them.
                if (pendingPermissionCode != -1 &&
                        pendingTrackIndex != -1) {
                    handleRingtoneRequest(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes each control button to a service action by view id; unknown ids and a null view do
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service receives this station's list before playing, so Play can
                        // switch it away from another station.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        // The list's current index is sent as the track, or 0 without a list.
                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE",
                                3);

                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);

                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);

                    }
                    break;
                // When the service is playing this station, the service steps to the previous
                // track; otherwise only the list's selection moves and the rows are redrawn.
                case R.id.prev:
                    // The non-playing branch changes only the local current index, without
                    // starting playback.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Without a list, an error toast is shown instead.
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // The same split as previous: the service steps when it is playing this list, and
                // otherwise the local index advances with reason MANUAL.
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // The shuffle button toggles: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL, each with a toast.
                case R.id.indicator_shuffle:
                    // The current mode comes from getPlaylistMode, so a stored preference wins
                    // over the list's field.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // each with a toast.
                case R.id.indicator_repeat:
                    // Without a list the cycle starts from OFF, so the first press selects
                    // ONE_TRACK.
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
                    break;
            }
        }
    }

    /**
     * Decodes the menu entries built in onCreateItemContextMenu: the item id is the row position
     * and the group id the action. Handled groups return true; unknown groups and a position of -1
     * go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id was set to the row position when the menu was built.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Group 6 is track info: the item is stored, then dialog 3 shows progress while
                // onPrepareDialog starts the lookup.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isStream();
                            // Must be set before showDialog(3), which reads it while preparing the
                            // dialog.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // The sound groups need write-settings access first; with it,
                // handleRingtoneRequest checks storage permission next, and without it the
                // settings screen is requested.
                case 1:
                    // The flags are checked again here, not only when the menu was built.
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            handleRingtoneRequest(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings())
                            handleRingtoneRequest(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings())
                            handleRingtoneRequest(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;
                // Share sends plain text from buildListeningText, with the station name in
                // listening_to when that text is empty.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareMessage = buildListeningText(audioItem);
                                // An empty share text gets the station fallback, so the chooser
                                // never receives an empty message.
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString
                                            (R.string.listening_to,
                                                    StationNames.getName(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Download, then play: a PLAY intent for this station's list and row is wrapped in
                // a PendingIntent. Together with a pending playlist reload, it is handed to the
                // cache service, directly when bound or through a DOWNLOAD intent with AUTOPLAY
                // set. Streams and items that are not downloadable are skipped.
                case 11:
                    // Download, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // the play intent and the reload intent are not matched to one another
                            // or to earlier ones.
                            int requestCode = IdGenerator.next();

                            // The local copy captures the list as it is now for the extras below.
                            final Playlist playlist = this.playlist;

                            final String title = audioItem.title;
                            final Intent intent = new Intent(
                                    "com.seltetra.radios.de.elsalvador.audio.action.PLAY",
                                null, this, AudioService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
                                    position);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE",
                                    3);
                            if (playlist != null)
                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", playlist.id);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio83068_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);

                            // The reload intent reads this station's JSON file again and is passed
                            // to the service as PLAYLIST_LOAD_INTENT.
                            final Intent load = Radio83068_PlaylistManager.createLoadIntent(this,
                                    "Radio83068_playlist.json");
                            // Flags 0 keep an existing PendingIntent with the same request code
                            // and intent; the fresh request code avoids such a match.
                            final PendingIntent
                                    onComplete = PendingIntent.getService(
                                    this, IdGenerator.next(), load, 0);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                                    onComplete);

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the request
                                // is queued as a start-service intent carrying the same pending
                                // play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            audioItem.uri, false, true, pendingIntent
                                    );
                                } else {
                                    // Start download request.
                                    Intent queueIntent = new Intent(
                                            "com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
                                            audioItem.uri);
                                    queueIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY",
                                            true);
                                    queueIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(queueIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Group 12 downloads without playing, directly or through a DOWNLOAD intent with
                // AUTOPLAY false; streams and items that are not downloadable are skipped.
                case 12:
                    // Download without playing
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                // Start download request.
                                Intent queueIntent = new Intent(
                                        "com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
                                        audioItem.uri);
                                queueIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY",
                                        false);
                                startService(queueIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    // Stop caching
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause acts only when the row is the current track of this station's list in the
                // service; other rows are ignored.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Both checks are needed: the same list in the service, and this row as
                        // its current index.
                        boolean isPlayingSongInPlaylist = playlist.isSameAs
                                (audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlayingSongInPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean isPlayingSongInPlaylist = playlist.isSameAs
                                (audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlayingSongInPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current row, playback stops and the cache service's count for the uri is
                // reset to 0. For any other row, only the count is reset when the cache service is
                // bound. The rows are redrawn when either happens.
                case 18:
                    // Restart the song
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        boolean isPlayingSongInPlaylist = playlist.isSameAs
                                (audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlayingSongInPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // stopPlayback is called on the service directly, not through an
                            // intent.
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setCount(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setCount(playlist.getUri(position), 0);
                            updated = true;
                        }

                        // The redraw happens only when something changed, so the rows show the
                        // reset state.
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file through the bound service or a DELETE intent.
                case 19:
                    // Remove from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                // Start delete request.
                                Intent queueIntent = new Intent(
                                        "com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
                                        audioItem.uri);
                                startService(queueIntent);
                            }
                        }
                    }
                    break;
                // Groups not built here go to the base class, which may handle its own menus.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        // A position of -1 also goes to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, sets up the list, restores the saved state, reads auto-play from a
     * fresh intent, then builds the list from resources or asks the manager to load it. It
     * finishes with volume routing, the ad banner, rotation and the theme color.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83068_activity_title);

        // The controls are inflated before the button lookups below, because the buttons live in
        // the inflated layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop are wired here; previous, next and the mode indicators have cases
        // in onClick but are not wired in this method.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Specify that changes in the content
        // of the recycler view do not change layout size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, so it can skip relayout of itself.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The default station index is taken only while the id is unset.
        if (stationId == -1)
            stationId = StationNames.getDefaultIndex(this);

        boolean isShowingTrackInfo = false;

        // A restored pending item means a lookup was running, so isShowingTrackInfo is forced true
        // and the load below uses max age 0.
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Either a showing dialog or a pending lookup makes the playlist load use max age 0.
            if (pendingTrackItem != null)
                isShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown again at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not request auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra
                    ("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The pending flag starts false on every creation.
        autoPlayPending = false;

        // When the manager is not already loading, this activity decides how to obtain the list;
        // otherwise the running load's broadcast delivers it.
        if (!Radio83068_PlaylistManager.isLoading(this)) {
            // The type and file arrays decide whether the playlist needs the manager's expansion.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio83068_track_types,
                    R.array.Radio83068_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The load accepts a saved file up to 86400000 ms (24 hours) old, or requires age
                // 0 while the info dialog is shown or pending.
                loadPlaylist((!showingTrackInfo && !isShowingTrackInfo) ? 86400000L : 0L);
            } else {
                // Playlist is defined in resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path as expandPlaylist, so both ways of building produce the same
                // playlist.
                expander.path = "Radio83068/radio_playlist_416339_432666_83068";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Radio83068_track_files,
                        R.array.Radio83068_track_titles,
                        R.array.Radio83068_track_descriptions,
                        R.array.Radio83068_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                // Resource-built lists are shown at once, without a broadcast round trip.
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start still recomputes expandability and the
            // refresh action; recreation keeps the values restored from the bundle.
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Radio83068_track_types,
                        R.array.Radio83068_track_files);

            // A running expansion shows the spinner, deferred until the menu exists if needed.
            if (Radio83068_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ad view to load ad after laying out buttons and text
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                        getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColor take the accent from the toolbar theme until a palette color
        // arrives.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown during a lookup; other
     * ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                // The inflated view is reused and filled by onPrepareDialog on each showDialog(2).
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int btn) {
                                // Clearing the flag on OK and cancel keeps onSaveInstanceState
                                // from bringing the dialog back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // An indeterminate progress dialog is shown while a lookup runs.
            case 3:
                // Waiting for track info
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops a running task and removes the dialog; when no task is stored,
                // nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, pins share to the toolbar or removes it, and keeps the refresh
     * item only for expandable playlists. A spinner requested earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // shareVisible decides whether the share action stays in the menu.
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and its reference lets start and stop of the
        // spinner expand or collapse it.
        if (needRefreshAction) {
            // Keep the refresh item for toggling progress.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu,
                false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Set up ad view to load ad after laying out buttons and text
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup, clears the pending item, stops blinking and drops the service
     * reference before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        // The blink timer is stopped so it no longer touches the time label after destruction.
        blinkTask.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar actions. Entries that set result false are passed on to the base class
     * as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // This entry only shows a message that there is no current track.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                break;
            case R.id.refresh:
                savePlayerState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            // Share text comes from the service's now-playing text, unless that equals the
            // no_track string, plus a shareable uri. Otherwise it comes from the list's current
            // item, and finally from the station name.
            case R.id.share:
                String saidListeningTo = "";
                // The service is preferred when it has a track, even if it plays another station.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        saidListeningTo = getString(R.string.listening_to,
                                title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (saidListeningTo.length() > 0)
                                saidListeningTo = saidListeningTo + " ";
                            saidListeningTo = saidListeningTo + audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the current list item is formatted the same way as
                    // the context-menu share.
                    saidListeningTo = buildListeningText(playlist.getCurrentItem());
                }

                String shareMessage = saidListeningTo;

                // A fallback to the station name keeps the shared text non-empty.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                startActivity(intent);

                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(svc);
                }
                break;
            // The mode is applied silently, and result stays false so the base class sees the item
            // as well.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            // Repeat entries apply only with a list; without one, the item goes to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;
            default:
                result = false;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The list position and playback state are saved on every pause, so refreshPlaylistView can
     * restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Called after super.onPause, while the layout manager still holds the current scroll.
        savePlayerState();

        activityRetained = false;
    }

    /**
     * Dialog 2 copies the saved fields into the info rows. Dialog 3 starts the lookup suited to
     * the pending item: the stream server, an asset file or a remote file.
     */
    @Override
    protected void onPrepareDialog(int dialogId,
                                   Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        TextView textView;
        View headerView;
        View view;

        switch (dialogId) {
            // Each row's heading, divider and text are shown together when its value is non-empty
            // and hidden together otherwise.
            case 2:
                // The rows are filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));

                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    view = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, stream info and description follow the same pattern;
                    // only the description branch restores the scroll offset.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    view = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    view = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    view = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll view is looked up only when there is a description to
                            // show.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has been laid out;
                                // before that the scroll range may be too small to reach the saved
                                // offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            // The pending item selects the lookup. Each lookup's listener calls back into
            // showTrackInfo or the helpers, and trackInfoTask holds the running task so
            // cancellation can stop it.
            case 3:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Streams ask the server for listener statistics; other items read tags from
                    // the file.
                    if (item.type.isStream()) {
                        // Get info asynchronously from the stream server,
                        // unless it failed for this stream before
                        if (!isDifferentFromLastBad(item.uri)) {
                            // A uri that failed before shows the empty dialog at once, and the
                            // method returns without starting a task.
                            showTrackInfo(item, TrackInfo2.empty());
                            return;
                        }

                        // Kept set while the task runs, so a recreation restarts the lookup.
                        pendingTrackItem = item;

                        // The listener gets this activity and the item, so its result can reach
                        // showTrackInfo.
                        StreamInfoTask task = new StreamInfoTask(new Radio83068StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        pendingTrackItem = item;

                        TrackInfoCallback listener = new Radio83068TrackInfoCallback(this, item);
                        // Assets are opened from the APK, and other uris are read remotely.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                // A non-empty playlist folder is prefixed, for example folder
                                // "music" and uri "a.mp3" give "music/a.mp3".
                                String fileName = item.uri;
                                String rootFolder = playlist != null ? playlist.folder : null;
                                // A null or empty folder leaves the uri as the asset name.
                                if (rootFolder != null && !"".equals(rootFolder))
                                    fileName = rootFolder + "/" + fileName;
                                AssetFileDescriptor afd = getAssets().openFd(fileName);

                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // Clearing the pending item first keeps a recreation from retrying
                                // the failed asset.
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Radio83068ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Remote files go to RemoteInfoTask with the uri as its only argument.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after its lookup already finished, the
                    // progress dialog is removed instead of waiting forever, and the user is told.
                    if (mainHandler != null) {
                        mainHandler.post(new Radio83068TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from handleRingtoneRequest and start the matching sound for the stored row
     * only when the first result is a grant. Other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // The row is taken from pendingTrackIndex, because the callback carries only the request
        // code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared for every code, including denial and codes handled by the base
        // class.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to a stopped activity refreshes expandable playlists according to the manager's
     * saved status: EXPANDED expands again, and SAVED reloads with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Resource-built lists need no refresh.
        if (playlistExpandable) {
            AdManager.reset();

            // The status is read from the manager, so the refresh follows its last completed step.
            PlaylistStatus status = Radio83068_PlaylistManager.readStatus(this);
            // EXPANDED expands the playlist again and shows the refresh spinner.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Records that the instance is being retained across a configuration change; onPause clears
     * the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup and dialog state, the dialog's scroll offset, the spinner and refresh flags
     * and the status text, which onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);

        // Stored only while a lookup is pending; onCreate uses its presence to restart the lookup.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is meant to be shown.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);

        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The title text is saved so onCreate can show it again before the service connects.
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once, binds the cache service, registers the three local receivers
     * when they are missing, and refreshes the now-playing UI for a service that is already
     * connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The preferred player type is read again on each start.
        PlayerType streamType = PodcastPreferences.getPlayerType(this);
        preferredStreamType = streamType;

        // Bind to and start audio service

        if (!serviceBound && !serviceBindRequested) {
            // Set before bindService, so another onStart or playTrackAt does not bind a second
            // time while the connection is pending.
            serviceBindRequested = true;
            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE",
                    3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheBound) {
            // The bind result decides cacheBound, so a failed bind is retried on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            // The filters register with LocalBroadcastManager, so only broadcasts sent within this
            // app's process arrive.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver
                        (audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver
                        (setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83068.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83068.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83068.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver
                        (playlistManagerReceiver, filter);
            }
        }

        // When the service is already bound from before, this refreshes the controls right away.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable list, cancels the sync task, unbinds both services, unregisters the
     * receivers and drops cached views, so that onStart can set everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist.

        if (playlistExpandable) {
            // Skipped while the manager is already saving, so two saves do not overlap.
            if (!Radio83068_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        // Cancel sync cache task

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even one not yet connected, and resets both flags
        // for onStart.
        if (serviceBound || serviceBindRequested) {
            // Disconnect from audio service
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Clearing audioCacheService makes the download and delete actions use their intent paths.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Receivers are unregistered in the same order they were registered.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver
                    (audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver
                    (setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver
                    (playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are refetched on next use; a null title view also lets
        // updateNowPlayingUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed so a stopped activity leaves no running progress.
        stopRefreshSpinner();
    }

    /**
     * Called with palette colors from the toolbar. A primary of -1 leaves the controls' background
     * alone, and the accent, which may also be -1, goes to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        // -1 means no primary color was found.
        if (primary != -1) {
            toolbarColor = primary;

            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null)
                musicLayout.setBackgroundColor(toolbarColor);
        }

        // An accent of -1 makes applyThemeColor fall back to the toolbar theme's accent.
        applyThemeColor(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service plays this station's
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts while another playlist is playing
            if (!isPlayingPlaylist())
                return;

            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name, because valueOf below parses it.
                String state = intent.getStringExtra
                        ("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE",
                        0);

                // Each state sets the title, the buttons, the blink timer and the progress display
                // for that phase.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's title and the pause button, stops blinking
                    // with the label visible, and resets progress to 0.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Playing refreshes from the service, which also restarts the progress chain,
                    // and stops any blinking.
                    case Playing:
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);
                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows the play button and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;
                    // Stopped resets progress, shows play, stops blinking, and blanks the title
                    // unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // For example, "Song" becomes empty, while the no_track string stays.
                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows and runs a cache sync, so playing and paused
                // marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Notify the adapter the whole list may have changed.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                updateCacheState();
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null)
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                    // The position is taken from the broadcast, so it does not need the service.
                    int seekPosition = intent.getIntExtra
                            ("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format
                            (seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra
                            ("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format
                            (seekPosition));
                }
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");

                // Empty or missing text is shown as the no_track string.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // After a stop, new text is blanked unless the current title is no_track,
                    // matching the Stopped handling above.
                    if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line; a missing message leaves the title
                // unchanged.
                String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list becomes the activity's
     * list with the stored modes and is synced to the service. A missing file triggers expansion,
     * and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED carries no list itself; it is read from the manager's static holder.
            if ("com.seltetra.radios.de.elsalvador.Radio83068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because it compares the service's list
                // with the previous activity list.
                boolean updateAudioService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs
                                        (playlist));

                // A loaded playlist starts with the stored repeat mode (off when none is stored)
                // and takes the shuffle mode from getPlaylistMode.
                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                // A missing stored repeat mode gives OFF, and a stored value must be an enum name.
                Playlist.RepeatMode playMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // A null holder leaves everything as it was.
                Playlist newPlaylist = Radio83068_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playMode;
                    playlist.shuffleMode = playlistMode;

                    // Syncing first lets the new list carry the service's current track and
                    // playback state.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // The loaded list is written back with its applied modes and current index.
                    savePlaylist();

                    // The service is switched only when it had no list or held this station's
                    // previous list, so another station keeps playing.
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // A paused service on this list is shown by the blinking time label.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio83068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file leads to expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, but without the save, the UI refresh and the
                // blink; the expansion already saved the file.
                boolean updateAudioService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs
                                        (playlist));

                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode playMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Radio83068_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is stopped even when the holder was empty.
                stopRefreshSpinner();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.seltetra.radios.de.elsalvador.Radio83068.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING has an effect.
                String statusString = intent.getStringExtra
                        ("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf requires the exact name of a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // Save and load errors leave the UI unchanged.
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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

            if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist and with the files on disk. Runs
     * off the main thread and checks isCancelled on every item so onStop can end it early.
     */
    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        // The older task is cancelled first, so only the newest one redraws; its loop stops at the
        // next item.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        // activity must be set before execute, because doInBackground reads its fields.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Raw AsyncTask whose background result is a Boolean saying whether any cache record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio83068 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The fields are read once into locals, because the main thread may replace or clear
            // them while the loop runs.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            // Stays false unless a record is changed, so unchanged syncs do not redraw.
            boolean updated = false;

            if (playlist != null && cache != null) {
                // wifiConnected holds whether external storage is mounted, and mobileConnected
                // holds NetworkState.isAvailable(); both are read once per run.
                boolean wifiConnected = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean mobileConnected = NetworkState.isAvailable();

                // With a service, playing state is also reconciled; without one, only files are
                // checked.
                if (audioService != null) {
                    // Remember the service's item up front, as its state may
                    // change while the items are processed.
                    boolean audioServiceItemInPlaylist =
                            playlist.isSameAs
                                    (audioService.getPlaylist());
                    // Outside this station's list a placeholder from AudioItem.empty() stands in
                    // for the service item, and audioServiceItemInPlaylist guards the checks
                    // below.
                    AudioItem audioServiceItem = (audioServiceItemInPlaylist ?
                            audioService.getCurrentItem() :
                            AudioItem.empty());

                    // The loop ends early once the task is cancelled, checked before each item.
                    for (int activityPlaylistIndex = 0,
                         numActivityItems =
                                 playlist.size();
                         activityPlaylistIndex < numActivityItems &&
                                 !isCancelled();
                         ++activityPlaylistIndex) {
                        AudioItem activityItem =
                                playlist.getItem
                                        (activityPlaylistIndex);

                        // Null items are skipped.
                        if (activityItem == null)
                            continue;

                        String uri = activityItem.uri;
                        // Matches a row to the service's current item by isSameAs, not by index.
                        boolean isServiceItem = activityItem.isSameAs(audioServiceItem);

                        // Only uris known to the cache service are reconciled.
                        if (cache.contains(uri)) {
                            CacheItem item = cache.getItem(uri);

                            // A cached flag survives only while storage is mounted and the cache
                            // file still exists; otherwise it is cleared.
                            if (item.cached) {
                                // A cached flag is cleared when storage is not mounted or its file
                                // is gone, for example after the user deleted the file.
                                if (!(wifiConnected &&
                                        activity.isCacheFileAvailable(item.fileName))) {
                                    cache.setDownloaded(uri, false);
                                    updated = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the flag becomes flagged when the
                                // file is present, or NONE otherwise; either way the record counts
                                // as changed.
                                if (wifiConnected &&
                                        activity.isCacheFileAvailable(item.fileName)) {
                                    cache.setDownloaded(uri, true);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }

                            // The state taken from the item is used for the queue and playing
                            // checks below.
                            CacheItem.CacheState state = item.state;

                            // A queued download is started again when the network is available and
                            // the item is downloadable and not a stream.
                            if (mobileConnected &&
                                    state == CacheItem.CacheState.QUEUED) {
                                if (activityItem.isDownloadable() &&
                                        !activityItem.type.isStream()) {
                                    cache.download(activityItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // Stale playing or streaming marks on rows the service is not
                                // playing become STOPPED.
                                if (!audioServiceItemInPlaylist ||
                                        !isServiceItem) {
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);

                                    updated = true;
                                }
                            }
                        }

                        // The service's own row gets its live state: STREAMING or PLAYING while
                        // playing, PAUSED while paused.
                        if (audioServiceItemInPlaylist &&
                                isServiceItem) {
                            // A stopped service sets no mark here.
                            if (audioService.isPlaying()) {
                                cache.setState(uri,
                                    audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING);
                                updated = true;
                            } else if (audioService.isPaused()) {
                                cache.setState(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service, the loop performs only the file reconciliation from
                    // above.
                    for (int activityPlaylistIndex = 0,
                         numActivityItems =
                                 playlist.size();
                         activityPlaylistIndex < numActivityItems &&
                                 !isCancelled();
                         ++activityPlaylistIndex) {
                        AudioItem activityItem =
                                playlist.getItem(activityPlaylistIndex);
                        if (activityItem == null)
                            continue;

                        String uri = activityItem.uri;

                        // Same rules as the service branch: flags follow whether the file exists
                        // and storage is mounted.
                        if (cache.contains(uri)) {
                            CacheItem item = cache.getItem(uri);

                            if (item.cached) {
                                if (!(wifiConnected &&
                                        activity.isCacheFileAvailable(item.fileName))) {
                                    cache.setDownloaded(uri, false);
                                    updated = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiConnected &&
                                        activity.isCacheFileAvailable(item.fileName)) {
                                    cache.setDownloaded(uri, true);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.NONE);
                                }

                                updated =
                                        true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed, because the raw AsyncTask passes an Object to onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after a completed sync and redraws all rows when anything
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatedResult = (Boolean) result;

            // A cancelled task or one with no changes, or a missing list view, skips the redraw.
            if (!isCancelled() && updatedResult &&
                    activity.recyclerView != null) {
                // Notify items that caching info has changed.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
