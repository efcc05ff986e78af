/*
 * Shows one radio playlist as a list with play, pause and stop controls, and drives playback
 * through a bound AudioService that it sends intents to. The playlist is either built at once from
 * resource arrays or, when it is expandable, loaded, expanded and saved by
 * Radio83036_PlaylistManager, which takes and returns playlists through a static field and reports
 * back through local broadcasts that PlaylistManagerReceiver handles. AudioServiceReceiver turns
 * the service's state, position, now-playing and error broadcasts into UI updates. A bound
 * AudioCacheService and CacheSyncTask keep each track's cache state in line with the files on
 * disk. onStart binds both services and registers the receivers, and onStop saves the playlist,
 * unbinds the services and unregisters the receivers. A per-track context menu and the options
 * menu lead to sharing, a track-info dialog, and setting a track as ringtone, notification or
 * alarm sound once the needed permissions are granted.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener for AudioListAdapter; refreshPlaylistAdapter passes this activity to the adapter in all
 * three roles.
 */
public class Radio83036 extends AndromoActivity implements View.OnClickListener,
                                                                                                               AudioListAdapter.ItemClickListener,
                                                                                                               AudioListAdapter.ContextMenuListener {
    private static boolean loggingEnabled = true;

    /**
     * Shared by every instance and used only by isParentReachable, which asks it about the
     * "material" key.
     */
    private static AndromoActivity.ActivityChecker activityHelper = new AndromoActivity.ActivityChecker();

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so most methods
     * test it for null: the service may not be bound yet, or the binder may have yielded no
     * instance.
     */
    private AudioService audioService;

    /**
     * serviceBound turns true once the connection is up; serviceBinding is set when a bind request
     * goes out, so onStart does not send a second one while the first is outstanding, and onStop
     * resets both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * Both connections are built once in the constructor and reused for every bind and unbind,
     * because unbindService must be given the same connection object that bindService was given.
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows: built from resources in onCreate or taken from the playlist
     * manager. After onServiceConnected it can be the very object the audio service holds, so
     * changes to its current index or modes are then seen by the service as well.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created and registered in onStart only while null, then unregistered and set back to null in
     * onStop, so each receiver is registered at most once at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Cached views. trackTitleView and seekBar are dropped in onStop and looked up again on next
     * use; trackTitleView is also dropped in playTrack, which makes updatePlaybackUi write the new
     * title.
     */
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * trackInfoView is the inflated content of dialog 2; trackInfoScrollY is its last scroll
     * position and showingTrackInfo records whether that dialog should be open. Both survive
     * recreation through the saved instance state.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;

    private boolean cacheServiceBound;

    /**
     * audioCacheService is set only while the cache service is bound. cacheTask is the latest
     * CacheSyncTask, cancelled whenever a new one starts and again in onStop.
     */
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    private CacheSession cacheItemHolder;

    /**
     * Text for the track-info dialog: showTrackInfo fills these fields and onPrepareDialog copies
     * each non-empty one into its section; all are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched and the task fetching it. pendingItem is saved with the
     * instance state, so after recreation the progress dialog can start a fresh lookup for it.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose info lookup returned no data. isNewStatusText compares
     * against it, so that stream is not queried again. It is written in the runnable posted by
     * showTrackInfo and saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Created in the constructor, so it posts to the thread that constructed the activity; it
     * carries track-info results and errors back to the dialogs.
     */
    private final Handler handler;

    /**
     * refreshMenuItem is the refresh item while needRefreshAction keeps it in the menu.
     * progressWhenReady records that its progress view must be expanded as soon as the menu
     * exists, and needRefreshAction records whether the menu keeps the item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra; -1 means no request,
     * and the value goes back to -1 after its first use in onServiceConnected or
     * refreshPlaylistAdapter.
     */
    private boolean playlistExpandable;
    private boolean playTrackOnStart;
    private int autoPlayTrack;

    /**
     * These flags decide which entries onCreateItemContextMenu offers and which context actions
     * onContextItemSelected carries out; shareMenuVisible decides whether the toolbar keeps the
     * share action.
     */
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;

    /**
     * blinkOn flips on each tick of progressBlinker, which flashes the elapsed time while playback
     * is paused; progressUpdater redraws the elapsed time and the seek bar.
     */
    private boolean blinkOn;
    private BlinkTimer progressBlinker;
    private Runnable progressUpdater;

    /**
     * A ringtone request that is waiting for a permission: the menu group (1 ringtone, 2
     * notification, 3 alarm) and the track index, both -1 when nothing is pending.
     */
    private int permissionRequestCode;
    private int permissionTrackIndex;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    PlayerType streamQuality;
    /**
     * The last text given to setTrackTitle. It is kept across recreation, so onCreate can put the
     * title back before the service reports again.
     */
    private String statusText;

    /**
     * -1 until onCreate takes the default from StationNames; it names the station in the fallback
     * share text.
     */
    int stationId;

    private int lastRotation;

    private Toast toast;

    /**
     * Colors for the playback controls. applyToolbarColors recomputes textColor and accentColor,
     * and onToolbarSwatchReady sets toolbarColor.
     */
    private int textColor;
    private int accentColor;
    private int toolbarColor;

    /**
     * Sets the defaults and builds the two service connections and the two timer runnables. These
     * read activity fields when they run, not when they are built, so they act on whatever
     * playlist and views the activity holds at that moment.
     */
    public Radio83036() {
        super();
        serviceBound = false;
        serviceBinding = false;
        stationId = -1;
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
        streamQuality = PlayerType.STREAM;
        toast = null;
        textColor = 0xdfffffff;
        accentColor = 0xdfffffff;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareMenuVisible = true;
        blinkOn = false;
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // Called when the connection with the service is established
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;

                // The controls are refreshed before any playlist swap, so they first show what the
                // service was already playing.
                updatePlaybackUi();

                // If this playlist is paused in the service, the elapsed time blinks, just as it
                // does when AudioServiceReceiver gets a Paused broadcast.
                if ((null != audioService) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (null != progressBlinker) {
                        progressBlinker.start();
                    }
                }

                if ((null != playlist) && (null != audioService)) {
                    final Playlist audioServicePlaylist;
                    audioServicePlaylist = audioService.getPlaylist();
                    // A non-empty service playlist with the same content is adopted, so the
                    // activity and the service share one object and its current index. A different
                    // non-empty one is left alone. A missing or empty one is replaced by this
                    // activity's playlist.
                    if ((null != audioServicePlaylist) && (0 != audioServicePlaylist.size())) {
                        if (playlist.isSameAs(audioServicePlaylist)) {
                            playlist = audioServicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // autoPlayTrack takes priority over playTrackOnStart. It plays only when the
                    // service is stopped, or paused on another playlist, so music that is already
                    // playing is not cut off. Example: autoPlayTrack 2 with the service paused on
                    // another station starts track 2, while a playing service keeps going. Either
                    // way both requests are cleared.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        playTrackOnStart = false;
                        return;
                    }
                    if (playTrackOnStart) {
                        playTrack(0);
                        playTrackOnStart = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is reset here; audioService keeps its last value until onDestroy.
                serviceBound = false;
            }
        };

        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The merge from audio_cache.dat runs before the per-activity cache file is set,
                // and the sync task starts only after both calls.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheServiceBound = true;
                audioCacheService.mergeFrom("audio_cache.dat");
                audioCacheService.setCacheFile("Radio83036_cache.dat");
                updateCacheState();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // With the reference cleared, the context-menu cache actions fall back to starting
                // the cache service with intents, and CacheSyncTask has nothing to sync.
                audioCacheService = null;

                cacheItemHolder = null;
            }
        };

        // Each tick flips the elapsed-time view between visible and invisible. It does nothing
        // until timeCurrentView has been found by setTimeText.
        progressBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (null != timeCurrentView) {
                    timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });

        // updates the seek bar and elapsed time once a second while playing
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (null != audioService) {
                    if (null != seekBar) {
                        final int timeCurrent;
                        timeCurrent = audioService.getPosition();
                        // getPosition returning -1 means no position is known, and the view then
                        // shows 0:00.
                        if (-1 != timeCurrent) {
                            seekBar.setProgress(timeCurrent);
                            setTimeText(setTimeTextSource(timeCurrent));
                        } else {
                            seekBar.setProgress(timeCurrent);
                            setTimeText("0:00");
                        }
                        // The runnable posts itself again one second later only while the service
                        // is playing, so the ticks stop by themselves on pause or stop; onStop
                        // removes any tick still pending.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(Radio83036.this.progressUpdater, 1000L);
                        }
                        return;
                    }
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on timeCurrentView instead of on the seek bar.
                    final int timeCurrent;
                    timeCurrent = audioService.getPosition();
                    if (-1 != timeCurrent) {
                        setTimeText(setTimeTextSource(timeCurrent));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(Radio83036.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Hands a newly loaded playlist to the service while keeping the track the service is on. If
     * the service holds a different object with other content, nothing changes. For an equal
     * playlist, the service's own current index is reused when it still points at the service's
     * current item; otherwise that item is searched for in the new list, first as an object and
     * then by URI. Example: the service at index 4 with a matching item gives the new list index
     * 4.
     */
    private void syncPlaylistWithService(final Playlist actionPlaylist) {
        if ((null == audioService) || (null == actionPlaylist)) {
            return;
        }
        final Playlist servicePlaylist;
        servicePlaylist = audioService.getPlaylist();
        if (null != servicePlaylist) {
            Playlist.isLoggingEnabled();
            // When the service already holds this same object, no index search is needed and only
            // the playback state is copied.
            if (servicePlaylist != actionPlaylist) {
                if (!servicePlaylist.isSameAs(actionPlaylist)) {
                    return;
                }
                int serviceTrack = servicePlaylist.getCurrentIndex();
                if ((-1 == serviceTrack)
                    || !AudioItem.areSame(servicePlaylist.getItem(serviceTrack), audioService.getCurrentItem())) {
                    // find the service's current item in the new playlist
                    final AudioItem serviceItem;
                    serviceItem = audioService.getCurrentItem();
                    if (null != serviceItem) {
                        serviceTrack = actionPlaylist.indexOf(serviceItem);
                        if (-1 == serviceTrack) {
                            serviceTrack = actionPlaylist.indexOfUri(serviceItem.uri);
                        }
                    } else {
                        serviceTrack = -1;
                    }
                }

                // An index that isValidIndex rejects, such as -1 when the item was not found,
                // leaves the new list's current index as it was.
                if (actionPlaylist.isValidIndex(serviceTrack)) {
                    actionPlaylist.setCurrentIndex(serviceTrack);
                }
            }

            actionPlaylist.playbackState = audioService.getState();
        }

        // This point is also reached when the service has no playlist, so such a service is given
        // this one.
        audioService.setPlaylist(actionPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Plays the tapped row; a negative index means no row and is ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        eventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry encodes the action and the item id encodes the row position;
     * onContextItemSelected reads both back. Track info is offered only when the row has an item,
     * and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (null != playlist) {
            if (playlist.isValidIndex(position)) {
                final AudioItem audioItem;

                audioItem = playlist.getItem(position);

                if (null != audioItem) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasTelephony()) {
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83036_activity_title);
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
        final Resources res;
        final String[] result;

        res = getResources();
        result = res.getStringArray(R.array.activity_000_classes);

        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio83036.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 50 is the request code used when the write-settings screen is opened. If the permission is
     * now granted and a ringtone request is pending, the storage-permission step continues with
     * it; otherwise the pending request is dropped. The superclass is called for every request
     * code.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (50 == requestCode) {
            if (canWriteSettings()) {
                if ((-1 != permissionRequestCode)
                    && (-1 != permissionTrackIndex)) {
                    requestStoragePermissionAndSetRingtone(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as intents
     * whose actions it supplies, so each of them needs the bound service.
     */
    @Override
    public void onClick(final View v) {
        if (null != v) {
            final int id;

            id = v.getId();

            if (R.id.play == id) {
                if (null != audioService) {
                    // The playlist is handed over first, so the index sent below refers to it;
                    // with no playlist the index is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    final int trackIndex;
                    trackIndex = ((null != playlist) ? playlist.getCurrentIndex() : 0);

                    i.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                    startService(i);

                    eventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (R.id.pause == id) {
                if (null != audioService) {
                    final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (R.id.stop == id) {
                if (null != audioService) {
                    final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (R.id.prev == id) {
                // When the service is playing this playlist, the service moves to the previous
                // track; otherwise only the highlighted row moves and nothing starts.
                if (isPlayingThisPlaylist()) {
                    final Intent intent;

                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (null != playlist) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (R.id.next == id) {
                // Works like previous: the service moves when it plays this playlist, otherwise
                // the local list advances with the MANUAL reason and only the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    final Intent intent;

                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (null != playlist) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (R.id.indicator_shuffle == id) {
                // Toggles between the two modes; any mode other than SEQUENTIAL counts as on, so
                // the next tap turns shuffle off.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (R.id.indicator_repeat == id) {
                Playlist.RepeatMode repeatMode;
                // A missing playlist or repeat mode counts as OFF, so the cycle OFF, ONE_TRACK,
                // ALL_TRACKS, OFF then starts at ONE_TRACK.
                repeatMode = null != playlist && null != playlist.repeatMode ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
    }

    /**
     * The item id is the row index set by onCreateItemContextMenu and the group id picks the
     * action; an item id of -1 and unknown groups go to the superclass. needEvent marks the
     * actions that count as starting playback.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index;
        index = item.getItemId();
        if (-1 == index) {
            return super.onContextItemSelected(item);
        }
        final int menuId;
        menuId = item.getGroupId();

        boolean needEvent;
        needEvent = false;

        switch (menuId) {
            case 1:
                // ringtone
                if (ringtoneAllowed) {
                    // The write-settings permission is checked first. Without it the user is sent
                    // to the settings screen and onActivityResult resumes the request; with it the
                    // storage-permission step runs at once. The same flow serves notification and
                    // alarm sounds.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetRingtone(1, index);
                    } else {
                        requestWriteSettingsAndSetRingtone(1, index);
                    }
                }
                break;
            case 2:
                // notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetRingtone(2, index);
                    } else {
                        requestWriteSettingsAndSetRingtone(2, index);
                    }
                }
                break;
            case 3:
                // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetRingtone(3, index);
                    } else {
                        requestWriteSettingsAndSetRingtone(3, index);
                    }
                }
                break;
            case 4:
                // share
                if (shareAllowed) {
                    final AudioItem audioItem;
                    Intent intent;
                    intent = null;
                    if (null != playlist) {
                        audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            String text;
                            // An empty text, which buildListeningText returns for an item with
                            // neither title nor URI, is replaced by the listening text for the
                            // station's name.
                            text = buildListeningText(audioItem);
                            if (0 == text.length()) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // track info
                if (null != playlist) {
                    final AudioItem audioItem;
                    audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        audioItem.type.isLiveStream();
                        // pendingItem is what onPrepareDialog reads for dialog 3 to start the
                        // lookup, so it must be set before showDialog.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // cache and play
            {
                if (null != playlist) {
                    final AudioItem audioItem;
                    audioItem = playlist.getItem(index);
                    if ((null != audioItem)
                        && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                        // Every pending intent gets a fresh request code from IdGenerator, so a
                        // new request does not match and reuse an earlier pending intent made with
                        // the same code.
                        final int playRequestId;
                        playRequestId = IdGenerator.next();
                        String title;
                        final Playlist currentPlaylist;
                        currentPlaylist = playlist;
                        title = audioItem.title;

                        final Intent audioServiceIntent;
                        // The play request is wrapped in a pending intent and handed to the cache
                        // service together with the download. It names the track index, player
                        // type, playlist id and title, and carries a second pending intent that
                        // has the playlist manager load the saved playlist file.
                        audioServiceIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
                        audioServiceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
                        audioServiceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                        if (null != currentPlaylist) {
                            audioServiceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audioServiceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio83036_PlaylistManager.getActionPrefix());
                        if ((null != title) && !title.isEmpty()) {
                            audioServiceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                        }

                        Intent i;
                        i = Radio83036_PlaylistManager.createLoadIntent(this, "Radio83036_playlist.json");
                        final PendingIntent loadPendingIntent;
                        loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), i, 0);
                        audioServiceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pi;
                        pi = PendingIntent.getService(this, playRequestId, audioServiceIntent, 0);

                        if (null != pi) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes to the cache service as a DOWNLOAD intent with AUTOPLAY set and
                            // the pending play intent attached.
                            if (null != audioCacheService) {
                                audioCacheService.download(audioItem.uri, false, true, pi);
                            } else {
                                Intent intent;
                                intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            needEvent = true;
                        } else {
                            // Returns at once, so the analytics step below is skipped when nothing
                            // was started.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
            }
            break;
            case 12:
                // cache without playing
            {
                if (null != playlist) {
                    final AudioItem audioItem;
                    audioItem = playlist.getItem(index);
                    if ((null != audioItem)
                        && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                        // Caching without playing follows the same two routes, with AUTOPLAY false
                        // and no pending play intent.
                        if (null != audioCacheService) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent;
                            intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            case 13:
                // download
            {
                if (null != playlist) {
                    // This action acts only through a bound cache service; with no service bound
                    // it does nothing.
                    if (null != audioCacheService) {
                        final AudioItem audioItem;
                        audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
            }
            break;
            case 14:
                // play
            case 15:
            {
                playTrack(index);
                needEvent = true;
            }
            break;
            case 16:
                // pause
            {
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so a menu opened on any other row does nothing.
                if ((null != audioService) && (null != playlist)
                    && isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent i;
                    i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            break;
            case 17:
                // stop
            {
                if ((null != audioService) && (null != playlist)
                    && isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent i;
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            break;
            case 18:
                // stop and reset the cache entry
            {
                // Playback is stopped only when the row is the one playing; in both branches the
                // row's cache count is set to 0 and the list redrawn. Without a bound audio
                // service nothing happens, not even the cache-only branch.
                if (null != audioService) {
                    boolean needUpdate;
                    needUpdate = false;
                    if (null != playlist) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (null != audioCacheService) {
                                audioCacheService.setCount(playlist.getUri(index), 0);
                            }

                            needUpdate = true;
                        } else if (null != audioCacheService) {
                            audioCacheService.setCount(playlist.getUri(index), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            final RecyclerView.Adapter adapter;
                            adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
            break;
            case 19:
                // uncache
            {
                if (null != playlist) {
                    final AudioItem audioItem;
                    audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        // A bound cache service deletes the entry directly; otherwise a DELETE
                        // intent for the item's URI is sent to the cache service.
                        if (null != audioCacheService) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent intent;
                            intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        if (needEvent) {
            eventKey();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list and restores dialog and title state. It then gets the
     * playlist by one of three paths: wait for a load the playlist manager is already running, ask
     * the manager to load the saved file, or build the list at once from resource arrays.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio83036_activity_title);

        // The control bar comes from a ViewStub. Setting NO_ID as the inflated id lets the
        // inflated layout keep its own id, which the later findViewById calls and
        // applyToolbarColors look up.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            final View stubView;
            stubView = stub.inflate();
            if (null == stubView) {
                stub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        if (null == stopButton) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // The station id is picked only once, since the constructor sets it to -1.
        if (-1 == stationId) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean initialShowTrackInfo;

        if (null != savedInstanceState) {
            initialShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = initialShowTrackInfo;

            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A lookup that was running when the activity went away counts as a shown dialog, so
            // the playlist load further down is then given a max age of 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem) {
                initialShowTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            initialShowTrackInfo = false;
        }

        final Intent intent;
        intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a recreation after rotation does
        // not start the track again.
        if ((null != intent) && (null == savedInstanceState)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playTrackOnStart = false;

        // While the manager is already loading or expanding, no new request is sent; the
        // expandable flags are worked out only on a fresh start, because the saved state already
        // holds them.
        if (Radio83036_PlaylistManager.isLoadingOrExpanding(this)) {
            if (null == savedInstanceState) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio83036_track_types, R.array.Radio83036_track_files);
            }

            // Only an expansion in progress shows the refresh spinner.
            if (Radio83036_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83036_track_types, R.array.Radio83036_track_files);

            if (playlistExpandable) {
                // get file, then get list from file.
                needRefreshAction = true;
                // 86400000 ms is 24 hours, passed as the maximum age of the saved file; with the
                // track-info dialog shown or pending, 0 is passed instead.
                loadPlaylist(((!showingTrackInfo) && (!initialShowTrackInfo)) ? 86400000L : 0L);
            } else {
                // create list here
                final Playlist.PlaylistExpander expander;
                // The non-expandable path builds the playlist synchronously from the four resource
                // arrays; repeat starts OFF and shuffle comes from getPlaylistShuffleMode.
                expander = new Playlist.PlaylistExpander(this);

                expander.name = "Radio83036/radio_playlist_416339_432666_83036";
                final Playlist.PlaylistExpander resourceExpander;
                resourceExpander = expander.fromResources(this, R.array.Radio83036_track_files, R.array.Radio83036_track_titles, R.array.Radio83036_track_descriptions, R.array.Radio83036_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;

                final Playlist.ShuffleMode shuffleMode;
                shuffleMode = getPlaylistShuffleMode();
                resourceExpander.shuffleMode = shuffleMode;

                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;

                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout detailLayout;
        detailLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, detailLayout);

        final WindowManager windowManager;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display defaultDisplay;
        defaultDisplay = windowManager.getDefaultDisplay();
        if (null != defaultDisplay) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyToolbarColors take the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates each managed dialog once per id: 2 is the track-info dialog and 3 the progress
     * dialog shown while info is fetched. Their contents are set in onPrepareDialog each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result;

        switch (id) {
            case 2: {
                final LayoutInflater factory = LayoutInflater.from(this);

                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int button) {
                            // scroll position is saved on save instance state
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            break;
            case 3: {
                final ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Only a running lookup is cancelled, with interruption allowed. Both
                        // pending fields are cleared, so onSaveInstanceState no longer saves the
                        // item for a new lookup.
                        if (null != pendingTask) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            // this dialog is repeatable, so it is removed on cancel
                            removeDialog(3);
                        }
                    }
                });

                result = progressDialog;
            }
            break;
            default: {
                result = super.onCreateDialog(id);
            }
        }

        return result;
    }

    /**
     * Keeps the share item as an always-shown action when enabled, and keeps the refresh item only
     * while the playlist can be refreshed. A spinner requested before the menu existed is shown
     * now through progressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater mi;

        mi = getMenuInflater();

        mi.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            final MenuItem miShare;
            miShare = menu.findItem(R.id.share);
            if (null != miShare) {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != miShare) {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result;
        result = super.onCreateOptionsMenu(mi, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout detailLayout;
        detailLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, detailLayout);
    }

    /**
     * The running info task is cancelled, so its result is not delivered to this destroyed
     * activity; the audio service reference is dropped here rather than in onStop.
     */
    @Override
    protected void onDestroy() {
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * handled stays true for the items acted on here, and all others go to the superclass. The
     * repeat items need a playlist, and the shuffle items are applied here and then passed on as
     * well.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        handled = true;

        final int resId;
        resId = item.getItemId();
        switch (resId) {
            case R.id.stop: {
                if (null != audioService) {
                    final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.repeat_mode_off: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;
            // The list position and current track are saved first, because expansion replaces the
            // playlist and refreshPlaylistAdapter scrolls back to the saved listIndex.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                String text = "";

                // The share text prefers the service's now-playing text plus the current item's
                // shareable URI: now-playing "Song" and URI u give the listening_to text for
                // "Song", a space and u. The no_track placeholder is never shared. Without a track
                // the local current item is used, and an empty result falls back to the station
                // name.
                if ((null != audioService) && audioService.hasTrack()) {
                    final String itemText;
                    itemText = audioService.getNowPlayingText();

                    if ((null != itemText)
                        && (itemText.length() > 0)
                        && !(itemText.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, itemText);
                    }

                    final AudioItem currentItem;
                    currentItem = audioService.getCurrentItem();
                    if ((null != currentItem)
                        && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if (null != playlist) {
                        if (-1 != playlist.getCurrentIndex()) {
                            text = buildListeningText(playlist.getCurrentItem());
                        }
                    }
                }

                if (0 == text.length()) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sendIntent);
            }
            break;
            default:
                handled = false;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saving here keeps the list position and the current track in the activity's preferences
     * whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs every time a managed dialog is shown, so dialog 2 is refilled from the fields and
     * dialog 3 starts a new lookup each time.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // The title is set in every case, using track_has_no_title when it is empty. Each
                // of the other sections (artist, album, year, stream metadata, description) has a
                // heading, a line and a text view: all three are shown when the value is non-empty
                // and set to GONE otherwise, so no empty heading appears.
                if (showingTrackInfo && (null != trackInfoView)) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (null != textView) {
                        textView.setText(((null != trackInfoTitle) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    final View artistHeading;

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);

                    final View artistLine;
                    artistLine = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading;

                    albumHeading = trackInfoView.findViewById(R.id.album_heading);

                    final View albumLine;
                    albumLine = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading;

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);

                    final View yearLine;
                    yearLine = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading;

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);

                    final View shoutcastLine;
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading;

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);

                    final View descriptionLine;
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView;
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the text; before layout the scroll view has no content height to
                                // scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case 3: {
                // always launch a new task when prepare dialog is called
                final AudioItem pendingItem;
                pendingItem = this.pendingItem;
                if (null != pendingItem) {
                    // Live streams use StreamInfoTask, unless the URI is the one last found to
                    // have no info; then the dialog opens at once with empty info.
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewStatusText(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            final Radio83036TrackInfoLoadListener listener = new Radio83036TrackInfoLoadListener(this, pendingItem);

                            final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(pendingItem.uri);
                        } else {
                            showTrackInfo(pendingItem, TrackInfo2.empty());
                        }
                    } else {
                        this.pendingItem = pendingItem;

                        final Radio83036TrackInfoCallbackImpl listener = new Radio83036TrackInfoCallbackImpl(this, pendingItem);

                        // Assets are opened by path, prefixed with the playlist's folder when it
                        // has one: folder "radio" and URI "a.mp3" open "radio/a.mp3".
                        if (pendingItem.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            pendingTask = assetInfoTask;

                            try {
                                final AssetFileDescriptor afdInput;

                                String assetPath;
                                assetPath = pendingItem.uri;
                                final String assetFolder;
                                assetFolder = (null != playlist) ? playlist.folder : null;
                                if ((null != assetFolder)
                                    && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                afdInput = getAssets().openFd(assetPath);
                                assetInfoTask.execute(afdInput);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                this.pendingItem = null;
                                if (null != handler) {
                                    handler.post(new Radio83036ShowTrackInfoRunnable(this, pendingItem));
                                }
                            }
                        } else {
                            // Any other item is looked up remotely by its URI.
                            final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(pendingItem.uri);
                        }
                    }
                } else {
                    // With no item to look up, an error runnable is posted instead.
                    if (null != handler) {
                        handler.post(new Radio83036TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone, notification and alarm requests, and the sound is set
     * only when the first result is granted. The pending request is cleared afterwards for every
     * code, including ones handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * When the activity comes back from being stopped, the playlist manager's status is read
     * again: an expanded playlist is expanded again, a saved one is reloaded with the 24-hour max
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();

            final PlaylistStatus status;

            status = Radio83036_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is under way; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate, including the LastBad7Html
     * spelling.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        final AudioItem pendingItem;
        pendingItem = this.pendingItem;
        if (null != pendingItem) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll position is read only while the dialog is showing; otherwise no
        // position is saved and onCreate falls back to 0.
        if (showingTrackInfo && (null != trackInfoView)) {
            final View scrollView;
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start, so a change made elsewhere takes
        // effect here.
        streamQuality = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService, so a second onStart while the first bind is
        // still pending does not bind a second time. onStop unbinds and resets both flags, whether
        // or not the bind has completed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent audioServiceIntent;
            audioServiceIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheServiceBound) {
            // The result of bindService is stored, so a bind that is refused is tried again on the
            // next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered with LocalBroadcastManager, so they get only broadcasts
        // sent inside this app's process.
        if (null == audioServiceReceiver) {
            final IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (null == setRingtoneReceiver) {
            final IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (null == playlistManagerReceiver) {
            final IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83036.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83036.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83036.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls from a service that is already bound; a new bind refreshes them
        // again in onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable) {
            if (!Radio83036_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // A sync still running is cancelled, since it reads the services that are about to be
        // unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // The blinker and the progress ticker stop here; onStart and the service
        // connection start them again.
        if ((null != progressBlinker) && (null != timeCurrentView)) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (null != timeCurrentView) {
            // The ticker is removed from both views, because progressUpdater may have been posted
            // on either one.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (null != seekBar) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Dropped views are found again by setTrackTitle and AudioServiceReceiver on next use.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A toolbar color of -1 leaves the control bar's background unchanged. The text color goes on
     * to applyToolbarColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, int textColor) {

        if (-1 != toolbarColor) {
            this.toolbarColor = toolbarColor;

            final LinearLayout linearLayout;

            linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != linearLayout) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A textColor of -1 reads the text color from the toolbar theme and keeps the current one when
     * no theme is set; the accent color starts as the text color. Because -1 is also 0xFFFFFFFF,
     * opaque white passed as textColor is treated as use the theme. The text color tints play,
     * pause and stop and colors the title and time text.
     */
    private void applyToolbarColors(final int textColor) {
        if (-1 == textColor) {
            final int themeResId;

            themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (0 != themeResId) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.textColor = textColor;
        }

        this.accentColor = this.textColor;
        int accentResId;
        accentResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (0 != accentResId) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentResId), this.textColor);
        }

        final ImageView playView;
        playView = (ImageView) findViewById(R.id.play);
        if (null != playView) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView;
        pauseView = (ImageView) findViewById(R.id.pause);
        if (null != pauseView) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView;
        titleView = (TextView) findViewById(R.id.track_title);
        if (null != titleView) {
            titleView.setTextColor(this.textColor);
        }
        final TextView timeView;
        timeView = (TextView) findViewById(R.id.time_current);
        if (null != timeView) {
            timeView.setTextColor(this.textColor);
        }
        final ImageView stopView;
        stopView = (ImageView) findViewById(R.id.stop);
        if (null != stopView) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns "radio_event" in every case.
     */
    private static String eventKey() {
        final String prefix;
        prefix = "Radio";
        return prefix.toLowerCase() + "_event";
    }

    // explains with a dialog when needed, then asks for storage permission before setting the sound
    private void requestStoragePermissionAndSetRingtone(final int requestCode, final int trackIndex) {
        // The request is stored first, because the dialog and permission callbacks run later and
        // read it from these fields.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        final int myPermission;
        myPermission = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission, a rationale dialog comes first when the platform says one should
        // be shown: OK requests the permission with the stored code, and Cancel or dismissing
        // drops the request. The answer arrives in onRequestPermissionsResult.
        if (myPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Radio83036.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                }
                                break;
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                }
                                break;
                                default: {
                                    // treated the same as no
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            // this is the same as no
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // we have permission already; just call the worker method
            switch (requestCode) {
                case 1: {
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // Cleared here, because no permission callback will follow.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Does nothing unless the service is bound and playing this playlist. The title is written
     * only when trackTitleView has been dropped, so a title set by a broadcast is not overwritten
     * on each call. The ticker is removed before it is posted, so repeated calls leave a single
     * pending tick.
     */
    private void updatePlaybackUi() {
        if (null != audioService) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (null == trackTitleView) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int timeCurrent;
                    timeCurrent = audioService.getPosition();
                    final String timeText;
                    timeText = (-1 != timeCurrent) ? TimeFormatter.format(timeCurrent) : "0:00";
                    setTimeText(timeText);
                    if (audioService.isPlaying()) {
                        if (null != timeCurrentView) {
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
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
     * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)", then " "
     * and the URI if it can be shared. An item without a title uses its URI. A non-empty result is
     * wrapped in the listening_to text; an empty one stays empty.
     */
    private String buildListeningText(final AudioItem audioItem) {
        String text = "";
        if (null != audioItem) {
            String trackTitle;
            trackTitle = audioItem.title;
            if ((null != trackTitle)
                && (trackTitle.length() > 0)) {
                final String album;
                album = audioItem.album;
                final String artist;
                artist = audioItem.artist;
                final String year;
                year = audioItem.year;
                final boolean hasAlbum;
                hasAlbum = (null != album) && (album.length() > 0);
                final boolean hasArtist;
                hasArtist = (null != artist) && (artist.length() > 0);
                final boolean hasYear;
                hasYear = (null != year) && (year.length() > 0);

                // With no album, artist "B" and year "2001" give "Song (B, 2001)", and a year
                // alone gives "Song (2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details;
                    details = trackTitle + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    trackTitle = details + ")";
                }
                if (audioItem.hasShareableUri()) {
                    text = ((trackTitle.length() > 0) ? trackTitle + " " : trackTitle) + audioItem.uri;
                } else {
                    text = trackTitle;
                }
            } else {
                // Without a title the URI alone is used; with neither, the text stays empty.
                final String fileUri;
                fileUri = audioItem.uri;
                if ((null != fileUri)
                    && (fileUri.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }

        text = (0 < text.length()) ? getString(R.string.listening_to, text) : text;

        return text;
    }

    /**
     * Receives the lookup result and clears the pending state at once. The dialog work is posted
     * to the handler, so it runs on the handler's thread; without a handler nothing is shown.
     */
    void showTrackInfo(final AudioItem pendingItem, final TrackInfo2 trackInfo) {
        pendingTask = null;
        this.pendingItem = null;

        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    final String metadata;
                    // A result counts as data only when it is non-null and is not the object
                    // TrackInfo2.empty() returns, compared by reference. With data, the song title
                    // follows the item title after a blank line, and the metadata lists online
                    // status, current and unique listeners, peak, maximum and bitrate.
                    if ((null != trackInfo) && (trackInfo != TrackInfo2.empty())) {
                        final String lineSeparator;

                        lineSeparator = System.getProperty("line.separator");

                        trackInfoTitle = ((trackInfo.getSongTitle().length() > 0) ? (pendingItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()) : pendingItem.title);

                        final String description;

                        if (trackInfo.status != 0) {
                            description = getString(R.string.metadata_status_online);
                        } else {
                            description = getString(R.string.metadata_status_offline);
                        }
                        metadata = description
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = pendingItem.title;
                        metadata = "";
                    }
                    trackInfoShoutcast = metadata;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that gave no data is remembered by URI, so the next request
                    // for it skips the stream lookup.
                    if (isNewStatusText(pendingItem.uri) && pendingItem.type.isLiveStream()
                            && (trackInfo == null || trackInfo == TrackInfo2.empty())) {
                        lastBadHtml = pendingItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Returns false for null, so a null URI never starts a stream lookup.
     */
    private boolean isNewStatusText(final String statusText) {
        return ((null != statusText) && !statusText.equals(lastBadHtml));
    }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // The task gets the activity through a field and reads its playlist and services only when
        // it runs.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    // The track info helpers call these while they fill the info dialog's fields
    void clearTrackInfo() {
        // Forget the info task
        pendingTask = null;
    }

    void refreshTrackInfoView() {
        // No lookup is pending any more
        pendingItem = null;
    }

    void refreshTrackInfoText() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    private static String setTimeTextSource(final int timeCurrent) {
        return TimeFormatter.format(timeCurrent);
    }

    // asks the user to allow changing system settings before setting the sound
    private void requestWriteSettingsAndSetRingtone(final int requestCode, final int trackIndex) {
        // Stored first, so onActivityResult can resume the request when the settings screen
        // returns.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            final Intent intent;
                            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings page for this app itself.
                            intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                            startActivityForResult(intent, 50);
                            // result is checked in onActivityResult
                        }
                        break;
                        case DialogInterface.BUTTON_NEGATIVE: {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                        break;
                        default: {
                            // treated the same as no
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    // this is the same as no
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid row, not a live
     * stream, and telephony for the ringtone type only. The first failing check shows its toast.
     * When all pass, the item, the playlist's folder and the type go to SetRingtoneService.
     */
    private void setRingtoneOfType(final int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (null != playlist) {
                final AudioItem audioItem;
                audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (null != audioItem) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            final Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the view lazily, so it works after onStop has run or before the first bind; with no
     * view found, the text is dropped.
     */
    private void setTimeText(final String timeText) {
        if (null == timeCurrentView) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (null != timeCurrentView) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * The playlist goes into the manager's static field before the SAVE intent is sent; the intent
     * itself carries only the file name.
     */
    private void savePlaylist() {
        final Intent i;

        i = new Intent("com.seltetra.radios.de.elsalvador.Radio83036.PlaylistManager.action.SAVE", null, this,
            Radio83036_PlaylistManager.class);
        i.putExtra(
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83036_playlist.json");
        Radio83036_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Moves the playlist to the track and asks the service to play that index. The item comes from
     * the adapter, so with no adapter, or an index the adapter returns no item for, nothing
     * starts. If the service is not bound yet, the play intent is also used to bind it; otherwise
     * the UI is refreshed right away.
     */
    private void playTrack(final int trackIndex) {
        if (null != playlist) {
            playlist.setCurrentIndex(trackIndex);
        }

        final AudioListAdapter adapter;
        adapter = (AudioListAdapter) recyclerView.getAdapter();

        final AudioItem item = (null != adapter) ? adapter
            .getItem(trackIndex) : null;

        if ((null != item) && (null != audioService)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent i;

            i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
            startService(i);

            // Dropping the view makes updatePlaybackUi write the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // service is already bound, so the UI can be updated now
                updatePlaybackUi();
            }
        }
    }

    /**
     * Puts the current playlist into the list, resyncs the cache states, and scrolls to the saved
     * listIndex (0 if none) before handling a pending autoplay request. Autoplay happens here only
     * when the service is bound; otherwise the request waits for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (null == recyclerView) {
            return;
        }
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio83036));
        } else {
            final AudioListAdapter adapter;
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        updateCacheState();

        SharedPreferences famp;
        // getPreferences is this activity's own preference file, separate from the file
        // getPlaybackPreferences opens.
        famp = getPreferences(Context.MODE_PRIVATE);
        if (null != famp) {
            final int index;
            index = famp.getInt("listIndex", 0);

            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (null != playlist) {
            if (null != audioService) {
                if (autoPlayTrack >= 0) {
                    final boolean samePlaylist;
                    samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // The same rule as in onServiceConnected: play only when the service is
                    // stopped, or paused on another playlist.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (playTrackOnStart) {
                        final boolean samePlaylist;
                        samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                            playTrack(0);
                        }
                    } else {
                        // track does not need to be played
                        return;
                    }
                }
                playTrackOnStart = false;
            }
        }
    }

    /**
     * Asks the playlist manager to build the full playlist from the four resource arrays and to
     * save it afterwards. A skeleton with name, source and modes goes through the static field
     * first; PlaylistManagerReceiver handles the expanded and error broadcasts.
     */
    private void expandPlaylist() {
        final Intent eIntent = new Intent("com.seltetra.radios.de.elsalvador.Radio83036.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio83036_PlaylistManager.class);

        final Playlist.PlaylistExpander expander;

        expander = new Playlist.PlaylistExpander(this);

        expander.name = "Radio83036/radio_playlist_416339_432666_83036";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = getPlaylistShuffleMode();

        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio83036_PlaylistManager.setCurrentPlaylist(expander.build());
        eIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio83036_track_files);
        eIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio83036_track_titles);
        eIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio83036_track_descriptions);
        eIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio83036_track_types);
        eIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
            "Radio83036_playlist.json");
        eIntent.putExtra(
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(eIntent);

        // The spinner stays until PLAYLIST_EXPANDED or an expansion error hides it.
        showRefreshAction();
    }

    /**
     * The shared preference file that holds the shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPlaybackPreferences() {
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the first one available: the stored PLAYLIST_MODE, then the playlist's mode, then the
     * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode result;
        String stored = getPlaybackPreferences().getString("PLAYLIST_MODE", null);
        result = null != stored ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (null == result) {
            if (null != playlist) {
                return playlist.shuffleMode;
            }
            if (null != audioService) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Sends a LOAD request for the saved playlist file with the given max age in milliseconds.
     * PlaylistManagerReceiver adopts the result on PLAYLIST_LOADED and expands the playlist on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent i = new Intent("com.seltetra.radios.de.elsalvador.Radio83036.PlaylistManager.action.LOAD", null, this,
            Radio83036_PlaylistManager.class);

        i.putExtra(
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83036_playlist.json");
        i.putExtra(
            "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Saves the first fully visible row, 0 when no row is fully visible (-1), together with the
     * playlist's playback state name and current index. commit writes synchronously, so the values
     * are stored before this returns.
     */
    private void savePlaybackState() {
        if (null != layoutManager) {
            int index;
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences p;
            p = getPreferences(Context.MODE_PRIVATE);
            if (null != p) {
                SharedPreferences.Editor e;
                e = p.edit();
                if (null != e) {
                    e.putInt("listIndex", index);
                    if (null != playlist) {
                        e.putString("playerState", playlist.playbackState.name());
                        final int track;
                        track = playlist.getCurrentIndex();
                        e.putInt("currentTrack", track);
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's, which can be separate
     * objects, and stores it as PLAYLIST_MODE; a null or empty description shows no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String description) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences p;
        p = getPlaybackPreferences();
        if (null != p) {
            SharedPreferences.Editor e;
            e = p.edit();
            if (null != e) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }
        if ((null != description) && (description.length() > 0)) {
            showToast(description);
        }
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field. It is
     * stored as REPEAT_MODE, which PlaylistManagerReceiver applies to each loaded or expanded
     * playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String description) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences p;
        p = getPlaybackPreferences();
        if (null != p) {
            SharedPreferences.Editor e;
            e = p.edit();
            if (null != e) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }
        if ((null != description) && (description.length() > 0)) {
            showToast(description);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the shown text instead of queuing another
     * toast behind it.
     */
    private void showToast(String defaultDescription) {
        if ((null != defaultDescription) && (defaultDescription.length() > 0)) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(defaultDescription);
                toast.show();
            }
        }
    }

    private void setTrackTitle(final String title) {
        statusText = title;

        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(final int type) {
        final int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Without a TelephonyManager the device is assumed to have telephony; otherwise any phone type
     * other than NONE counts.
     */
    private boolean hasTelephony() {
        final TelephonyManager manager;
        manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((null == manager) || (TelephonyManager.PHONE_TYPE_NONE != manager.getPhoneType()));
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady
     * asks onCreateOptionsMenu to do it later.
     */
    private void showRefreshAction() {
        boolean done;

        done = (null != refreshMenuItem);
        if (done) {
            final MenuItem refreshItem;
            refreshItem = refreshMenuItem;
            MenuItemCompat.expandActionView(refreshItem);
        }

        progressWhenReady = !done;
    }

    /**
     * True only when the service is bound and its playlist matches this one per isSameAs, which
     * does not require the same object.
     */
    private boolean isPlayingThisPlaylist() {
        return (null != audioService) && (null != playlist) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Also clears progressWhenReady, so a later menu creation does not show the spinner again.
     */
    private void hideRefreshAction() {
        if (null != refreshMenuItem) {
            final MenuItem refreshItem;
            refreshItem = refreshMenuItem;
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * Needs the bound cache service to turn a cache file name into a path, so no service, a null
     * name or an empty name give false. The field is read once into a local, so a disconnect
     * during the call cannot change the service partway through.
     */
    private boolean cachedFileExists(final String path) {
        final AudioCacheService cache = audioCacheService;
        return (null != cache) && (null != path) && (path.length() > 0)
            && new File(cache.getFilePath(path)).exists();
    }

    /**
     * Exactly one of play and pause is visible, and pause only while playOn is true and the
     * service is playing this playlist.
     */
    private void updatePlayPauseButtons(final boolean playOn) {
        final boolean playing;
        playing = playOn && isPlayingThisPlaylist();

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Before Android M, apps can change system settings without asking, so the check counts as
     * passed.
     */
    private boolean canWriteSettings() {
        final boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant; a cancel,
     * such as the back key, goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String description, final DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(description)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    /**
     * Registered in onStart for the ringtone service's set and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String actionText;
            actionText = intent.getAction();
            if (!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(actionText)) {
                "com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(actionText);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Turns the audio service's local broadcasts into UI changes. A broadcast is ignored unless
     * the service is playing this playlist, so events from another station leave this screen
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String actionText;

            actionText = intent.getAction();

            // only events for this activity's playlist are handled
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(actionText)) {
                final String stateString;
                stateString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");

                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name for valueOf to accept it.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new title, switches to the pause button, stops the
                    // blinker and resets the time to 0:00.
                    case Preparing: {
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // stop blinking
                        if (null != progressBlinker) {
                            if (null != timeCurrentView) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                    }
                    break;
                    case Stopped: {
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // stop blinking
                        if (null != progressBlinker) {
                            if (null != timeCurrentView) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // On stop the title is cleared, unless it already shows the no_track text.
                        if (null != statusText) {
                            final String noTrack;
                            noTrack = getString(R.string.no_track);

                            if (!statusText.equals(noTrack)) {
                                setTrackTitle("");
                            }
                        }
                    }
                    break;
                    case Playing: {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        // stop blinking
                        if (null != progressBlinker) {
                            if (null != timeCurrentView) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                    // Paused keeps the position shown and starts blinking it.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        // start blinking
                        if (null != progressBlinker) {
                            progressBlinker.start();
                        }
                    }
                    break;
                    default:
                        break;
                }

                // After any state change the rows are redrawn and the cache states resynced, so
                // the playing and paused marks follow the service.
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(actionText)) {
                if (null == seekBar) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (null != seekBar) {
                    final int timeCurrent;
                    timeCurrent = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION",
                        0);
                    seekBar.setProgress(timeCurrent);
                    setTimeText(setTimeTextSource(timeCurrent));
                } else {
                    final int timeCurrent;
                    timeCurrent = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION",
                        0);
                    setTimeText(setTimeTextSource(timeCurrent));
                }
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionText)) {
                String titleText;
                titleText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped blanks the title, unless the title already shows the no_track text.
                if ((null == titleText)
                    || (0 == titleText.length())) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (null != audioService) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (null != statusText) {
                                final String noTrack;
                                noTrack = getString(R.string.no_track);
                                if (!statusText.equals(noTrack)) {
                                    titleText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(actionText)) {
                // nothing to do
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(actionText)) {
                final String errorMessage;

                // An error message replaces the title; a broadcast without one changes nothing.
                errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist is taken from the
     * manager's static field, given the stored repeat mode and the current shuffle mode, matched
     * to the service's current track and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String actionText;

            actionText = intent.getAction();

            if ("com.seltetra.radios.de.elsalvador.Radio83036.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(actionText)) {
                final boolean servicePlaying;
                // Worked out before the swap: true when the service has no playlist or holds one
                // equal to the activity's old playlist, and in that case the service is given the
                // new one as well.
                servicePlaying = (null != audioService)
                    && ((null == audioService.getPlaylist())
                    || audioService.getPlaylist().isSameAs(playlist));

                final String storedRepeatMode = getPlaybackPreferences().getString("REPEAT_MODE", null);
                final Playlist.RepeatMode repeatMode;
                repeatMode = null != storedRepeatMode ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode;
                shuffleMode = getPlaylistShuffleMode();

                // The loaded playlist comes from the manager's static field. Its repeat mode is set
                // to the stored one (OFF when none is stored) and its shuffle mode to this
                // activity's mode before it is used.
                final Playlist loadedPlaylist = Radio83036_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    // The adopted playlist, now carrying the applied modes, is written back to the
                    // playlist file through the manager.
                    savePlaylist();

                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // start blinking if this playlist is paused
                    if ((null != audioService) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (null != progressBlinker) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio83036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(actionText)) {
                // A saved playlist that could not be loaded is rebuilt by expanding it.
                expandPlaylist();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83036.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(actionText)) {
                final boolean servicePlaying;
                servicePlaying = (null != audioService)
                    && ((null == audioService.getPlaylist())
                    || audioService.getPlaylist().isSameAs(playlist));

                final String storedRepeatMode = getPlaybackPreferences().getString("REPEAT_MODE", null);
                final Playlist.RepeatMode repeatMode;
                repeatMode = null != storedRepeatMode ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode;
                shuffleMode = getPlaylistShuffleMode();

                final Playlist expandedPlaylist;
                expandedPlaylist = Radio83036_PlaylistManager.getCurrentPlaylist();

                // Unlike the load case there is no save here, since expandPlaylist asks the
                // manager to save after expanding.
                if (null != expandedPlaylist) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();

                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83036.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(actionText)) {
                // nothing to do
            } else if ("com.seltetra.radios.de.elsalvador.Radio83036.PlaylistManager.broadcast.ERROR"
                .equals(actionText)) {
                String errorText;
                errorText = intent
                    .getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");

                if (null != errorText) {
                    final PlaylistStatus status;
                    // STATUS must hold a PlaylistStatus name; only an expansion error has an
                    // effect, and it hides the spinner.
                    status = PlaylistStatus.valueOf(errorText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and brings the cache service's entries in line with the
     * files on disk and with what the audio service is playing. It reads the activity's fields
     * directly, so it sees whatever playlist and services they hold when it runs, and it stops
     * early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio83036 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            final Playlist currentPlaylist;
            currentPlaylist = activity.playlist;
            final AudioCacheService cache = activity.audioCacheService;
            final AudioService audioService = activity.audioService;

            boolean changed;
            changed = false;

            if ((null != currentPlaylist) && (null != cache)) {
                final boolean cacheEnabled;
                // Queued downloads are started only while a network is available.
                cacheEnabled = NetworkState.isAvailable();

                if (null != audioService) {
                    final boolean servicePlaying;
                    servicePlaying = currentPlaylist.isSameAs(audioService.getPlaylist());

                    final AudioItem serviceItem;
                    // When the service is playing another playlist, AudioItem.empty() stands in as
                    // the current item, so no row matches it.
                    serviceItem = (servicePlaying ? audioService.getCurrentItem() : AudioItem.empty());

                    final int newSize;
                    newSize = currentPlaylist.size();
                    for (int i = 0; (i < newSize) && !isCancelled(); ++i) {
                        final AudioItem audioItem;
                        audioItem = currentPlaylist.getItem(i);
                        if (null != audioItem) {
                            final String fileUri;
                            fileUri = audioItem.uri;

                            final boolean isServiceItem;
                            isServiceItem = audioItem.isSameAs(serviceItem);

                            if (cache.contains(fileUri)) {
                                final CacheItem cacheItem;
                                cacheItem = cache.getItem(fileUri);
                                if (cacheItem.cached) {
                                    // An entry marked cached stays cached only while its file
                                    // exists. Otherwise the flag is cleared.
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        cache.setDownloaded(fileUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        cache.setDownloaded(fileUri, true);
                                    } else {
                                        cache.setState(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state;
                                state = cacheItem.state;
                                if (cacheEnabled
                                    && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cache.download(audioItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING))
                                    && (!servicePlaying || !isServiceItem)) {
                                    cache.setState(fileUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item is then marked STREAMING, PLAYING or
                            // PAUSED from the service's state, whether or not it already had a
                            // cache entry.
                            if (servicePlaying
                                && isServiceItem) {
                                if (audioService.isPlaying()) {
                                    cache.setState(
                                        fileUri,
                                        audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cache.setState(fileUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run. continue skips rows
                    // that need no change, so changed is set only when an entry was actually
                    // updated.
                    final int newSize;
                    newSize = currentPlaylist.size();
                    for (int i = 0; (i < newSize) && !isCancelled(); ++i) {
                        final AudioItem audioItem;
                        audioItem = currentPlaylist.getItem(i);
                        if (null != audioItem) {
                            final String fileUri;
                            fileUri = audioItem.uri;

                            if (cache.contains(fileUri)) {
                                final CacheItem cacheItem;
                                cacheItem = cache.getItem(fileUri);
                                if (cacheItem.cached) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setDownloaded(fileUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        cache.setDownloaded(fileUri, true);
                                    } else {
                                        cache.setState(fileUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (null != currentPlaylist) {
                final AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object retVal) {
            Boolean changed;
            changed = (Boolean) retVal;

            if (!isCancelled() && changed && (null != activity.recyclerView)) {
                RecyclerView.Adapter adapter;
                adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
