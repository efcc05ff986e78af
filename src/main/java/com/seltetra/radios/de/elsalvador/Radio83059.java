/*
 * Drives one radio station screen: it builds or loads this station's playlist, shows it in a list,
 * and sends play, pause, stop, skip, download and cache requests as intents to a bound audio
 * service and a bound cache service. Both services are bound in onStart and unbound in onStop. In
 * between, local broadcasts from the player, the playlist manager and the ringtone service keep
 * the buttons, track title, time text and list rows in step. Expandable playlists are loaded from,
 * or expanded into, a saved JSON file by a separate playlist manager service, which hands the
 * result back through its static current playlist and a broadcast.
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
 * Acts as its own click listener for the control buttons and as the list adapter's item click and
 * context menu listener, so the adapter calls back into onItemClick and onCreateItemContextMenu
 * with row positions.
 */
public class Radio83059 extends AndromoActivity
        implements View.OnClickListener,
                   AudioListAdapter.ItemClickListener,
                   AudioListAdapter.ContextMenuListener {
    // static
    private static boolean retainFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, using the key "material".
     */
    private static ActivityChecker activityChecker = new ActivityChecker();

    // data
    int stationId = -1;
    /**
     * Last text given to setTrackTitle. It is saved under "StatusText" and compared with the "no
     * track" string when playback stops or new now-playing text arrives.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Playlist shown in the list. It is replaced when the playlist manager reports a load or
     * expansion, and by the service's own object when both share an id on connect.
     */
    private Playlist playlist;

    private CacheSession cacheSession;
    /**
     * At most one sync runs at a time: updateCacheState cancels the old task before starting
     * another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    /**
     * Sound kind (1 ringtone, 2 notification, 3 alarm) and track index kept while a permission
     * dialog or system screen is open; -1 in either means nothing is pending, and the two are
     * always reset together.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so a new message replaces the one already on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * serviceBound turns true on connect; serviceBinding marks a bind request already sent, so
     * onStart and playTrack do not bind twice. onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which ringtone, notification, alarm and share entries the row context
     * menu offers and whether those menu choices are carried out.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * When true the toolbar share action is kept and always shown; when false onCreateOptionsMenu
     * removes it.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the blink tick gives the time text next; flipped on each tick.
     */
    private boolean blinkState = false;
    /**
     * Main-thread handler that the track info code posts its dialog work to.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, played once both the service
     * and the playlist are ready, then reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    /**
     * Holds the result of bindService, not of a completed connection; it guards the unbind in
     * onStop and a second bind in onStart.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    // playlist
    private ServiceConnection playlistConnection = new ServiceConnection() {
        // Runs when the audio service binds. It takes the service from the binder, refreshes the
        // controls and reconciles playlists: a non-empty service playlist with the same id is
        // adopted so both sides share one current index, while a service with no playlist or an
        // empty one receives this screen's list. A pending auto play request then runs once.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // Resume blinking while paused
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    // Same playlist: the screen switches to the service's object so the list shows
                    // the service's current track and playback state.
                    if (playlist.isSameAs(existingPlaylist)) {
                        playlist = existingPlaylist;
                        // Player type 3 is the value this screen also puts in its PLAYER_TYPE
                        // extras; auto play is turned off on the service at the same time.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter gets the same object so row marks follow the service's
                        // index.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                } else {
                    // The service held no playlist or an empty one, so it takes this screen's
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A requested track takes priority over playing the first track, and both requests
                // are consumed here so a later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    // By operator precedence this reads "stopped, or paused on another playlist",
                    // so a track of this same playlist that is paused stays paused rather than
                    // restarting.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                } else if (autoPlayFirst) {
                    // autoPlayFirst starts track 0 without the stopped-or-paused check used for a
                    // requested track.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect, the cache service is pointed at a shared cache file and at this screen's own
     * cache file. A disconnect drops the cache session; onStop still unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // mergeFrom runs with the shared file before setCacheFile switches the service to this
            // screen's own file.
            audioCacheService.mergeFrom("audio_cache.dat");
            audioCacheService.setCacheFile("Radio83059_cache.dat");
            // Now that audioCacheService is set, the sync task can compare each row with the
            // cache; without the service it skips those checks.
            updateCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
            cacheSession = null;
        }
    };
    /**
     * Each tick flips the time text between visible and invisible. The timer starts when playback
     * of this playlist pauses and stops, with the text made visible again, on stop, prepare and
     * play.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    // player
    private Runnable progressUpdater = new Runnable() {
        // Polls the service position and shows it on the seek bar and time text, then posts itself
        // again after 1000 ms while the service is playing, so a single post keeps the display
        // ticking until playback ends. The repost goes to whichever view is present: the seek bar
        // when set, otherwise the time text, since onStop clears seekBar.
        @Override
        public final void run() {
            if (audioService != null) {
                int seekPosition;
                if (seekBar != null) {
                    // A seek position of -1 shows as "0:00"
                    seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none: the bar is set to -1 as is and
                    // the time reads 0:00; any other value is formatted by TimeFormatter.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    // Reposting only while playing ends the loop on pause or stop;
                    // updatePlaybackUi starts it again when playing resumes.
                    if (audioService.isPlaying()) {
                        // Update again after 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update again after 1 second
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each receiver is created and registered with the local broadcast manager in onStart and
     * unregistered and set to null in onStop, so null means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // track info
    String trackInfoTitle;
    /**
     * Texts for the track info dialog, filled by showTrackInfo or the track info helpers, read by
     * onPrepareDialog and kept across recreation through onSaveInstanceState; a null or empty
     * value hides its section.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, non-null while the progress dialog is up; it is parcelled
     * into the saved state so a recreated screen can run the lookup again.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup came back without metadata; isNewFailedUrl compares
     * against it so that stream is not queried again. Being volatile, a write from one thread is
     * seen by reads on another.
     */
    volatile String lastBad7Html;

    // playlist
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service and the playlist are ready; onCreate sets it
     * to false.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item while the menu has one; while it is null startRefreshAnimation defers
     * through startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts it once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be shown; onPrepareDialog fills the dialog only
     * then, and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;

    // UI
    private View trackInfoView;
    /**
     * Cached views; a null entry makes the next setter look the view up again. onStop and
     * playTrack set trackTitleView to null so that updatePlaybackUi writes the title anew.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Tint for the play, pause and stop buttons, title and time text; applyColors overwrites both
     * colors.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Scroll offset of the info dialog, saved with the instance state and restored when the dialog
     * is prepared; new info resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * A negative position is ignored; any other row is played through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry's item id is the row position and its
     * group id picks the action, which onContextItemSelected reads back: 6 track info, 1 ringtone,
     * 2 notification sound, 3 alarm sound, 4 share. A position outside the playlist gets no
     * entries; a null item still gets the sound and share entries under a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        final AudioItem item;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item, since the lookup needs its URI and
                // type.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // isPhoneCapable also counts a missing telephony service as a phone.
            if (canSetRingtone && isPhoneCapable()) {
                // This device has a phone.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83059_activity_title);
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
     * Request code 50 comes back from the system write-settings screen opened by
     * requestWriteSettings. If access is now granted and a choice is still pending, setting the
     * sound continues with the stored kind and track; if access is still missing, the pending
     * choice is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Both pending values must be set; a result with nothing pending does nothing.
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        // WRITE_SETTINGS was granted
                        setAudioWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    // User denied WRITE_SETTINGS
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by view id. Play, pause and stop become intents sent with
     * startService to the service's class using the action strings the service supplies. Previous
     * and next reach the service only while it plays this playlist.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int i = view.getId();

            if (i == R.id.play) {
                // Play or "resume"
                if (audioService != null) {
                    // Play first hands this playlist to the service, then asks for the playlist's
                    // current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.prev) {
                // Previous and next are sent to the service only while it plays this playlist;
                // otherwise just the selection moves and the list is redrawn.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move selection
                    if (playlist != null) {
                        // previous() and next(MANUAL) only change the playlist's index;
                        // notifyDataSetChanged redraws the rows so the new selection shows.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (i == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Forward selection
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
            } else if (i == R.id.indicator_shuffle) {
                // SEQUENTIAL turns shuffle on; any other mode turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (i == R.id.indicator_repeat) {
                // With no playlist the mode counts as OFF, so the first tap goes to ONE_TRACK.
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {           // OFF => ONE_TRACK
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK: {     // ONE_TRACK => ALL_TRACKS
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {    // ALL_TRACKS => OFF
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Decodes a context menu choice: the item id is the row position and the group id is the
     * action, as set when the menu was built. A case that handles the choice returns true at once;
     * a case whose guard fails breaks out and still returns true at the end, so the choice is
     * consumed. Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        int submenuId = item.getGroupId();

        // An item id of -1 is not a row position.
        if (position == -1) {
            // No option menu item selected
            return super.onContextItemSelected(item);
        }

        switch (submenuId) {
            case 1: {
                // Groups 1, 2 and 3 share one flow: with write-settings access the storage
                // permission step runs next; otherwise the user is sent to the system screen first
                // and the request continues in onActivityResult.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                    return true;
                }
                break;
            }

            case 2: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }

                    return true;
                }
                break;
            }

            case 3: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }

                    return true;
                }
                break;
            }

            case 4: {
                // Share track
                if (canShare) {
                    String title;
                    Intent intent = null;

                    // The shared text is the item's now-playing text, or the listening-to string
                    // with the station name when that is empty. A missing playlist or item shows a
                    // toast and shares nothing.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            title = getNowPlayingText(selectedItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            case 6: {
                // Get track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // The item is remembered and the progress dialog opened; onPrepareDialog
                        // for id 3 starts the actual lookup.
                        gettingTrackInfo = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            case 11: {
                AudioItem selectedItem;
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Only downloadable, non-live items are fetched; any other item breaks out
                        // and the choice is still consumed.
                        if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // A fresh id per request gives a distinct PendingIntent, so a second
                            // download with auto play does not reuse or overwrite the first
                            // request's intent.
                            int intentId = IdGenerator.next();

                            // Create the playback Intent
                            Playlist pl = playlist;
                            String track = selectedItem.title;
                            Intent playIntent = new Intent(
                                    "com.seltetra.radios.de.elsalvador.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                            if (pl != null) {
                                playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio83059_PlaylistManager.getPrefix());
                            // A null or empty title is left out of the play intent.
                            if (track != null && !track.isEmpty()) {
                                playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", track);
                            }

                            // Create and attach the playlist load Intent.
                            Intent loadIntent = Radio83059_PlaylistManager.createLoadIntent(
                                    this,
                                    "Radio83059_playlist.json"
                            );
                            // The play intent carries a second PendingIntent, with its own fresh
                            // id, that asks the playlist manager to load
                            // "Radio83059_playlist.json".
                            playIntent.putExtra(
                                    "com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                            );

                            // Create the playback PendingIntent
                            PendingIntent autoPlayPIntent = PendingIntent.getService(
                                    this,
                                    intentId,
                                    playIntent,
                                    0
                            );
                            if (autoPlayPIntent != null) {
                                // The bound cache service is used when present; otherwise the same
                                // request is sent as a DOWNLOAD intent carrying the URI, the auto
                                // play flag and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, autoPlayPIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", autoPlayPIntent);
                                    startService(cacheIntent);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }

                break;
            }

            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Plain download: same checks as group 11, but with AUTOPLAY false and no play
                    // intent attached.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                    null,
                                    Radio83059.this.getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the case breaks out.
            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            }

            // Groups 14 and 15 both just play the row.
            case 14:
            case 15: {
                // Play from context menu
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause, and stop in group 17, act only when the row is the service's current track of
            // this same playlist; any other row breaks out and the choice is still consumed.
            case 16: {
                // Pause the current track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }

            case 17: {
                // Stop the current track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }

            // Resets the row's cache count to 0, which needs the bound cache service. If the row
            // is the track this playlist is playing, playback is stopped first. The list is
            // redrawn whenever playback was stopped or the count reset.
            case 18: {
                boolean doCacheState = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Release the player when the item is the current one
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setCount(playlist.getUri(position), 0);
                        }
                        doCacheState = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCount(playlist.getUri(position), 0);
                        doCacheState = true;
                    }
                    if (doCacheState) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            }

            // Deletes the row's cached file through the bound service, or with a DELETE intent
            // when the service is not bound.
            case 19: {
                AudioItem selectedItem;
                Intent cacheIntent;

                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(selectedItem.uri);
                        } else {
                            cacheIntent = new Intent(
                                    "com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class
                            );
                            cacheIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * saved state, reads any auto play request and then chooses how to get the playlist. No
     * service is bound here; onStart, which runs after this, binds them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // These locals record whether the restored state had the info dialog open or a lookup
        // running; they pick the load's max age below and shadow the fields of the same names.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        setToolbarTitle(R.string.Radio83059_activity_title);

        // Inflate the music controls (play/pause/stop buttons).
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            // The stub inflates the radio controls layout; View.NO_ID leaves the inflated root
            // with the id from its own layout.
            musicControlsViewStub.setLayoutResource(R.layout.radio_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            if (musicControlsViewStub.inflate() == null) {
                // Hide the Activity's music controls ViewStub
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not yet cached, and a missing one is simply left
        // without a listener.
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

        // stationId starts at -1, so the first creation takes the default index from StationNames.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        if (savedInstanceState != null) {
            // The chained assignment sets both the field and the local from the bundle.
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // The saved item goes into the field, and the local records whether one was present.
            gettingTrackInfo = null != (this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved status text is put back in the title view straight away.
            if ((this.statusText = savedInstanceState.getString("StatusText")) != null) {
                setTrackTitle(this.statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The auto play request is read only on a fresh start, so a rotation does not play the
        // track again.
        if (null != intent && null == savedInstanceState) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // The manager is still loading: only the flags are set, and the refresh spinner resumes
        // when it is expanding. The playlist arrives later as a broadcast.
        if (Radio83059_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                // Only a fresh start computes the flags here; a restored screen already has them
                // from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio83059_track_types, R.array.Radio83059_track_files);
            }

            if (Radio83059_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio83059_track_types,
                    R.array.Radio83059_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable playlists are loaded from the saved JSON with a max age of 86,400,000
                // ms (one day), or 0 when the restored state had the info dialog open or a lookup
                // running.
                startPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0 : 86400000);
            } else {
                // A fixed playlist is built straight from the resource arrays of files, titles,
                // descriptions and types, with the stored shuffle mode and repeat OFF, and shown
                // at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio83059/radio_playlist_416339_432666_83059";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Radio83059_track_files,
                        R.array.Radio83059_track_titles,
                        R.array.Radio83059_track_descriptions,
                        R.array.Radio83059_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                // build produces the playlist object; refreshPlaylistView then attaches it to the
                // list and runs any pending auto play.
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }

        /* Configure volume keys for music */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* Load the banner ad. */
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColors take the tint from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Creates the two managed dialogs: id 2 shows track info and id 3 is the spinner shown while
     * info is fetched. Cancelling the spinner also cancels the running task, forgets the item and
     * removes the dialog so it is created anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; with no task the dialog closes and the
                        // pending item stays set.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh actions, and starts a
     * refresh animation that was requested before the menu existed. The base class receives the
     * inflater and the menu through its three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        // The refresh item is kept in refreshItem so the start and stop of the animation can reach
        // it; without a refresh action the item is removed and refreshItem cleared.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        /* Load the banner ad. */
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info lookup and stops blinking before the base class tears down; the service was
     * already unbound in onStop, so only the reference is dropped here.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar actions; any choice not marked as handled is also passed to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        switch (item.getItemId()) {
            // Saving the scroll position first lets refreshPlaylistView restore it once the
            // expanded playlist arrives.
            case R.id.refresh: {
                // Refresh the playlist
                savePlaylistPosition();
                startPlaylistExpand();

                getEventPrefix();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            }

            case R.id.share: {
                // Share
                String text;

                // The share text is the service's now-playing text wrapped in the listening-to
                // string plus the current item's shareable URI when the service is active; else
                // the list's current row; else the listening-to string with the station name.
                text = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The "no track" placeholder counts as no text, so it is never shared.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    // An item with a shareable URI adds it, after a space when there is text
                    // before it.
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With the service idle, the list's current row is shared; -1 means there is
                    // no current row.
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                isHandled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;
            }
        }

        if (!isHandled) {
            return !super.onOptionsItemSelected(item) ? false : true;
        }

        return true;
    }

    /**
     * Stores the list position, playback state and current index every time the screen leaves the
     * foreground, then clears the retaining flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retaining = false;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it copies the track info fields into the
     * view, hiding the heading, divider and text of any empty field. For id 3 it starts the lookup
     * that fits the pending item, and the result returns through showTrackInfo or the helper
     * callbacks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The view is filled only while showingTrackInfo is set; otherwise it keeps what
                // it showed before.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;
                        View heading;
                        View line;

                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // A missing title shows the "no title" string instead of hiding its
                            // row, unlike the other fields.
                            textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        // Artist
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Album
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Year
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Shoutcast
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Description
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // Posted so the scroll runs after the dialog has laid out its new
                                // text.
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
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        return;
                    }
                }
                break;
            }

            case 3: {
                // The field is copied to a final local, so the listeners and the error runnable
                // all get this same item.
                final AudioItem gettingTrackInfoAudioItm = this.gettingTrackInfo;
                if (gettingTrackInfoAudioItm != null) {
                    if (gettingTrackInfoAudioItm.type.isLiveStream()) {
                        // Live stream: query its metadata unless this URL already failed.
                        if (isNewFailedUrl(gettingTrackInfoAudioItm.uri)) {
                            this.gettingTrackInfo = gettingTrackInfoAudioItm;

                            trackInfoTask = new StreamInfoTask(new Radio83059AudioLoadListener(this, gettingTrackInfoAudioItm));
                            trackInfoTask.execute(new String[]{gettingTrackInfoAudioItm.uri});
                        } else {
                            // A stream that already failed skips the query and goes straight to
                            // showTrackInfo with empty info, which shows the item's own title and
                            // description.
                            showTrackInfo(gettingTrackInfoAudioItm, TrackInfo2.empty());
                        }
                    } else {
                        this.gettingTrackInfo = gettingTrackInfoAudioItm;

                        TrackInfoCallback taskListener = new Radio83059TrackInfoCallback(this, gettingTrackInfoAudioItm);

                        if (gettingTrackInfoAudioItm.isAsset()) {
                            trackInfoTask = new AssetInfoTask(taskListener);

                            try {
                                String uri = gettingTrackInfoAudioItm.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // With folder "music" and uri "a.mp3" the asset path is
                                // "music/a.mp3"; a null or empty folder opens "a.mp3".
                                String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);

                                trackInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException exception) {
                                // When the asset cannot be opened, the task and the pending item
                                // are dropped and Radio83059ShowInfoRunnable is posted to the
                                // handler instead.
                                exception.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    Handler handler = this.handler;
                                    handler.post(new Radio83059ShowInfoRunnable(this, gettingTrackInfoAudioItm));
                                }
                            }
                        } else {
                            trackInfoTask = new RemoteInfoTask(taskListener);
                            trackInfoTask.execute(new String[]{gettingTrackInfoAudioItm.uri});
                        }
                    }

                    return;
                } else if (handler != null) {
                    // With no pending item, the error runnable is posted instead of a lookup.
                    handler.post(new Radio83059ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound kinds that setAudioWithPermission passes as the
     * request code, so each maps to its RingtoneManager type; the sound is set only when the first
     * result is a grant. The pending choice is cleared after every code, unrelated ones included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the background an expandable playlist is refreshed from the manager's last
     * status: EXPANDED expands again, SAVED reloads with a one-day max age, and any other status
     * leaves it alone. AdManager.reset runs first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio83059_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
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
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the info dialog texts and flags, the pending lookup item,
     * the refresh and expandable flags and the status text. The scroll offset is read from the
     * live dialog only while it is showing; otherwise no "TrackInfoScrollY" is written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START action and player type 3, binds the cache service,
     * registers the three local receivers and refreshes the controls. Each step is skipped when
     * already done, so it never binds or registers twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type.
        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound || serviceBinding) {
            // Already bound or binding.
        } else {
            serviceBinding = true;
            Intent serviceIntent = new Intent(
                    "com.seltetra.radios.de.elsalvador.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            serviceIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheBound) {
            // A false result leaves cacheBound false, so the next onStart tries the bind again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // These five player broadcasts are handled by AudioServiceReceiver; local broadcasts
            // stay within this app's process.
            IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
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

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83059.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83059.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is not saved again while the manager is still writing the file.
        if (playlistExpandable && !Radio83059_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The service is unbound only when bound or binding. Both flags are reset so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            // unbindService is called only with a bind outstanding, since unbinding a connection
            // that is not bound throws IllegalArgumentException.
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // With the reference cleared, the download and delete menu actions fall back to
            // intents and the sync task skips its cache checks.
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling trackTitleView makes the next updatePlaybackUi write the title again; seekBar is
        // looked up again on the next player broadcast.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Receives the toolbar colors: a background other than -1 becomes the controls' background,
     * and the override color, or -1 for the theme's, goes to applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int uiOverrideColor) {

        // This color will serve as the music controls background color.
        if (bgColor != -1) {
            // Save the toolbar background color
            toolbarColor = bgColor;

            // Apply the toolbar background color to the music controls background color
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(uiOverrideColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // The track info helpers (Radio83059TrackInfoCallback, Radio83059ShowInfoRunnable) call these while they fill the info dialog's fields
    void finishTrackInfoRequest() {
        // Forget the info task
        trackInfoTask = null;
    }

    void refreshTrackInfoViews() {
        // No lookup is pending any more
        gettingTrackInfo = null;
    }

    void applyTrackInfo() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        // cancel(true) may interrupt the old task; a cancelled task never reaches its list
        // refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both services straight from this activity while it runs
        // in the background.
        cacheSyncTask.radio = this;
        cacheSyncTask.execute();
    }

    /**
     * Gives "radio_event": "Radio" lower-cased plus "_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Works out the tint and applies it to the play, pause and stop buttons, title and time views.
     * With -1 the tint is the toolbar theme's text color; with no toolbar theme the previous
     * primaryColor is kept. accentColor is derived from the theme and the tint, or equals the tint
     * without a theme.
     */
    private void applyColors(int color) {
        // -1 means: take the color from the toolbar theme
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // The toolbar theme's text color becomes the tint.
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The accent comes from the themed context, with the tint passed along.
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the "listening to" text. With title "T", album "Al", artist "Ar" and year "Y" it
     * gives "T (Al, Ar, Y)"; with the artist only, "T (Ar)"; with no tags, "T". A shareable URI is
     * appended after a space. Without a title only the URI is used, and an item with neither gives
     * an empty text.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    // Append album, artist and year in parentheses after the title
                    StringBuilder stringBuilder = new StringBuilder(title);
                    stringBuilder.append(" (");
                    if (hasAlbum) {
                        stringBuilder.append(album);
                        if (hasArtist) {
                            stringBuilder.append(", ").append(artist);
                        }
                        if (hasYear) {
                            stringBuilder.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        stringBuilder.append(artist);
                        if (hasYear) {
                            stringBuilder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        stringBuilder.append(year);
                    }
                    stringBuilder.append(")");
                    title = stringBuilder.toString();
                }

                if (audioItem.hasShareableUri()) {
                    // title is non-empty here, so the URI is always joined after a space.
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        // Only a non-empty result is wrapped in the listening-to string; an empty one stays empty
        // so callers can fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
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
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer
     * there is always true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Preferences for the shuffle and repeat modes, kept apart from getPreferences, which holds
     * the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored mode wins, e.g. "SHUFFLE" under PLAYLIST_MODE gives SHUFFLE. With none stored the
     * playlist's mode is used, then the service's, then SEQUENTIAL. valueOf throws
     * IllegalArgumentException for a stored name that is not a mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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
     * True for any non-null URL other than lastBad7Html, so a null URL never starts a stream
     * lookup.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * A missing telephony service counts as capable; only a phone type of PHONE_TYPE_NONE rules
     * the phone out.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ? true : false;
    }

    /**
     * True when the service plays this screen's playlist, judged by isSameAs; most UI updates from
     * the service depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Moves the playlist's current index to position and, if the adapter has that row and the
     * service is set, hands the playlist to the service and sends a play intent with the index.
     * The index moves even when nothing is played.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes updatePlaybackUi show the new track's title instead of
            // keeping the old one.
            trackTitleView = null;
            // If the service is not connected yet, it is bound with the same intent and the UI
            // update waits for onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Shows the current playlist: creates the adapter on first use or swaps in the new list,
     * resyncs cache states, scrolls to the saved "listIndex" and runs any pending auto play. The
     * auto play part needs both a playlist and the service; without the service the request stays
     * pending for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio83059));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        updateCacheState();

        // Restore the saved list position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to 0, the top of the list, when nothing was saved.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Plays only when the service is stopped or paused on another playlist; the
                // request is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no request and no autoPlayFirst the method returns without clearing
                // anything.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Stores the pending choice and asks in a dialog first; OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles. Cancel, back
     * or any other button drops the choice.
     */
    private void requestWriteSettings(int whichType, int trackIndex) {
        pendingRingtoneType = whichType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                        startActivityForResult(intent, 50);
                        return;
                    }

                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Cancel
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The playlist is handed to the manager through its static current playlist before the SAVE
     * intent is sent, since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.seltetra.radios.de.elsalvador.Radio83059.PlaylistManager.action.SAVE",
                null,
                this,
                Radio83059_PlaylistManager.class
        );
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83059_playlist.json");

        Radio83059_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Writes the first fully visible row (0 when none, as with an empty list), the playback state
     * and the current index to this activity's own preferences; refreshPlaylistView reads
     * "listIndex" back. commit writes synchronously before returning.
     */
    private void savePlaylistPosition() {
        int index;

        if (layoutManager != null) {
            if ((index = layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state is stored by its enum name.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Last step of the set-as-sound flow: checks external storage, the playlist and the index,
     * refuses live streams and a ringtone on a device without a phone, then hands the item,
     * playlist folder and type to SetRingtoneService. Each failure shows a toast, naming the sound
     * kind where it applies.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String message;
        Intent intent;
        AudioItem audioItem;

        // External storage must be mounted; otherwise only the final toast runs.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An index outside the playlist is treated like a missing item.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Cannot set a live stream as a sound.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A device without a phone cannot have a ringtone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                } else {
                    // Error getting selected AudioItem.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                // No playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // External storage not available.
        message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Second permission step, needing write access to external storage. When that is not granted
     * it either explains first or asks at once, using the sound kind 1 to 3 as request code so
     * onRequestPermissionsResult can continue; when granted it maps the kind to a RingtoneManager
     * type now. Example: type 2 with the grant calls setAsSound(trackIndex, TYPE_NOTIFICATION).
     */
    private void setAudioWithPermission(int type, int trackIndex) {
        String permission;

        // Stored for onRequestPermissionsResult, which reads pendingTrackIndex once the system
        // prompt answers.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog's OK asks with pendingRingtoneType as the request code;
            // cancel or back drops the choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio83059.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                // Results delivered to onRequestPermissionsResult()
                                return;
                            }

                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, so the system prompt is shown at once with the kind as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
                return;
            }
            // Results delivered to onRequestPermissionsResult()
            return;
        }

        switch (type) {
            case 1: {
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default: {
                // Do nothing
            }
        }

        // Cleared here only on the direct path; the request paths keep them until the result
        // arrives.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE,
     * which the playlist receiver applies again after every load or expansion. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object,
     * and stores it under PLAYLIST_MODE, where getShuffleMode looks first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist currentPlaylist;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The time view is looked up on first use; with no such view the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * The text is also kept in statusText, which is saved across recreation and used to tell the
     * "no track" text from a real title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * One listener serves both buttons and callers branch on the button constant; back or a tap
     * outside goes to the cancel listener.
     */
    private void showPermissionDialog(String text, final DialogInterface.OnClickListener okClickListener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                // Built with empty text and then given each message, so the same toast object
                // shows every new message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Finishes a lookup: clears the task and pending item at once, then on the main thread removes
     * the spinner, fills the dialog fields and shows dialog 2. Artist, album and year are always
     * blanked here, and the description always comes from the item rather than the lookup.
     */
    void showTrackInfo(final AudioItem gettingTrackInfo, final TrackInfo2 result) {
        trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (handler != null) {
            Handler handler = this.handler;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The empty result is recognised by identity with TrackInfo2.empty().
                    if (result == null || result == TrackInfo2.empty()) {
                        // No metadata available.
                        trackInfoTitle = gettingTrackInfo.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title, e.g. item "Station" and song "Tune", the title
                        // becomes "Station", an empty line, then "Tune". The extra section lists
                        // online or offline (non-zero status means online), current and unique
                        // listeners, peak, max and bitrate, one per line.
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = gettingTrackInfo.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = gettingTrackInfo.title;
                        }
                        // Stream status, listeners and bitrate
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = gettingTrackInfo.description;

                    // New info opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // view because showingTrackInfo is now true.
                    showDialog(2);

                    // A live stream that returned nothing is remembered, so the next info request
                    // for the same URI skips the query.
                    if (isNewFailedUrl(gettingTrackInfo.uri) && gettingTrackInfo.type.isLiveStream()
                            && (result == null || result == TrackInfo2.empty())) {
                        lastBad7Html = gettingTrackInfo.uri;
                    }
                }
            });
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The result comes back as a PLAYLIST_EXPANDED broadcast, whose handler stops the spinner
     * started here.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent(
                "com.seltetra.radios.de.elsalvador.Radio83059.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio83059_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83059/radio_playlist_416339_432666_83059";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The manager's shared current playlist is set to a new object with this screen's path,
        // shuffle mode, repeat OFF and owner class before the intent goes out.
        Radio83059_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83059_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83059_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83059_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83059_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83059_playlist.json");
        // The manager is asked to write the result to the JSON file after expanding, and the
        // EXPANDED handler does not save it again.
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * maxAge is in milliseconds; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter makes the receiver start an expansion.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
                "com.seltetra.radios.de.elsalvador.Radio83059.PlaylistManager.action.LOAD",
                null,
                this,
                Radio83059_PlaylistManager.class
        );
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83059_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Start the progress animation when the action bar appears.
            startProgressWhenReady = true;
        }
    }

    /**
     * A deferred start is cleared too, so a spinner requested before the menu existed does not
     * appear after the work is done.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Pause shows and play hides only when playing is true and the service plays this playlist; a
     * service playing another screen's playlist still leaves play showing here.
     */
    private void updatePlayControls(boolean playing) {
        ImageButton button;
        boolean doShow;

        doShow = playing && isPlayingPlaylist();

        // Update the play button visibility.
        button = playButton;
        // Each button is looked up and cached on first use.
        if (button == null) {
            button = (ImageButton) findViewById(R.id.play);
            playButton = button;
        }
        if (button != null) {
            button.setVisibility(doShow ? View.GONE : View.VISIBLE);
        }
        // Update the pause button visibility.
        button = pauseButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.pause);
            pauseButton = button;
        }
        if (button != null) {
            button.setVisibility(doShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Brings title, time and buttons up to date from the service, but only while it plays this
     * playlist. The title is written only when the title view is not cached, so callers null
     * trackTitleView to force it. Pending progress posts are removed before one new post, so
     * repeated calls never stack tick loops.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekMsecs = audioService.getPosition();
                // -1 means the service has no position and shows 0:00.
                if (seekMsecs != -1) {
                    setTimeText(TimeFormatter.format(seekMsecs));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Update the progress in 1 second.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                // The player is not active.
                setTimeText("0:00");
            }
            // The buttons follow isPlaying whether or not the service is active.
            updatePlayControls(audioService.isPlaying());
        }
    }

    // ***** SetRingtoneReceiver class *****

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // ***** PlaylistManagerReceiver class *****

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results. LOADED and EXPANDED adopt the manager's current playlist,
         * apply the stored repeat mode (OFF when none) and shuffle mode, sync it with the service
         * and redraw the list. NOT_LOADED falls back to expanding, and an ERROR carrying
         * ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean autoPlay;
            String action = intent.getAction();

            if ("com.seltetra.radios.de.elsalvador.Radio83059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or its playlist matches the one this screen showed until now.
                autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                // A stored name that is not a repeat mode makes valueOf throw; none stored means
                // OFF.
                final Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist existingPlaylist;
                existingPlaylist = Radio83059_PlaylistManager.getCurrentPlaylist();

                if (null != existingPlaylist) {
                    // The manager's object becomes this screen's playlist directly.
                    playlist = existingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    sync: {
                        // Sync the service's playlist with the activity's
                        if (audioService != null && playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.isLoggingEnabled();
                                // Another list object that shares the id is the same playlist
                                // reloaded. The position is carried over so a reload does not move
                                // playback to another track.
                                if (servicePlaylist != playlist) {
                                    // A different playlist in the service is left alone: the block
                                    // exits without handing this one over.
                                    if (!servicePlaylist.isSameAs(playlist)) {
                                        break sync;
                                    }
                                    // Preserve the current playback position
                                    int index = servicePlaylist.getCurrentIndex();
                                    // The service's index is kept only while it still points at
                                    // the item the service is playing; otherwise the item is
                                    // searched in the new list, first as an item and then by URI.
                                    // E.g. index -1 while playing X, now at row 3, gives 3; an
                                    // item not found gives -1 and the new list keeps its own
                                    // index.
                                    if (index != -1) {
                                        if (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                                            index = -1;
                                            AudioItem audioItem = audioService.getCurrentItem();
                                            if (audioItem != null) {
                                                index = playlist.indexOf(audioItem);
                                                if (index == -1) {
                                                    index = playlist.indexOfUri(audioItem.uri);
                                                }
                                            }
                                        }
                                    } else {
                                        index = -1;
                                        AudioItem audioItem = audioService.getCurrentItem();
                                        if (audioItem != null) {
                                            index = playlist.indexOf(audioItem);
                                            if (index == -1) {
                                                index = playlist.indexOfUri(audioItem.uri);
                                            }
                                        }
                                    }
                                    if (playlist.isValidIndex(index)) {
                                        playlist.setCurrentIndex(index);
                                    }
                                }
                                // The new list takes the service's playback state so its rows show
                                // the right state.
                                playlist.playbackState = audioService.getState();
                            }

                            // Set the playlist for the service.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }

                    refreshPlaylistView();

                    // Loaded lists are saved again after the sync; expanded ones are not, since
                    // the expand request already asked for a save.
                    savePlaylist();

                    if (autoPlay) {
                        // Set the playlist for the service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Resume blinking while paused
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio83059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist.
                startPlaylistExpand();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED, except the list is not saved here and the spinner stops
                // afterwards.
                autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                final Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist;
                expandedPlaylist = Radio83059_PlaylistManager.getCurrentPlaylist();

                if (null != expandedPlaylist) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    sync: {
                        // Sync the service's playlist with the activity's
                        if (audioService != null && playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.isLoggingEnabled();
                                if (servicePlaylist != playlist) {
                                    if (!servicePlaylist.isSameAs(playlist)) {
                                        break sync;
                                    }
                                    // Preserve the current playback position
                                    int index = servicePlaylist.getCurrentIndex();
                                    if (index != -1) {
                                        if (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                                            index = -1;
                                            AudioItem audioItem = audioService.getCurrentItem();
                                            if (audioItem != null) {
                                                index = playlist.indexOf(audioItem);
                                                if (index == -1) {
                                                    index = playlist.indexOfUri(audioItem.uri);
                                                }
                                            }
                                        }
                                    } else {
                                        index = -1;
                                        AudioItem audioItem = audioService.getCurrentItem();
                                        if (audioItem != null) {
                                            index = playlist.indexOf(audioItem);
                                            if (index == -1) {
                                                index = playlist.indexOfUri(audioItem.uri);
                                            }
                                        }
                                    }
                                    if (playlist.isValidIndex(index)) {
                                        playlist.setCurrentIndex(index);
                                    }
                                }
                                playlist.playbackState = audioService.getState();
                            }

                            // Set the playlist for the service.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }

                    refreshPlaylistView();

                    if (autoPlay) {
                        // Set the playlist for the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the spinner whether or not a playlist came back.
                stopRefreshAnimation();
            } else if (!"com.seltetra.radios.de.elsalvador.Radio83059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.seltetra.radios.de.elsalvador.Radio83059.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING changes the UI, by
                // stopping the spinner.
                String statusText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    // ***** AudioCacheServiceReceiver class *****

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // ***** AudioServiceReceiver class *****

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies player broadcasts to the controls, but only while the service plays this
         * screen's playlist; broadcasts for any other playlist are dropped. STATE_CHANGED sets
         * buttons, time, title and blinking by state and then redraws rows and resyncs the cache;
         * POSITION_CHANGED moves the bar and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
         * shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                String stateChangeExtra = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateChangeExtra);
                switch (state) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clear the track title unless it shows the "no track" text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing the buttons already show pause, and the time restarts at
                        // 0:00.
                        updatePlayControls(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi restarts the one-second progress ticks now that the
                        // service is playing.
                        updatePlaybackUi();
                        updatePlayControls(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Paused: play shows again and the time text starts blinking.
                        updatePlayControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows and resyncs the cache, so each row's
                // playing, paused or streaming mark follows the player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    seekPosition = intent.getIntExtra(
                            "com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION",
                            0
                    );
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra(
                            "com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION",
                            0
                    );
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    // Display "No current selection"
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // While stopped, incoming text is blanked unless the title already shows "no
                    // track".
                    title = "";
                }

                setTrackTitle(title);
            } else if (!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)
                    && "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast with a message changes the title.
                String error = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (error != null) {
                    // Show the error message in the track title.
                    setTrackTitle(error);
                }
            }
        }
    }

    // ***** CacheSyncTask class *****

    // Background task to synchronize the local cache with the current playlist
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose fields the task reads; set by updateCacheState before execute.
         */
        Radio83059 radio;

        /**
         * Walks every playlist row and reconciles the cache record with the file on disk: a cached
         * record whose file is gone is unmarked, and a DOWNLOADED record is marked downloaded if
         * its file exists or set to NONE if not. With the player bound it also starts queued
         * downloads when NetworkState.isWifi is true, sets leftover PLAYING or STREAMING marks to
         * STOPPED, and marks the service's current item STREAMING, PLAYING or PAUSED. Returns
         * whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = radio.playlist;
            AudioService audioService = radio.audioService;
            AudioCacheService audioCacheService = radio.audioCacheService;
            boolean anyItemCacheStateChanged;
            boolean isWiFiOrEthernet;
            int i;
            AudioItem audioItem;
            AudioItem selectedAudioItem;
            String audioUri;
            CacheItem cacheItem;
            boolean hasMediaFile;

            anyItemCacheStateChanged = false;

            if (playlist != null && audioCacheService != null) {
                isWiFiOrEthernet = NetworkState.isWifi();

                if (audioService != null) {
                    // Take the player's state into account.
                    boolean hasSelectedTrack = playlist.isSameAs(audioService.getPlaylist());
                    // Only a player on this same playlist has a selected row; otherwise rows are
                    // compared with AudioItem.empty().
                    if (hasSelectedTrack) {
                        selectedAudioItem = audioService.getCurrentItem();
                    } else {
                        selectedAudioItem = AudioItem.empty();
                    }
                    int itemCount = playlist.size();
                    for (i = 0; i < itemCount; ++i) {
                        // Checked on every row, so cancel(true) from updateCacheState stops the
                        // walk between rows.
                        if (isCancelled()) {
                            break;
                        }

                        audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            audioUri = audioItem.uri;
                            boolean isSelectedAudioItem = audioItem.isSameAs(selectedAudioItem);
                            if ((audioCacheService.contains(audioUri))) {
                                cacheItem = audioCacheService.getItem(audioUri);
                                if (cacheItem.cached) {
                                    // A file counts only when the record names one and that name
                                    // exists under the service's file path.
                                    hasMediaFile = audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
                                            audioCacheService.getFilePath(cacheItem.fileName)
                                    ).exists();
                                    if (!hasMediaFile) {
                                        audioCacheService.setDownloaded(audioUri, false);
                                        anyItemCacheStateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    hasMediaFile = audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
                                            audioCacheService.getFilePath(cacheItem.fileName)
                                    ).exists();
                                    if (hasMediaFile) {
                                        audioCacheService.setDownloaded(audioUri, true);
                                    } else {
                                        audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    anyItemCacheStateChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when NetworkState.isWifi is
                                // true, and only if they are downloadable and not live.
                                if (isWiFiOrEthernet && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming becomes STOPPED
                                    // unless it is the service's current item on this playlist.
                                    if (!hasSelectedTrack || !isSelectedAudioItem) {
                                        // Change PLAYING or STREAMING to STOPPED.
                                        audioCacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                                        anyItemCacheStateChanged = true;
                                    }
                                }
                            }

                            // The current row is marked from the service's live state; a stopped
                            // service leaves the row's mark unchanged.
                            if (hasSelectedTrack && isSelectedAudioItem) {
                                if (audioService.isPlaying()) {
                                    boolean streaming = audioService.isStreaming();
                                    audioCacheService.setState(
                                            audioUri,
                                            streaming
                                                    ?
                                                    CacheItem.CacheState.STREAMING
                                                    :
                                                    CacheItem.CacheState.PLAYING
                                    );
                                    anyItemCacheStateChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
                                    anyItemCacheStateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Not connected to the player; only check the cached files.
                    int itemCount = playlist.size();
                    // Without the player only the file checks run, and playback marks are left as
                    // they are.
                    for (i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            audioUri = audioItem.uri;
                            if (audioCacheService.contains(audioUri)) {
                                cacheItem = audioCacheService.getItem(audioUri);

                                if (cacheItem.cached) {
                                    hasMediaFile = audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
                                            audioCacheService.getFilePath(cacheItem.fileName)
                                    ).exists();
                                    if (!hasMediaFile) {
                                        audioCacheService.setDownloaded(audioUri, false);
                                        anyItemCacheStateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    hasMediaFile = audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
                                            audioCacheService.getFilePath(cacheItem.fileName)
                                    ).exists();
                                    if (hasMediaFile) {
                                        audioCacheService.setDownloaded(audioUri, true);
                                    } else {
                                        audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    anyItemCacheStateChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // The Boolean result goes to onPostExecute on the main thread.
            return new Boolean(anyItemCacheStateChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled meanwhile.
         */
        @Override
        protected final void onPostExecute(Object result) {
            RecyclerView.Adapter adapter;


            if (!isCancelled()) {
                if (((Boolean) result).booleanValue()) {
                    if (radio.recyclerView != null) {
                        adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
