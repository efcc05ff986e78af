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

import java.io.File;
import java.io.IOException;

/**
 * Displays a list of audio streams and files.
 *
 * Clicking on an audio item will attempt to start playing the selected item.
 *
 * If not already running, a service is started to play audio in the background. A broadcast
 * receiver is used to update the current activity based on changes in player state, such
 * as playlist progress, pause, resume, stop, and error.
 *
 */
public class Radio83038 extends AndromoActivity
                                    implements View.OnClickListener,
                                               AudioListAdapter.ItemClickListener,
                                               AudioListAdapter.ContextMenuListener
{
    /**
     * One file name serves every playlist manager request made here: load, save, expand, and the
     * load intent embedded in the download-and-play pending intent. All of them therefore read and
     * write the same saved playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio83038_playlist.json";

    /**
     * Stays -1 until onCreate replaces it with StationNames' default index. The station name it
     * selects is the fallback share text whenever no track description can be built.
     */
    int stationId = -1;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate, so the track info dialog,
     * the status line and the refresh-menu state survive recreation of the activity.
     */
    private static final String SHOW_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean ready = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the parent screen.
     */
    private static AndromoActivity.ActivityChecker parentChecker =
            new AndromoActivity.ActivityChecker();

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog. DIALOG_WAIT
     * is the spinner whose onPrepareDialog starts the track-info lookup; DIALOG_ENTRY_INFO shows
     * the lookup result.
     */
    private static final int DIALOG_ENTRY_INFO = 2;
    private static final int DIALOG_WAIT = 3;

    /**
     * These values serve as context-menu group ids, while each menu item's id carries the playlist
     * index. The three ringtone values also double as permission request codes in
     * setRingtoneWithPermission and onRequestPermissionsResult, so they must stay distinct from
     * other request codes.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE       = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION   = 2;
    private static final int CONTEXT_MENU_SET_ALARM          = 3;
    private static final int CONTEXT_MENU_SHARE              = 4;
    private static final int CONTEXT_MENU_TRACK_INFO         = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY  = 11;
    private static final int CONTEXT_MENU_DOWNLOAD           = 12;
    private static final int CONTEXT_MENU_DOWNLOAD_CANCEL    = 13;
    private static final int CONTEXT_MENU_STREAM             = 14;
    private static final int CONTEXT_MENU_PLAY               = 15;
    private static final int CONTEXT_MENU_PAUSE_PLAYBACK     = 16;
    private static final int CONTEXT_MENU_STOP_PLAYBACK      = 17;
    private static final int CONTEXT_MENU_RESET              = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE       = 19;

    /**
     * Background for the music controls, taken from the toolbar swatch once onToolbarSwatchReady
     * receives a real color.
     */
    private int toolbarColor;
    /**
     * Last text put in the track title view. It is saved across recreation and compared with the
     * "no track" string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Set from the binder in audioConnection and cleared in onDestroy; callers check it for null
     * before use because the connection arrives asynchronously after bindService.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection and cleared in onStop and on disconnect. While it is null, the
     * download and delete menu actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcasts stay inside this app's process, which is where the audio, ringtone and
     * playlist services report back.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Only one sync task is kept: updateCacheState cancels the previous one before starting
     * another, and onStop cancels whatever is running.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once when DIALOG_ENTRY_INFO is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Track info dialog contents. showTrackInfo writes them on the UI thread, onPrepareDialog
     * copies them into trackInfoView, and all are saved in the instance state so a rotation shows
     * the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is non-null while the wait dialog is up, is saved as a
     * Parcelable, and when restored makes onCreate treat the start as a track-info restore.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task; the wait dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose lookup gave no info. hasNewHtml returns false for it, so
     * asking again for that stream skips the network task and shows the empty info at once.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays can be expanded. It decides whether the list comes from
     * the playlist manager, with load, expand and save, or is built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist exist; whichever of
     * onServiceConnected and refreshPlaylistView runs with both present consumes it.
     */
    private boolean playFirstPending;
    private boolean lastRotation;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept only when needRefreshAction is set; expanding its action view shows
     * progress while the playlist is being expanded.
     */
    private MenuItem refreshItem;
    /**
     * Records that refresh progress should appear once the options menu exists;
     * onCreateOptionsMenu calls updateRefreshItem again when this is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is showing; the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;

    /**
     * The list shown in the RecyclerView. The manager receiver replaces it after load or expand,
     * and onServiceConnected may swap in the service's own equivalent object so both share the
     * current index and state.
     */
    private Playlist playlist;

    private CacheSession audioSession;

    /**
     * Keys in the activity-private preferences written by savePlaylistPosition;
     * refreshPlaylistView reads back only LIST_POSITION, to restore the scroll position.
     */
    private static final String LIST_POSITION = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * Ringtone request awaiting a permission, with -1 meaning none. Every path that ends the
     * request (granted, denied, cancelled or done) resets both fields to -1.
     */
    private int pendingRingtoneType = -1;

    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so that a new message replaces the shown one instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Views are looked up lazily with findViewById and cached; onStop drops seekBar and
     * trackTitleView so they are looked up again.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Tint for the control icons and the title and time text; applyToolbarColors replaces these
     * start values from the theme or the toolbar swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceStarted is set as soon as bindService is issued and serviceBound when the connection
     * arrives. onStart checks both so it does not bind again while a connection is pending, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Gates for the context menu entries and their handlers. With the values here, only the
     * track-info and share entries are added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Whether the options menu keeps the share action; when false the item is removed.
     */
    private boolean shareVisible = true;

    /**
     * Holds the result of bindService, so onStop unbinds the cache service only after a successful
     * bind.
     */
    private boolean cacheBound;

    /**
     * Blink phase of the current-time view, toggled by each blinker tick.
     */
    private boolean titleVisible = false;

    /**
     * Created with the activity on the main thread, so the runnables posted to it run on the UI
     * thread even when a lookup callback arrives from a background thread.
     */
    private final Handler handler = new Handler();

    private int lastRotationIndex = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1 for none; played once when service
     * and playlist are both ready and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A negative position, such as -1, is ignored; any other position starts that track through
     * playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action constant as group id and the playlist index as item id, which is
     * how onContextItemSelected gets both back. An invalid index adds no entries at all; the
     * ringtone entry also needs a device with phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int groupPosition) {
        if (playlist != null && playlist.isValidIndex(groupPosition)) {
            AudioItem item = playlist.getItem(groupPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, groupPosition, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, groupPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION, groupPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_SET_ALARM, groupPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, groupPosition, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs after onStart or playTrack binds the audio service. It refreshes the controls, resumes
     * the blinking time if the service is paused on this playlist, reconciles the two playlists,
     * and then performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)(binder.serviceReference.get());
            serviceBound = true;

            updatePlaybackUi();

            // A paused service playing this list shows the current time blinking.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Three cases: the service has no list or an empty one, so it gets this one; it holds
            // an equivalent list, whose object is adopted here and in the adapter so index and
            // state stay shared; or it plays a different list, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)(recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An auto-play index from the launch intent takes priority over playFirstPending;
                // both are cleared so the start happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83038_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 50 is the request code that requestWriteSettingsPermission uses for the system
     * write-settings screen. Whether the permission was granted is read from canWriteSettings
     * rather than resultCode; when granted, the parked request continues into the storage
     * permission step, and otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Handles the control bar and the shuffle and repeat indicators. Play, pause and stop go to
     * the service as intents; next and previous go to the service only while it plays this
     * playlist, and otherwise just move the local current index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the play intent so that TRACK_INDEX
                // refers to this list's positions.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent action = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int fileIndex = 0;
                if (playlist != null) {
                    fileIndex = playlist.getCurrentIndex();
                }
                action.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", fileIndex);
                action.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                startService(action);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent action = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(action);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(action);
            }
        } else if (id == R.id.prev) {
            // With the service playing another list, pressing previous only changes which row is
            // marked current here; nothing starts playing.
            if (isPlayingPlaylist()) {
                Intent action = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(action);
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
            if (isPlayingPlaylist()) {
                Intent action = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(action);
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored or derived
            // mode that getPlaylistMode returns.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
            // starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

                default:
                    break;
            }
        }
    }

    /**
     * The item id is the playlist index set in onCreateItemContextMenu and the group id is the
     * action. An id of -1 belongs to no entry added here, so super handles it; every handled
     * action returns true even when it had nothing to act on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int id = item.getGroupId();
        switch (id) {
            // The ringtone-style actions need two permissions in turn: write-settings first, then
            // storage inside setRingtoneWithPermission. Without write-settings, the request is
            // parked and the system settings screen is offered.
            case CONTEXT_MENU_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_SET_RINGTONE, index);
                        break;
                    }
                    requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, index);
                }
                break;

            case CONTEXT_MENU_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_SET_NOTIFICATION, index);
                        break;
                    }
                    requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION, index);
                }
                break;

            case CONTEXT_MENU_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_SET_ALARM, index);
                        break;
                    }
                    requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM, index);
                }
                break;

            // The share text is describeItem's "listening to" line; when the item has neither
            // title nor URI it falls back to the station name.
            case CONTEXT_MENU_SHARE:
                if (shareAllowed) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String desc = describeItem(item2);
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, StationNames.getName(Radio83038.this, stationId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                        break;
                    }
                }
                break;

            // Builds a play intent for this track, wrapped in a PendingIntent that the cache
            // service fires once the download finishes. It carries the playlist id, the manager's
            // action prefix, the title and a pending load intent, so the service can reload this
            // playlist file when the activity is gone. Live streams and non-downloadable items are
            // skipped.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator;
                        // PendingIntents with the same request code and an equal intent would
                        // otherwise collapse into one and carry the older extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist2 = playlist;
                        String trackTitle = item2.title;
                        Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                        if (playlist2 != null) {
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", playlist2.id);
                        }
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio83038_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio83038_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is requested by starting AudioCacheService with the URI and
                            // the auto-play pending intent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true, pendingPlay);
                            } else {
                                Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio83038.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
            }
            break;

            // Plain download without auto-play, with the same bound-or-intent fallback as above.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the action does nothing.
            case CONTEXT_MENU_DOWNLOAD_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                break;


            // Only parks the item and shows the wait dialog; onPrepareDialog for DIALOG_WAIT
            // chooses and starts the lookup task.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_WAIT);
                    }
                }
                break;

            case CONTEXT_MENU_STREAM:
            case CONTEXT_MENU_PLAY:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing, so another list's playback is never touched from here.
            case CONTEXT_MENU_PAUSE_PLAYBACK:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent action = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(action);
                    return true;
                }
                break;

            case CONTEXT_MENU_STOP_PLAYBACK:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(action);
                    return true;
                }
                break;

            case CONTEXT_MENU_RESET:
                if (audioService != null && playlist != null) {
                    boolean ok = false;
                    // For the playlist being played, playback is stopped before the track's cache
                    // count is reset. With a different playlist only the cache count is reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setCount(playlist.getUri(index), 0);
                        }
                        ok = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCount(playlist.getUri(index), 0);
                        ok = true;
                    }
                    if (ok) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached file for the item, directly through the bound service or through
            // a DELETE intent when it is not bound.
            case CONTEXT_MENU_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(item2.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", item2.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Order matters: the control stub is inflated before the buttons are looked up, the layout
     * manager is set before any playlist can reach the adapter, and saved state is read before
     * deciding how to get the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio83038_activity_title);

        // Inflate the player controls; hide the stub if nothing could be inflated.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id given in their own layout file instead
            // of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default station is chosen only once, while stationId is still -1.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean restoringTrackInfo;
        // Restores the dialog and menu state; a restored pending item alone is enough to count as
        // a track-info restore.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        // The launch extra is read only on a fresh start, so recreating the activity does not
        // replay the auto-play.
        Intent givenIntent = getIntent();
        if (givenIntent != null && savedInstanceState == null) {
            autoPlayTrack = givenIntent.getIntExtra("AutoPlayTrack", -1);
            givenIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is already loading, for example after a rotation, no second request is
        // sent; only the flags are set, and refresh progress is shown again if it is expanding.
        if (!Radio83038_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83038_track_types, R.array.Radio83038_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The saved file may be up to 86,400,000 ms (1000 × 60 × 60 × 24, one day) old on
                // a normal start; while the info dialog is shown or being restored the limit
                // passed is 0.
                long ageMs = 0;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    ageMs = 1000 * 60 * 60 * 24;
                }
                loadPlaylist(ageMs);
            } else {
                // Lists that cannot be expanded are built synchronously from the resource arrays.
                // The owner is the class name, so the now-playing notification opens this
                // activity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio83038/radio_playlist_416339_432666_83038";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                                                  R.array.Radio83038_track_files,
                                                  R.array.Radio83038_track_titles,
                                                  R.array.Radio83038_track_descriptions,
                                                  R.array.Radio83038_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio83038_track_types, R.array.Radio83038_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio83038_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // The display rotation at creation is recorded in lastRotationIndex.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotationIndex = d.getRotation();
        }

        // -1 asks applyToolbarColors to take the icon color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs; their contents are filled later in onPrepareDialog, which
     * runs each time showDialog displays them.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ENTRY_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                           .setView(trackInfoView)
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                  @Override
                                                  public final void onClick(DialogInterface dialog,
                                                                      int which)
                                                  {
                                                      showingTrackInfo = false;
                                                  }
                                              })
                           .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public final void onCancel(DialogInterface dialog) {
                                   showingTrackInfo = false;
                               }
                           }).create();

            // Cancelling the spinner stops the lookup and removes the dialog so the next request
            // builds a fresh one; with no task running, the cancel only dismisses it.
            case DIALOG_WAIT: {
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
                return d;
            }

            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is pinned to the toolbar with its icon when shareVisible, else removed. The refresh
     * item is kept only when needRefreshAction; if progress was requested before the menu existed,
     * it starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the banner into the same content layout once a delayed ad load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels the lookup so its callbacks stop with the activity, and drops the pending item and
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share text comes from the service when it has a track: "listening to" plus the now-playing
     * text, then the item's URI after a space if shareable. Without a service track it is
     * describeItem of the current row, and an empty result falls back to the station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;

        int id = item.getItemId();

        if (id == R.id.share) {
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                // The "no track" text is skipped, so an idle service does not produce "listening
                // to" followed by that placeholder.
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(share);
            done = true;

        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(mode, null);

        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(mode, null);

        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                done = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                done = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                done = true;
            }
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding because refreshPlaylistView restores
            // it when the expanded list arrives.
            savePlaylistPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            done = true;
        } else if (id == R.id.goto_current_track) {
            // Always answers with the "no current track" toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            done = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(action);
            }
            done = true;
        }

        if (!done) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saves the scroll position, current index and playback state each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();
        lastRotation = false;
    }

    /**
     * Fills the info dialog before each showing. Each optional section (artist, album, year,
     * stream status, description) has a heading, a separator and a text view that are shown only
     * when the field is non-empty; the title falls back to the "no title" string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ENTRY_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(R.string.track_has_no_title);
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be clamped to the old content height
                            // and lose the saved position.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Chooses the lookup for the pending item. Live streams use StreamInfoTask unless the
            // URI is the last one that gave nothing; assets use AssetInfoTask on a file
            // descriptor; everything else uses RemoteInfoTask. Every task reports through a
            // listener that ends in showTrackInfo.
            case DIALOG_WAIT: {
                final AudioItem pendingItem = pendingTrackItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (hasNewHtml(pendingItem.uri)) {
                            pendingTrackItem = pendingItem;
                            StreamInfoTask.AudioLoadListener listener = new Radio83038AudioLoadListener(this, pendingItem);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[] { pendingItem.uri });
                        } else {
                            showTrackInfo(pendingItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = pendingItem;
                        TrackInfoCallback listener = new Radio83038TrackInfoCallback(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String trackUri = pendingItem.uri;
                                // Asset paths are prefixed with the playlist folder when it is
                                // set: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty
                                // or missing folder opens the uri as is.
                                String folder = playlist != null ? playlist.folder : null;
                                String path = trackUri;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + trackUri;
                                }

                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    // Show what is known of the track
                                    handler.post(new Radio83038ShowInfoRunnable(this, pendingItem));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[] { pendingItem.uri });
                        }
                    }
                } else {
                    // The spinner was shown with no item to look up, so an error runnable is
                    // posted instead.
                    if (handler != null) {
                        handler.post(new Radio83038ErrorRunnable(this));
                    }
                }
            } break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context menu constant passed in setRingtoneWithPermission, and it
     * maps to the RingtoneManager type to set. A grant sets the parked track; after any result the
     * parked request is cleared.
     */
    @Override
    public void onRequestPermissionsResult(int  requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to the screen, an expandable list is refreshed from the manager's last status:
     * EXPANDED triggers a new expansion, SAVED a load of a file up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio83038_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        lastRotation = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state. The dialog's scroll position is stored only while it is showing,
     * so otherwise it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SHOW_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt(TRACKINFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }


    /**
     * Binding uses the START action intent; the service's reply arrives in audioConnection. The
     * receivers registered here match the broadcast actions that the three receiver classes
     * compare against.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The stored player type is read from PodcastPreferences into playerType on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheBound) {
            // cacheBound records whether the bind succeeded, which onStop needs before unbinding.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83038.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83038.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83038.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio83038.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Reverses onStart. An expandable list is saved unless a save is already running, the sync
     * task is cancelled, both services are unbound and the receivers unregistered, so no broadcast
     * reaches a stopped activity.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio83038_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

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
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Cached views are dropped so they are looked up again after the next start.
        // progressUpdater skips the seek bar while it is null; the service receiver looks it up.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * -1 means no background color; the text color is applied in any case, and -1 there makes
     * applyToolbarColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryBgColor, int primaryTextColor) {
        if (primaryBgColor != -1) {
            toolbarColor = primaryBgColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the share line: the title followed by artist, album and year in parentheses, joined
     * by ", " and skipping empty parts, then the URI after a space when it is shareable. For
     * example, title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". Without
     * a title only the URI is used, and an empty result is returned unwrapped so callers can pick
     * their own fallback.
     */
    private String describeItem(AudioItem item) {
        String desc = "";

        if (item != null) {
            desc = item.title;
            if (desc == null || desc.length() <= 0) {
                desc = item.uri;
                if (desc == null || desc.length() <= 0) {
                    desc = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String details = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveDetails = details != null && details.length() > 0;

                if (haveArtist || haveAlbum || haveDetails) {
                    desc += " (";
                    if (haveArtist) {
                        desc += artist;
                        if (haveAlbum) {
                            desc += ", " + album;
                        }
                        if (haveDetails) {
                            desc += ", " + details;
                        }
                    } else {
                        if (haveAlbum) {
                            desc += album;
                            if (haveDetails) {
                                desc += ", " + details;
                            }
                        } else {
                            if (haveDetails) {
                                desc += details;
                            }
                        }
                    }
                    desc += ")";
                }

                if (item.hasShareableUri()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            }
        }

        // Non-empty text is wrapped in the "listening to" format string.
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : desc;
    }

    /**
     * Second permission step for a ringtone request: storage write access. The request is parked
     * first so the result callbacks know what to set; if the permission is already held the
     * ringtone is set at once and the parked request cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and its
            // OK button makes the actual request; cancelling drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio83038.this,
                                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The ringtone constant doubles as the permission request code, which
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case CONTEXT_MENU_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved list no older than fileAgeMs; success comes back as
     * PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED makes the receiver expand the list instead.
     */
    private void loadPlaylist(final long fileAgeMs) {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83038.PlaylistManager.action.LOAD", null, this, Radio83038_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", fileAgeMs);

        startService(intent);
    }

    /**
     * Called by the lookup callbacks, possibly off the main thread, so the dialog work is posted
     * to the UI handler. The pending item and task are cleared first, so a save of the instance
     * state in the meantime no longer restarts the lookup.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTrackItem = null;
        infoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAIT);

                    String shoutcast;
                    // Real stream info adds the song title after a blank line, for example
                    // "Station", empty line, "Song", and builds the status text: online or
                    // offline, current and unique listeners, peak, maximum and bitrate, one per
                    // line.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        shoutcast = "" + getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections; the description is the item's own.
                    trackInfoArtist =  "";
                    trackInfoAlbum =  "";
                    trackInfoYear =  "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_ENTRY_INFO);

                    // A live stream that gave no info is remembered, so the next request for it
                    // skips the network lookup.
                    if (hasNewHtml(item.uri) && item.type.isLiveStream()
                            && (info == null || info == TrackInfo2.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button constant it
     * receives.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playback is on and the service plays this playlist;
     * otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean state) {
        state = state && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(state ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(state ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for it exists on disk.
     */
    private boolean cacheFileExists(String filePath) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * False for null and for the last stream that gave no info.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // The track info helpers (Radio83038TrackInfoCallback, Radio83038ShowInfoRunnable) call these while they fill the info dialog's fields
    void stopTrackInfoThreads() {
        infoTask = null;
    }

    void dismissTrackInfoProgress() {
        // No lookup is pending any more
        pendingTrackItem = null;
    }

    void updateTrackInfoDisplay() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    /**
     * First permission step for a ringtone request. The parked request survives the trip to the
     * system write-settings screen for this app's package, opened with request code 50, and
     * onActivityResult resumes it.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Brings the given playlist in line with the one the audio service is playing and hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // Lists that are the same object need no aligning. A different list that is not
                // equivalent is not handed over, so the service keeps playing its own.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the service's own index does not point at the item it is playing, the
                    // playing item is searched for in the new list, first as an equal item and
                    // then by URI. If the item is found at index 5 in the new list, that becomes
                    // its current index; -1 leaves the index unchanged.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            playlistIndex = newPlaylist.indexOf(current);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new list takes over the service's playback state so the rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * -1 selects the theme's primary color; if the theme attribute is missing, primaryColor keeps
     * its previous value. The accent color is derived from the same theme, and the play, pause and
     * stop icons and the title and time text are tinted with the primary color.
     */
    private void applyToolbarColors(int primaryTextColor) {
        if (primaryTextColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = primaryTextColor;
            }
        } else {
            primaryColor = primaryTextColor;
        }

        secondaryColor = primaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the shuffle mode to the local and service playlists and stores its enum name under
     * PLAYLIST_MODE, where getPlaylistMode reads it back; commit writes synchronously.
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
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes through the service's setter and to the local list, and is stored under
     * REPEAT_MODE, which the playlist manager receiver applies to every loaded or expanded list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * phone service when the type is a ringtone. Each failure shows its own toast; on success
     * SetRingtoneService gets the item, folder and type and reports back by broadcast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The local current index moves even without a service. When the service and the row's item
     * exist, the service gets this playlist and a play intent, and an unbound activity binds with
     * that same intent so the UI updates once connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)(recyclerView.getAdapter());
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent action = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            action.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
            startService(action);

            // Dropping the cached title view makes updatePlaybackUi fetch the service's
            // now-playing text again, since it sets the title only when the view is not cached.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarted = true;
                bindService(action, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The text is kept in statusText, which is saved across recreation and checked on stop.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Seeds the manager's static current playlist with the path, source, modes and owner class,
     * then passes the track resource array ids. SAVE_AFTER_EXPANDING makes the manager save the
     * result; completion arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, both of
     * which stop the refresh progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83038.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio83038_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio83038/radio_playlist_416339_432666_83038";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio83038_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83038_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83038_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83038_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83038_track_types);

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshItem();
    }

    /**
     * The adapter is created once and later only given the new playlist. The saved scroll position
     * is restored each time.
     */
    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        // The cancelled task still runs its loop until it checks isCancelled, but its
        // onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * After rebinding the list and starting a cache sync, restores the saved scroll position and
     * handles pending auto-play. The pending track is started only when the service is active, or
     * paused on a different list; the request is cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this,
                                                            this,
                                                            this,
                                                            playlist,
                                                            R.layout.audio_list_row_radio83038);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)(recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        updateCacheState();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * App-wide preferences for shuffle and repeat modes, separate from the activity-private ones
     * that hold the scroll position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins; without one the local list's mode is used, then the
     * service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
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
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is saved
     * as 0, the top of the list.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(LIST_POSITION, position);
                    if (playlist != null) {
                        edit.putString(PLAYER_STATE, playlist.playbackState.name());
                        edit.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service holds an equivalent of this activity's list; the receivers and
     * controls use it to leave other playlists alone.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no per-app write-settings grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
     * disables ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu built, the refresh item's action view is expanded and the flag cleared; before
     * the menu exists the flag is set so onCreateOptionsMenu starts the progress later.
     */
    private void updateRefreshItem() {
        final boolean visible = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        startProgressWhenReady = visible;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Runs only while the service plays this list. A position of -1 shows "0:00", and while
     * playing the progress updater is rescheduled one second ahead; removing the callback first
     * keeps repeated calls from stacking several updaters.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list is handed over through the manager's static slot rather than in the intent; the
     * PLAYLIST_SAVED reply is received but changes nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83038.PlaylistManager.action.SAVE", null, this, Radio83038_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        Radio83038_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Broadcasts about another playlist are ignored. A state change updates title, buttons, seek
     * bar and blinking time for the new state, then redraws the list and resyncs the cache state,
     * since rows show each track's playback state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // After a stop the title is blanked unless it already shows the "no track"
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();

            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar may have been dropped in onStop, so it is looked up again; the time
                // text is updated either way.
                if (seekBar == null) {
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text shows "no track". While the service is stopped, a new
                // text blanks the title unless it already reads "no track", so a stopped player
                // does not show a stale track.
                String trackTitle = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);

            } else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * On connect, entries from "audio_cache.dat" are merged in, this activity's own cache file is
     * selected, and a sync starts so the rows show the cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)(binder.serviceReference.get());
            cacheBound = true;
            audioCacheService.mergeFrom("audio_cache.dat");
            audioCacheService.setCacheFile("Radio83038_cache.dat");
            updateCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
            audioSession = null;
        }
    };

    /**
     * Turns the manager's replies into playlist updates. Loaded and expanded lists get the stored
     * repeat mode and the current shuffle mode, are aligned with the service and shown; a failed
     * load starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.seltetra.radios.de.elsalvador.Radio83038.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced: true when the service has no list or
                // one equivalent to the old local list, and then the new list is handed to the
                // service as well.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                                                                audioService.getPlaylist().isSameAs(playlist));

                String storedRepeatMode = getAppPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded playlist is passed through a static slot on the manager, not through
                // the intent. Repeat mode is set to the stored REPEAT_MODE (OFF when none is
                // stored) and shuffle mode is taken from getPlaylistMode, so settings stored in the
                // file are not used.
                Playlist newPlaylist = Radio83038_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A freshly loaded list is saved again at once.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.seltetra.radios.de.elsalvador.Radio83038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.seltetra.radios.de.elsalvador.Radio83038.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                                                                audioService.getPlaylist().isSameAs(playlist));
                String storedRepeatMode = getAppPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio83038_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();

            } else if ("com.seltetra.radios.de.elsalvador.Radio83038.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.seltetra.radios.de.elsalvador.Radio83038.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs handling here, since it must stop the refresh
                // progress.
                String status = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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

            if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Ticks the time text and seek bar from the service position once per second, rescheduling
     * itself only while the service is playing. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
           }
        }
    };

    /**
     * Each tick flips the time view's visibility; titleVisible starts false, so the first tick
     * hides the view and the next shows it again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Reconciles the cache service's entries with the files on disk and the service's playback, on
     * a background thread. The result says whether anything changed, and only then does
     * onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio83038 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            if (currentPlaylist != null && cacheService != null) {
                // isWifi holds whether external storage is mounted, which is what the cached-file
                // checks below need.
                boolean isWifi = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean isOnline = NetworkState.isAvailable();

                if (audioService != null) {
                    boolean playingPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // When another playlist plays, currentItem is AudioItem.empty() instead of the
                    // service's current item.
                    AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = currentPlaylist.size();

                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlaying = item.isSameAs(currentItem);

                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);

                                // Items marked local stay playable only while storage is mounted
                                // with the file present. A downloaded item becomes playable under
                                // the same condition, or drops back to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(isWifi && activity.cacheFileExists(cacheItem.fileName))) {
                                        cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setDownloaded(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state was read before any change above. QUEUED downloads
                                // restart only when online; a PLAYING or STREAMING mark on a row
                                // that is not the current track of this playing list is reset to
                                // STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !isPlaying) {
                                        cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, depending on whether it streams, or PAUSED while paused.
                            if (playingPlaylist && isPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only the on-disk checks run; playback marks are left
                    // as they are.
                    int size = currentPlaylist.size();

                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(isWifi && activity.cacheFileExists(cacheItem.fileName))) {
                                        cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setDownloaded(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean)o;
            // A cancelled task does not redraw, which matters when updateCacheState has already
            // replaced it.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }
}
