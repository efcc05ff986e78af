/*
 * Shows a radio playlist as a list with play, pause and stop controls, and runs playback and
 * caching through two bound services and a playlist manager service. A playlist is either built at
 * once from array resources or, when expandable, requested from the playlist manager, whose
 * LOADED, NOT_LOADED or EXPANDED broadcasts install the list into the adapter and the audio
 * service. onStart binds the audio and cache services and registers the local receivers; onStop
 * saves the list, cancels the cache sync task, unbinds and unregisters them. The playlist,
 * audioService and audioCacheService fields are shared by the click handlers, the receivers and
 * the background CacheSyncTask, so nearly every path checks them for null. The track info dialog
 * and the ringtone permission requests each keep their progress in fields that survive until their
 * callbacks finish.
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

import java.io.File;
import java.io.IOException;

/**
 * AudioListAdapter takes this activity as its row-click and context-menu listener, which is why
 * updateRecyclerView passes this for both listener arguments.
 */
public class Radio135464 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * One file name is used for load, save, expand and the reload PendingIntent in
     * DOWNLOAD_AND_PLAY; all four must name the same file for a saved list to be found again.
     */
    private static final String PLAYLIST_FILENAME = "Radio135464_playlist.json";

    private static boolean logEnabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and
     * the share fallback text uses it to look up the station name.
     */
    int stationId = -1;

    /**
     * A ringtone request in flight: the SET_* group and the row index. -1 in either field means
     * nothing is pending; every outcome of the settings and storage permission flows resets both
     * to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Only set when onToolbarSwatchReady gets a color other than -1; it then paints the controls
     * background.
     */
    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The text last put into the track title view, kept even when the view is missing, so
     * onSaveInstanceState can store it and onCreate can show it again after a recreate.
     */
    private String statusText;
    /**
     * A single Toast reused by showToast, so a quick series of mode changes replaces the message
     * instead of stacking toasts.
     */
    private Toast toast = null;
    /**
     * Starting value is passed to getAccentColor in applyToolbarColor as the fallback when the
     * toolbar theme gives no accent.
     */
    private int themeColor = -536870913;
    private int accentTextColor = -536870913;

    /**
     * Set only by playerConnection and cleared in onDestroy; it stays null until the binding
     * completes, which is why click handlers and receivers test it first.
     */
    private AudioService audioService;

    /**
     * True once bindService for the cache service has succeeded; onStop unbinds only when it is
     * set, and a failed bind leaves it false so the next onStart tries again.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is registered in onStart only while its field is null and is unregistered and
     * nulled in onStop, so at most one instance of each is registered during a started period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcasts stay inside this process; onCreate obtains the manager before onStart first
     * needs it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBound follows the live connection; bindRequested is set as soon as bindService is
     * asked, so onStart does not bind a second time while the connection is still on its way, and
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private CacheSession pendingTask;
    /**
     * Gates for context menu entries and their handlers. With these starting values only the track
     * info entry (when the row has an item) and the share entry appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Read in onCreateOptionsMenu: true pins the share action to the toolbar, false removes the
     * share item.
     */
    private boolean shareMenuVisible = true;
    /**
     * The visibility the next blink tick applies; it starts false, so the first tick hides the
     * elapsed-time label and the second shows it again.
     */
    private boolean timeBlinkVisible = false;

    /**
     * A Handler built without a Looper binds to the thread that creates the activity, the main
     * thread, so the runnables posted by the track info methods touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Views looked up lazily with findViewById when first needed; onStop clears trackTitleView and
     * seekBar so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Row to play on launch, read from the "AutoPlayTrack" extra only on a fresh creation.
     * Whichever comes first, the service connection or updateRecyclerView with a service present,
     * consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The refresh menu item whose action view is expanded while the list is being expanded; null
     * before the menu exists and when the refresh item was removed.
     */
    private MenuItem refreshItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown by the adapter; after the service connects it may become the very object the
     * service plays.
     */
    private Playlist playlist;

    /**
     * The cache sync task currently running, replaced by each updateCacheState and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Contents of the track info dialog. showTrackInfo and showAudioInfo fill them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState stores them so a
     * recreated activity can show the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * The running info lookup; the progress dialog's cancel listener and onDestroy cancel it
     * through this field.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched; non-null means a lookup is pending, and it is saved as
     * a Parcelable so the lookup can restart after a recreate.
     */
    AudioItem trackInfoItem;
    /**
     * URI of the last live stream whose lookup gave no info. A later request for the same URI
     * shows an empty info dialog without starting a new stream task.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is on screen; its OK and cancel handlers clear it, and onCreate
     * reads the saved value to pick the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Set when updateRefreshAction runs before the menu exists; onCreateOptionsMenu calls
     * updateRefreshAction again once refreshItem is found.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh menu item is kept; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    private View trackInfoView;

    /**
     * When true and both a playlist and the service are present, playback starts from row 0 and
     * the flag is cleared.
     */
    private boolean refreshPending;
    /**
     * Expandable playlists go through the playlist manager service; fixed ones are built from
     * resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;

    private final ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName unused, IBinder binder)
        {
            // Unwraps the service instance from the binder through its serviceReference holder.
            Radio135464.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio135464.this.serviceBound = true;

            // Updates the title, time and buttons first, before any playlist is reconciled, so the
            // controls reflect what the service already plays.
            refreshPlaybackUi();

            // Reconnecting while the service is paused on this list starts the blinking
            // elapsed-time label, the same cue the Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (progressBlinker != null)
                {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // The service already holds a non-empty list. When it matches ours, the activity
                // adopts the service's own object, so the current index and playback state the
                // service advances are what the adapter draws.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    if (playlist.matches(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A launch request plays only when the service is stopped, or paused on a
                // different list; a track of this list that is already playing or paused is left
                // alone. Either way the request is consumed, and the return skips the
                // refreshPending branch.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped()
                                    || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                    return;
                }

                // No launch request but a refresh asked for playback: start at the first row.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName unused)
        {
            // Only the flag drops; audioService keeps the old reference until onDestroy clears it.
            Radio135464.this.serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Same unwrapping as the player connection; the cache service becomes usable by the
            // context menu handlers and CacheSyncTask from here on.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // mergeFrom runs with the shared cache file name before setCacheFile selects this
            // activity's own file; then a sync pass starts so the rows show the cache state as
            // soon as the service is there.
            audioCacheService.mergeFrom("audio_cache.dat");
            audioCacheService.setCacheFile("Radio135464_cache.dat");
            updateCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Dropping the reference makes the context menu fall back to starting
            // AudioCacheService with intents.
            audioCacheService = null;
            pendingTask = null;
        }
    };

    // Toggles the elapsed-time label so it blinks
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the label between visible and invisible; with timeBlinkVisible
            // starting false, ticks go hide, show, hide.
            if (timeCurrentView != null)
            {
                if (timeBlinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling progress tick: it copies the service position into the seek bar and label,
     * then posts itself again after 1000 ms only while the service is playing, so the chain ends
     * on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();

                    // A position of -1 means the service has none; the label then reads "0:00".
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeCurrentText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeCurrentText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // The tick is posted on the seek bar when it exists, otherwise on the time
                        // label; onDestroy removes the callback from both because either view may
                        // hold the pending run.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        setTimeCurrentText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setTimeCurrentText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            // Each button maps to one service action sent with startService and an explicit
            // component, so the service keeps running on its own after the activity unbinds.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The playlist is handed to the service before the PLAY intent, so the index
                    // in TRACK_INDEX refers to this list; without a playlist the index is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                    this.startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(i);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(i);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the local current index moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist())
                {
                    final Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(i);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();

                    if (a != null)
                    {
                        a.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Same split as previous: the service advances when it plays this list, otherwise
                // the local list moves with a MANUAL reason and the rows are redrawn.
                if (isPlayingThisPlaylist())
                {
                    final Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(i);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();

                    if (a != null)
                    {
                        a.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Two-state toggle: SEQUENTIAL turns into SHUFFLE, and any other mode turns into
                // SEQUENTIAL; the toast text names the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the mode
                // counts as OFF, so a tap sets ONE_TRACK in the service and the preferences.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index)
    {
        // Every entry uses its action as the group id and the row index as the item id, which is
        // how onContextItemSelected gets both back.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                // A row with an item gets its title as header and the track info entry; a null
                // item gets the generic header and no info entry.
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone radio; notification and alarm
            // entries need only their flags.
            if (ringtoneAllowed && hasPhoneService())
            {
                contextMenu.add(SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                contextMenu.add(SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                contextMenu.add(SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                contextMenu.add(SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent i = null;

        // Group id picks the action and item id is the row index, as set in
        // onCreateItemContextMenu.
        int itemId = item.getItemId();
        int groupId = item.getGroupId();

        // Items added here always carry a row index of 0 or more, so -1 marks an item from
        // elsewhere and goes to the superclass.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (groupId)
        {
            case SET_RINGTONE:
            {
                if (!ringtoneAllowed)
                {
                    break;
                }

                // Two permission steps: first the system write-settings permission, then storage
                // access inside setRingtoneWithPermission. Without the first, the row and type are
                // parked in the pending fields and the system settings screen is offered.
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(SET_RINGTONE, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(SET_RINGTONE, itemId);
                }
                break;
            }
            case SET_NOTIFICATION:
            {
                if (!notificationAllowed)
                {
                    break;
                }

                if (canWriteSettings())
                {
                    setRingtoneWithPermission(SET_NOTIFICATION, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(SET_NOTIFICATION, itemId);
                }
                break;
            }
            case SET_ALARM:
            {
                if (!alarmAllowed)
                {
                    break;
                }

                if (canWriteSettings())
                {
                    setRingtoneWithPermission(SET_ALARM, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(SET_ALARM, itemId);
                }
                break;
            }
            case SHARE:
            {
                if (!shareAllowed)
                {
                    break;
                }

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        // describeItem returns an empty string when the item has neither title nor
                        // URI, and the share text then falls back to the station name.
                        String description = describeItem(audioItem);
                        String shareText = description;

                        if (shareText.length() == 0)
                        {
                            shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        }

                        i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (i != null)
                {
                    this.startActivity(i);
                }
                break;
            }
            case TRACK_INFO:
            {
                // Stores the item and opens the progress dialog; onPrepareDialog for
                // DIALOG_GET_TRACK_INFO reads trackInfoItem and starts the lookup.
                final Playlist list = playlist;

                if (list != null)
                {
                    final AudioItem ai = list.getItem(itemId);

                    if (ai != null)
                    {
                        ai.type.isLiveStream();
                        trackInfoItem = ai;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            case PLAY:
            case PAUSE:
            case STOP:
            case PLAY_TRACK:
            {
                // PLAY and PLAY_TRACK start the row; PAUSE and STOP act only when the row is the
                // current one in the list the service plays, otherwise nothing is sent and true is
                // still returned.
                switch (groupId)
                {
                    case PLAY:
                    case PLAY_TRACK:
                    {
                        playTrackAt(itemId);

                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    case PAUSE:
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean sameList = playlist.matches(audioService.getPlaylist());

                            if (sameList && playlist.isCurrentIndex(itemId))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                        }
                        break;
                    }
                    case STOP:
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean sameList = playlist.matches(audioService.getPlaylist());

                            if (sameList && playlist.isCurrentIndex(itemId))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }

            case DOWNLOAD:
            {
                final Playlist list = playlist;

                if (list != null)
                {
                    final AudioItem ai = list.getItem(itemId);

                    // Only downloadable items that are not live streams qualify; other rows fall
                    // through to the break and the final return true.
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
                    {
                        final String url = ai.uri;

                        // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                        // starts AudioCacheService with the URI and autoplay off.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(url);
                        }
                        else
                        {
                            i = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", url);
                            i.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                            startService(i);
                        }
                        return true;
                    }
                }
                break;
            }
            case DOWNLOAD_AND_PLAY:
            {
                final Playlist list = playlist;

                if (list != null)
                {
                    final AudioItem ai = list.getItem(itemId);

                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator.next. With
                        // flags 0 an equal intent under the same code would return the earlier
                        // PendingIntent with its old extras, so distinct codes keep this row's
                        // index and title.
                        final int serviceId = IdGenerator.next();
                        final String url = ai.uri;
                        final String title = ai.title;

                        // The intent fired when the download completes: a PLAY for this row with
                        // the player type, playlist id, manager prefix and optional title, plus a
                        // nested PendingIntent that reloads the playlist file first.
                        Intent onComplete = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this,
                                        AudioService.class);
                        onComplete.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", itemId);
                        onComplete.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

                        final Playlist pl = playlist;

                        if (pl != null)
                        {
                            onComplete.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", pl.id);
                        }

                        onComplete.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio135464_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            onComplete.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio135464_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0);

                        onComplete.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                                        loadPending);

                        PendingIntent p = PendingIntent.getService(this, serviceId, onComplete, 0);

                        // The download is started either directly on the bound cache service or
                        // through a DOWNLOAD intent carrying the same PendingIntent with autoplay
                        // on; a null PendingIntent shows an error toast instead.
                        if (p != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(url, false, true, p);
                            }
                            else
                            {
                                i = new Intent(
                                                "com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", url);
                                i.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                i.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", p);
                                startService(i);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            }
            case STOP_DOWNLOAD:
            {
                final Playlist list = playlist;

                // Stopping a download needs the bound cache service; there is no intent fallback
                // here.
                if (list != null && audioCacheService != null)
                {
                    final AudioItem ai = list.getItem(itemId);

                    if (ai != null)
                    {
                        audioCacheService.cancelDownload(ai.uri);
                        return true;
                    }
                }
                break;
            }
            case RESET:
            {
                final Playlist list = playlist;
                boolean refresh = false;

                // Nothing changes when the service is not bound.
                if (list != null && audioService != null)
                {
                    // When the service is playing this row, its playback is stopped before the
                    // row's cache count is reset. That keeps the player from continuing on an
                    // entry whose count changes.
                    if (list.matches(audioService.getPlaylist()) && list.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setCount(list.getUri(itemId), 0);
                        }

                        refresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // A row that is not playing only has its cache count set to 0.
                        audioCacheService.setCount(list.getUri(itemId), 0);

                        refresh = true;
                    }

                    if (refresh)
                    {
                        // The adapter redraw shows the reset count; true is returned either way.
                        RecyclerView.Adapter a = recyclerView.getAdapter();

                        if (a != null)
                        {
                            a.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case DELETE:
            {
                final Playlist list = playlist;

                if (list != null)
                {
                    final AudioItem ai = list.getItem(itemId);

                    if (ai != null)
                    {
                        final String url = ai.uri;

                        // Same bound-or-intent choice as DOWNLOAD, with the DELETE action and only
                        // the URI.
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(url);
                        }
                        else
                        {
                            i = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", url);
                            startService(i);
                        }
                        return true;
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Groups handled above return true even when their checks let nothing happen.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio135464_activity_title);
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
    public String[] getParentClassNamesArray()
    {
        // Class names of possible parent activities come from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the system write-settings screen. The result code is not consulted;
        // canWriteSettings is asked again, and when granted with a request pending, the flow
        // continues to the storage permission step. A refusal clears the pending request.
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST_CODE:
            {
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    {
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Title set before the layout lookups below, which expect the content view the superclass
        // installed via setContentView.
        setToolbarTitle(R.string.Radio135464_activity_title);

        // Inflates the radio controls into the stub; with View.NO_ID as inflated id, the inflated
        // root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and all route their clicks to onClick.
        if (playButton == null)
        {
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

        // The layout must contain the recycler; setHasFixedSize tells the RecyclerView that
        // adapter changes do not resize the list view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean savedShowingTrackInfo = false;

        // Restores the track info dialog, the spinner state and the status text. A saved
        // trackInfoItem means a lookup was pending, which counts as showing info for the load age
        // chosen below.
        if (savedInstanceState != null)
        {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
            {
                savedShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Read only on a fresh creation, so a rotation does not start the launch track a second
        // time.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is already loading or expanding, for example across a recreate, no new
        // load is started; the result still arrives through PlaylistManagerReceiver.
        final boolean expanding = Radio135464_PlaylistManager.isLoadingOrExpanding(this);

        if (!expanding)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio135464_track_types, R.array.Radio135464_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load age is 86400000 ms (one day) normally and 0 when the info dialog was
                // showing or a lookup was pending before the recreate.
                final long maxAge = (!showingTrackInfo && !savedShowingTrackInfo) ? 86400000L : 0L;

                loadPlaylist(maxAge);
            }
            else
            {
                // Playlist is fixed and can be read synchronously
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio135464/radio_playlist_416339_432666_135464";

                // Builds the list from the files, titles, descriptions and types arrays; shuffle
                // comes from the stored preference and repeat starts OFF.
                expander = expander.fromResources(this, R.array.Radio135464_track_files,
                                R.array.Radio135464_track_titles, R.array.Radio135464_track_descriptions,
                                R.array.Radio135464_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // The fixed list is ready now, so the adapter, cache sync and scroll position are
                // set up at once.
                updateRecyclerView();
            }
        }
        else
        {
            // After a recreate these flags come from the bundle; only a fresh creation computes
            // them.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio135464_track_types, R.array.Radio135464_track_files);
            }

            // Restarts the refresh spinner for an expansion still running; before the menu exists
            // this only sets startProgressPending.
            if (Radio135464_PlaylistManager.isExpanding(this))
            {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means no custom color, so applyToolbarColor takes the accent from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialog factory: DIALOG_TRACK_INFO builds an empty shell whose content
        // onPrepareDialog fills on each show, and DIALOG_GET_TRACK_INFO builds the progress dialog
        // whose preparation starts the lookup.
        Dialog result = null;
        boolean done = false;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                final LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which)
                                    {
                                        // Clearing the flag on OK or cancel keeps a later recreate
                                        // from reopening the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                done = true;
                break;
            }

            case DIALOG_GET_TRACK_INFO:
            {
                final ProgressDialog d = new ProgressDialog(this);
                result = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog stops the lookup, forgets the item and
                        // removes the managed dialog; with no task running the cancel changes
                        // nothing.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                done = true;
                break;
            }
            default:
                break;
        }

        if (!done)
        {
            // Other ids, including ones the superclass defines, go to the superclass.
            result = super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is either pinned to the toolbar with the share icon or removed.
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here; a spinner request made before the menu existed is replayed
        // now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                updateRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and false as third argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The banner is loaded again once the superclass signals its delayed ad load.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels the info lookup so its callback does not post dialogs for a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        if (progressBlinker != null)
        {
            progressBlinker.stop();
        }
        // The progress tick may be queued on either view, so both are cleared; the service
        // reference is dropped, while unbinding happens in onStop.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                // Share text priority: the service's now-playing text wrapped in listening_to,
                // followed by a space and the track URI when it can be shared; otherwise the
                // description of this list's current row; finally listening_to with the station
                // name.
                String title = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String description = audioService.getNowPlayingText();

                    // Empty text and the no_track placeholder are not shared, so only the URI may
                    // remain.
                    if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, description);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (title.length() > 0)
                        {
                            title += " ";
                        }

                        title += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    title = describeItem(playlist.getCurrentItem());
                }

                if (title.length() == 0)
                {
                    title = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent info = new Intent(Intent.ACTION_SEND);
                info.setType("text/plain");
                info.putExtra(Intent.EXTRA_TEXT, title);
                this.startActivity(info);
                break;
            }
            case R.id.refresh:
            {
                // Saves the scroll position and playback state, then asks the manager to rebuild
                // the list, which also starts the spinner.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track:
            {
                // This entry only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_on:
            {
                // Shuffle entries change the mode but leave handled false, so the superclass also
                // receives the item.
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat entries need a playlist; without one the superclass receives the item.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(i);
                }
                break;
            }
            default:
            {
                handled = false;
            }
        }

        // Unhandled items, and those marked above, go to the superclass, whose result is returned.
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores scroll position and playback state when the activity leaves the foreground;
        // updateRecyclerView restores the scroll position later.
        saveListState();

        retained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Filled only while showingTrackInfo and the view exists. The title always shows,
                // with a placeholder when empty; artist, album, year, the stream statistics and
                // description each show their heading, divider and text only when non-empty, and
                // are hidden otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv;
                    View v;
                    String s;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        s = trackInfoTitle;

                        if (s == null || s.length() == 0)
                        {
                            s = getString(R.string.track_has_no_title);
                        }

                        tv.setText(s);
                    }

                    v = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    s = trackInfoArtist;
                    if (s != null && s.length() > 0)
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(s);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    s = trackInfoAlbum;
                    if (s != null && s.length() > 0)
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(s);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    s = trackInfoYear;
                    if (s != null && s.length() > 0)
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(s);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    s = trackInfoShoutcast;
                    if (s != null && s.length() > 0)
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(s);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    s = trackInfoDescription;
                    if (s != null && s.length() > 0)
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(s);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; trackInfoScrollY is 0 for fresh info and the saved offset after
                            // a recreate.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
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
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GET_TRACK_INFO:
            {
                // Picks the lookup by item kind: live streams use StreamInfoTask, assets use
                // AssetInfoTask on a file descriptor, other files use RemoteInfoTask. Each task is
                // stored in infoTask so cancel and onDestroy can stop it.
                final AudioItem ai = trackInfoItem;

                if (ai != null)
                {
                    final boolean live = ai.type.isLiveStream();

                    if (live)
                    {
                        // A stream whose last lookup failed is not queried again; for example,
                        // with lastBadHtml equal to the stream URI the dialog opens at once with
                        // empty info.
                        if (isDifferentFromLastHtml(ai.uri))
                        {
                            trackInfoItem = ai;

                            Radio135464AudioLoadListener l = new Radio135464AudioLoadListener(this, ai);

                            StreamInfoTask task = new StreamInfoTask(l);
                            infoTask = task;
                            task.execute(new String[] { ai.uri });
                        }
                        else
                        {
                            showTrackInfo(ai, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = ai;

                        TrackInfoCallback l = new Radio135464TrackInfoCallback(this, ai);

                        if (ai.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(l);
                            infoTask = task;
                            try
                            {
                                String url = ai.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder: folder "radio"
                                // and URI "a.mp3" open "radio/a.mp3".
                                if (folder != null && !"".equals(folder))
                                {
                                    url = folder + "/" + url;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e)
                            {
                                // An asset that cannot be opened ends the lookup and posts a
                                // runnable that shows the dialog for the item without file info.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Radio135464ShowInfoRunnable(this, ai));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(l);
                            infoTask = task;
                            task.execute(new String[] { ai.uri });
                        }
                    }
                }
                else
                {
                    // No pending item, for example after a cancel, posts the error runnable
                    // instead.
                    if (handler != null)
                    {
                        handler.post(new Radio135464ErrorRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes equal the SET_* group ids because setRingtoneWithPermission passes the
        // group as request code; the row comes from pendingPermissionTrack. Denied or empty
        // results do nothing.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case REQUEST_SET_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case REQUEST_SET_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after any result, granted or not.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are rechecked. The manager status decides: EXPANDED rebuilds the
        // list, SAVED loads the file with a one-day age limit, and other statuses leave the list
        // as it is.
        if (playlistExpandable)
        {
            AdManager.reset();

            final PlaylistStatus status = Radio135464_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                final long oneDay = 86400000L;
                loadPlaylist(oneDay);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration-change instance is being retained; onPause clears the mark.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is pending, so onCreate can tell a pending lookup
        // by its presence.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is stored only while the dialog is showing; otherwise onCreate reads
        // the default 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner, refresh action and expandable flags are saved so onCreate can skip
        // recomputing them after a recreate.
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Player type is refreshed from the preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
        // AudioService when it is not running.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent start = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(start, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheBound)
        {
            // bindService returns false when the bind fails, leaving cacheBound false.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts: state, now-playing text, position, track change and errors, all
        // handled by AudioServiceReceiver.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results of SetRingtoneService.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Results of the playlist manager: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                            "com.seltetra.radios.de.elsalvador.Radio135464.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio135464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio135464.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio135464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio135464.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date with a service that kept playing while the activity was
        // stopped.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves an expandable list unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio135464_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The cache task reads audioCacheService, which is nulled further down, so it is cancelled
        // first.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens only for a requested or live connection. Unbinding a connection that
        // was never bound throws.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Clearing the reference makes later context actions use intents until the next bind.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on the next use.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears the pending flag.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int customColor, int titleColor)
    {
        // -1 means no custom color; the controls background keeps its color and only the text
        // color is passed on.
        if (customColor != -1)
        {
            toolbarColor = customColor;

            LinearLayout mainView = (LinearLayout) findViewById(R.id.music_controls);
            if (mainView != null)
            {
                mainView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleColor);
    }

    /**
     * An empty override, so the superclass version is not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings()
    {
        // Below API 23 (M) there is no runtime check and the result is true; from M on
        // Settings.System.canWrite decides.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasPhoneService()
    {
        // Only PHONE_TYPE_NONE counts as no phone; a null TelephonyManager counts as having one.
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            result = false;
        }

        return result;
    }

    private void applyToolbarColor(int customTextColor)
    {
        // -1 takes the accent color of the toolbar theme, using the current themeColor as its
        // fallback; any other value is used as is.
        if (customTextColor == -1)
        {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (resId != 0)
            {
                int color = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColor);
                themeColor = color;
            }
        }
        else
        {
            themeColor = customTextColor;
        }

        accentTextColor = themeColor;

        // accentTextColor starts as themeColor and is replaced by the toolbar theme's text color
        // when that theme resolves.
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (resId != 0)
        {
            accentTextColor = ThemeUtils
                            .getTextColor(ThemeUtils.getThemedContext(this, resId));
        }

        // SRC_IN replaces each icon's color with themeColor while keeping its alpha. The local
        // text views shadow the fields of the same name, so the fields are not set here.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(themeColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(themeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio135464.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio135464_PlaylistManager.class);

        // The expander here is built without the track arrays; setLoadedPlaylist hands this list
        // to the manager, and the EXPAND intent supplies the resource ids, the file name and a
        // save-after-expanding flag.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio135464/radio_playlist_416339_432666_135464";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio135464_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio135464_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio135464_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio135464_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio135464_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The result returns as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the spinner
        // started here.
        updateRefreshAction();
    }

    private SharedPreferences getAudioPreferences()
    {
        // Private preferences holding PLAYLIST_MODE and REPEAT_MODE; setShuffleMode and
        // setRepeatMode write them and the playlist receivers read them.
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Order: stored name, then the playlist's mode, then the service's, then SEQUENTIAL.
        // Enum.valueOf throws IllegalArgumentException when the stored name is not a ShuffleMode
        // constant.
        String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        if (result == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }

            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    private String getRingtoneTypeName(int type)
    {
        int nameId;

        // Only the three RingtoneManager types map to names; any other value throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                nameId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(nameId);
    }

    private static String getEventName()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean isDifferentFromLastHtml(String html)
    {
        // True only for a non-null URI differing from lastBadHtml; a null URI gives false, so no
        // stream task starts for it.
        return (html != null && !html.equals(lastBadHtml));
    }

    // The track info helpers (Radio135464TrackInfoCallback, Radio135464ShowInfoRunnable) call these while they fill the info dialog's fields
    void clearTrackInfo()
    {
        // Forget the info task
        infoTask = null;
    }

    void refreshTrackInfoState()
    {
        // No lookup is pending any more
        trackInfoItem = null;
    }

    void updateTrackInfoViews()
    {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState()
    {
        // The previous pass is cancelled before a fresh task starts on a full snapshot, so at most
        // one result updates the rows.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads the activity's fields through this reference, so it must be set before
        // execute.
        cacheTask.radio = this;
        cacheTask.execute();
    }

    private boolean isFileCached(String path)
    {
        AudioCacheService cache = audioCacheService;
        // True only with a bound cache service, a non-empty name and a file at the path the
        // service builds for it.
        return cache != null && path != null && path.length() > 0
                        && new File(cache.getFilePath(path)).exists();
    }

    private boolean isPlayingThisPlaylist()
    {
        // True whenever the service holds a list matching ours, whether it is playing, paused or
        // stopped.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private void loadPlaylist(long maxAgeMilliSecs)
    {
        // Asks the manager to load the saved file within the given age; PLAYLIST_LOADED installs
        // it, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio135464.PlaylistManager.action.LOAD", null,
                        this, Radio135464_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            // The index is set before the list goes to the service, so the list already points at
            // the chosen row.
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter a = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter item or a bound service nothing is
        // sent.
        AudioItem item = (a != null) ? a.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
            startService(i);

            // Clearing the view makes refreshPlaybackUi set the new now-playing title.
            trackTitleView = null;

            // Not bound yet: the same PLAY intent is used to bind, and the connection callback
            // updates the UI.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present, then the URL for URL
     * items, all wrapped in listening_to unless empty. Title "Song", album "A", year "1999" gives "Song (A,
     * 1999)". Without a title, only the URL is used.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String text = item.title;

            if (text != null && text.length() > 0)
            {
                description += text;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parts join with ", " in album, artist, year order; artist "B" and year "2001"
                // without album give "Song (B, 2001)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    description += " (";

                    if (hasAlbum)
                    {
                        description += album;
                        if (hasArtist)
                        {
                            description += ", ";
                            description += artist;
                        }
                        if (hasYear)
                        {
                            description += ", ";
                            description += year;
                        }
                    }
                    else if (hasArtist)
                    {
                        description += artist;
                        if (hasYear)
                        {
                            description += ", ";
                            description += year;
                        }
                    }
                    else if (hasYear)
                    {
                        description += year;
                    }

                    description += ")";
                }

                if (item.hasShareableUri())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }

                    description += item.uri;
                }
            }
            else
            {
                text = item.uri;
                if (text != null && text.length() > 0)
                {
                    description += item.uri;
                }
            }
        }

        // Only a non-empty result is wrapped in listening_to; an item without title and URI yields
        // "".
        description = description.length() > 0 ? getString(R.string.listening_to, description) : "";
        return description;
    }

    private void refreshPlaybackUi()
    {
        // Does nothing when the service is missing or holds another list.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is written only when the view reference was cleared, as after onStop
                // or playTrackAt.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1)
                {
                    setTimeCurrentText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeCurrentText("0:00");
                }

                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Removing before posting keeps a single tick chain running even when this
                        // method runs repeatedly.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeCurrentText("0:00");
            }

            // The final call rechecks that the service holds this list before choosing play or
            // pause.
            updateControls(audioService.isPlaying());
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio135464.PlaylistManager.action.SAVE", null,
                        this, Radio135464_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list goes to the manager through setLoadedPlaylist before the SAVE intent, which
        // carries only the file name.
        Radio135464_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // First fully visible row, or 0 when none is; updateRecyclerView scrolls back to it.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null)
                {
                    edit.putInt("listIndex", firstVisible);

                    if (playlist != null)
                    {
                        // commit writes the preferences synchronously before onPause returns.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    private void setAsRingtone(int position, final int ringtoneType)
    {
        final Playlist playList = playlist;
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and a phone radio for the ringtone type only; each failure shows its own toast.
        boolean canWriteExternalStorage = "mounted".equals(Environment.getExternalStorageState());

        if (canWriteExternalStorage)
        {
            if (playList != null)
            {
                AudioItem item = null;

                if (playList.isValidIndex(position))
                {
                    item = playList.getItem(position);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                        Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        final boolean hasPhoneService = hasPhoneService();
                        boolean permitted = true;

                        if (!hasPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            permitted = false;
                            Toast.makeText(this,
                                            R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG).show();
                        }

                        if (permitted)
                        {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // type; its results arrive as broadcasts for SetRingtoneReceiver.
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playList.folder);
                            service.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(service);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                            getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        // Service, local list and preferences are all updated; the playlist receivers read
        // REPEAT_MODE back when a new list arrives.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences p = getAudioPreferences();
        if (p != null)
        {
            SharedPreferences.Editor e = p.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        // Menu selections pass null, so only button taps show a toast.
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    private void setRingtoneWithPermission(final int requestType, final int index)
    {
        // Stored before the check so the permission callback and the rationale dialog know which
        // row and type to use.
        pendingPermissionType = requestType;
        pendingPermissionTrack = index;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionState = ContextCompat.checkSelfPermission(this, permission);

        if (permissionState != PackageManager.PERMISSION_GRANTED)
        {
            // With a rationale due, a confirm dialog comes first; OK requests the permission with
            // the pending type as request code, any other button or a cancel clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int result)
                                    {
                                        switch (result)
                                        {
                                            case DialogInterface.BUTTON_POSITIVE:
                                            {
                                                ActivityCompat.requestPermissions(
                                                                Radio135464.this,
                                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                pendingPermissionType);
                                                break;
                                            }
                                            default:
                                            {
                                                pendingPermissionType = -1;
                                                pendingPermissionTrack = -1;
                                                break;
                                            }
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                    }
                                });
            }
            else
            {
                ActivityCompat.requestPermissions(
                                Radio135464.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                requestType);
            }
        }
        else
        {
            // Storage access already granted: the type maps straight to its RingtoneManager
            // constant and the pending request is cleared.
            switch (requestType)
            {
                case SET_RINGTONE:
                {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SET_NOTIFICATION:
                {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SET_ALARM:
                {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        // Both the local list and the service's list get the mode; they may be the same object.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        final Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences p = getAudioPreferences();
        if (p != null)
        {
            SharedPreferences.Editor e = p.edit();
            if (e != null)
            {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    private void setTimeCurrentText(String text)
    {
        // Looked up on first use and after onStop cleared it.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText records the text even without a view, so it can be saved and restored.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel)
    {
        // The same listener serves OK and Cancel and tells them apart by BUTTON_POSITIVE;
        // dismissing with back goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onOk)
                        .setNegativeButton(android.R.string.cancel, onOk)
                        .setOnCancelListener(onCancel)
                        .create()
                        .show();
    }

    // Brings the service playlist in line with a newly loaded one, keeping the current track
    private void syncServicePlaylist(Playlist list)
    {
        // When the service holds a different but matching list object, the new list takes over its
        // current row: the service list's index if that row holds the service's current item,
        // otherwise the new list is searched by item and then by URI. A non-matching list is not
        // handed over.
        if (audioService != null && list != null)
        {
            Playlist apl = audioService.getPlaylist();

            if (apl != null)
            {
                Playlist.isLoggingEnabled();

                if (apl != list)
                {
                    if (!apl.matches(list))
                    {
                        return;
                    }

                    int currentIndex = apl.getCurrentIndex();

                    // Example: the service list says row 3 but its current item sits at row 5 of
                    // the new list; the item search gives 5 and that becomes the new current row.
                    if (currentIndex == -1 || !AudioItem.areSame(apl.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            currentIndex = list.indexOf(item);

                            if (currentIndex == -1)
                            {
                                currentIndex = list.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current row as it was.
                    if (list.isValidIndex(currentIndex))
                    {
                        list.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied whenever the service has a list, then the new list
                // becomes the service's.
                list.playbackState = audioService.getState();
            }

            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    void showTrackInfo(AudioItem item, final TrackInfo2 info)
    {
        // Clearing these first marks the lookup finished; the dialog work is posted to the main
        // thread.
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            final AudioItem ai = item;

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String message = "";
                    // Info equal by reference to TrackInfo2.empty() counts as no info, and only
                    // the item title is shown.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        String title = info.getSongTitle();

                        if (title.length() > 0)
                        {
                            // With a song title the dialog title is the item title, a blank line
                            // and the song title.
                            title = ai.title + newLine + newLine + title;
                        }
                        else
                        {
                            title = ai.title;
                        }

                        trackInfoTitle = title;

                        // Stream statistics, one per line: online or offline status, current and
                        // unique listeners, peak, maximum and bitrate.
                        message += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        message += newLine;

                        message += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        message += newLine;

                        message += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        message += newLine;

                        message += getString(R.string.metadata_max_listeners, info.maxListeners);
                        message += newLine;

                        message += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = ai.title;
                    }

                    trackInfoShoutcast = message;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // An empty result for a live stream records its URI, so the next request for
                    // it skips the stream task.
                    if (isDifferentFromLastHtml(ai.uri) && ai.type.isLiveStream()
                            && (info == null || info == TrackInfo2.empty()))
                    {
                        lastBadHtml = ai.uri;
                    }
                }
            });
        }
    }

    private void showAudioInfo(AudioItem item, final TrackInfo info)
    {
        // File-based counterpart of showTrackInfo: title from the info with the item title as
        // fallback, artist, album and year from the info, and no stream statistics.
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            final AudioItem ai = item;

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : ai.title;
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created once with empty text, then reused with setText.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void requestWriteSettingsPermission(final int ringtoneType, int index)
    {
        // Parks the row and type, then offers the system write-settings screen for this package;
        // the answer comes back in onActivityResult with WRITE_SETTINGS_REQUEST_CODE.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int result)
                            {
                                switch (result)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                        break;
                                    }
                                    default:
                                    {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
    }

    private void updateControls(boolean playing)
    {
        // Playing counts only when the service holds this list, so a service playing another list
        // shows the play button here.
        if (playing && isPlayingThisPlaylist())
        {
            playing = true;
        }
        else
        {
            playing = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Play and pause swap visibility; the stop button is left as it is.
        if (playButton != null)
        {
            if (playing)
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
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRecyclerView()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as listeners; later calls only
        // swap in the new list.
        if (recyclerView.getAdapter() == null)
        {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio135464);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Every new list triggers a cache sync pass, which redraws the rows when entries change.
        updateCacheState();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // Scrolls back to the row saved by saveListState, 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Same rule as the service connection: the launch track plays only when the service is
            // stopped, or paused on another list, and the request is consumed either way.
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()
                                || (audioService.isPaused() && !sameList))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (refreshPending)
            {
                // A pending refresh starts at row 0 under the same rule and is cleared afterward;
                // with neither request pending the method returns with refreshPending untouched.
                boolean sameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()
                                || (audioService.isPaused() && !sameList))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                return;
            }

            refreshPending = false;
        }
    }

    private void updateRefreshAction()
    {
        // Before the menu exists the request is remembered in startProgressPending and replayed by
        // onCreateOptionsMenu.
        boolean pending = refreshItem == null;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        startProgressPending = pending;
    }

    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            // Collapsing the action view ends the spinner; the pending flag is cleared so a later
            // menu creation does not restart it.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressPending = false;
    }

    /**
     * Reconciles cache entries with the storage, network and player state on a background thread.
     * An entry stays or becomes playable only when storage is mounted and its file exists on disk. The task
     * checks isCancelled on every iteration, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio135464 radio;

        @Override
        protected final Object doInBackground(Object[] unused)
        {
            boolean changed = false;

            // Snapshots of the activity's fields taken on the background thread, so later
            // reassignments do not change this pass.
            final Playlist playlist = radio.playlist;
            final AudioCacheService cache = radio.audioCacheService;
            final AudioService audioService = radio.audioService;

            if (playlist != null && cache != null)
            {
                // Storage state and network availability are read once per pass.
                boolean mounted = "mounted".equals(Environment.getExternalStorageState());
                boolean online = NetworkState.isAvailable();

                if (audioService != null)
                {
                    // When the service plays another list, AudioItem.empty() is the comparison
                    // target for the current item.
                    final boolean playlistActive = playlist.matches(audioService.getPlaylist());

                    final AudioItem currentItem = playlistActive ?
                                    audioService.getCurrentItem() : AudioItem.empty();

                    final int size = playlist.size();

                    // Each row stops the loop when the task was cancelled; rows without an item
                    // are skipped.
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        final AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            final String streamUrl = item.uri;
                            final boolean itemPlaying = item.isSameAs(currentItem);

                            if (cache.contains(streamUrl))
                            {
                                final CacheItem entry = cache.getItem(streamUrl);

                                // A playable entry loses that flag when storage is unmounted or when
                                // its file is gone. The flag is set only by the DOWNLOADED branch below.
                                if (entry.cached)
                                {
                                    if (!(mounted && radio.isFileCached(entry.fileName)))
                                    {
                                        cache.setDownloaded(streamUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (mounted && radio.isFileCached(entry.fileName))
                                    {
                                        cache.setDownloaded(streamUrl, true);
                                    }
                                    else
                                    {
                                        cache.setState(streamUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                final CacheItem.CacheState state = entry.state;

                                // Queued entries start downloading only when the network is
                                // available and the item is downloadable and not live.
                                if (online && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cache.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                                || state == CacheItem.CacheState.STREAMING)
                                                && (!playlistActive || !itemPlaying))
                                {
                                    cache.setState(streamUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, whether or not the cache already
                            // held an entry for it.
                            if (playlistActive && itemPlaying)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cache.setState(streamUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cache.setState(streamUrl, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cache.setState(streamUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service
                    final int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        final AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            final String streamUrl = item.uri;

                            if (cache.contains(streamUrl))
                            {
                                final CacheItem entry = cache.getItem(streamUrl);

                                // Without a player, only availability is repaired: cached entries
                                // whose file is present, and entries not in the DOWNLOADED state,
                                // are skipped without counting a change.
                                if (entry.cached)
                                {
                                    if (mounted && radio.isFileCached(entry.fileName))
                                    {
                                        continue;
                                    }

                                    cache.setDownloaded(streamUrl, false);
                                }
                                else
                                {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (mounted && radio.isFileCached(entry.fileName))
                                    {
                                        cache.setDownloaded(streamUrl, true);
                                    }
                                    else
                                    {
                                        cache.setState(streamUrl, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService service = radio.audioCacheService;
            }

            // The change flag goes to onPostExecute, which redraws only when something changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object object)
        {
            Boolean b = (Boolean) object;

            // A cancelled pass, or one that changed nothing, leaves the rows as they are.
            if (!isCancelled() && b && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int seekPosition;
            String description;
            String message;

            final String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's list.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum constant name.
                AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);

                switch (s)
                {
                    // Playing: controls show pause, blinking stops and the label stays visible.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updateControls(true);

                        if (progressBlinker != null && timeCurrentView != null)
                        {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Stopped: seek bar and label reset, play shows, blinking stops, and the title
                    // is cleared unless it is already the no_track placeholder.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrentText("0:00");
                        updateControls(false);

                        if (progressBlinker != null && timeCurrentView != null)
                        {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing: the title comes from the service and the pause button shows even
                    // before sound starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);

                        if (progressBlinker != null && timeCurrentView != null)
                        {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrentText("0:00");
                        break;
                    }
                    // Paused: play shows and the label starts blinking.
                    case Paused:
                    {
                        updateControls(false);

                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows and starts a cache sync so their badges
                // follow the service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                {
                    a.notifyDataSetChanged();
                }
                updateCacheState();
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar == null)
                {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }

                if (seekBar != null)
                {
                    // The extra defaults to 0; the seek bar is updated when it exists, and the
                    // label in both cases.
                    seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrentText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setTimeCurrentText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                description = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; while the service is stopped other
                // text blanks the title unless it already shows the placeholder. Example: stopped
                // service, title "Song", new text "X": title becomes "".
                if (description == null || description.length() == 0)
                {
                    description = getString(R.string.no_track);
                }
                else if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        description = "";
                    }
                }

                setTrackTitle(description);
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action))
            {
                // Errors replace the title only when a message is present.
                message = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.seltetra.radios.de.elsalvador.Radio135464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the list is replaced, so it compares against the previous list;
                // it is true when the service holds no list at all.
                boolean sameList = (audioService != null)
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));

                // A loaded list takes the stored repeat mode (OFF when none is stored) and the
                // current shuffle mode. The modes stored in the file are not used.
                String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode savedRepeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio135464_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    // The loaded list takes over, gets its modes, is reconciled with the service,
                    // redrawn and written back to the file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    updateRecyclerView();
                    savePlaylist();

                    // A service that held no list or the old matching one is switched to the
                    // loaded object.
                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // A service paused on this list makes the elapsed-time label blink, as on
                    // reconnect.
                    if (audioService != null && isPlayingThisPlaylist()
                                    && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio135464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio135464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same install as LOADED but without writing the file, since EXPAND was sent with
                // save-after-expanding set; the spinner stops at the end.
                boolean sameList = (audioService != null)
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));

                String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode savedRepeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio135464_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    updateRecyclerView();

                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio135464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio135464.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorStr = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");

                if (errorStr != null)
                {
                    // Only ERROR_EXPANDING stops the spinner; loading and saving errors are
                    // ignored.
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(errorStr);

                    switch (errorCode)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context menu group ids, read back in onContextItemSelected.
     */
    private static final int TRACK_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int STOP_DOWNLOAD = 13;
    private static final int PLAY = 14;
    private static final int PLAY_TRACK = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int RESET = 18;
    private static final int DELETE = 19;
    /**
     * SET_RINGTONE, SET_NOTIFICATION and SET_ALARM double as permission request codes, so they
     * must stay equal to REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION and REQUEST_SET_ALARM.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;
    private static final int SHARE = 4;
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
}
