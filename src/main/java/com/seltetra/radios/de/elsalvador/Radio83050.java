/*
 * Shows a radio playlist in a list, plays it through a bound audio service and keeps each row's
 * download and playback state in step with a bound cache service. The list is built directly from
 * resource arrays, or, when it is expandable, it is loaded or expanded by a playlist manager
 * service that answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * both services and registers three receivers. onStop cancels the sync task, unbinds, unregisters,
 * and saves the playlist file when the list is expandable. Button taps, row clicks and context
 * menu entries mostly become intents for the audio service, and AudioServiceReceiver updates the
 * title, time text, seek bar and play/pause buttons from its state broadcasts. Shuffle and repeat
 * modes are set on both this playlist and the service's playlist, and are stored in shared
 * preferences so a reloaded playlist gets them back.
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
 * Activity for playing the audio tracks and live streams of a playlist.
 * 
 * The activity uses the AudioService class to play the audio, defining a service connection for
 * that purpose.
 */
public class Radio83050 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Index into StationNames, where -1 means none has been chosen yet; onCreate then replaces it
     * with StationNames.getDefaultIndex. The station name at this index is the share text used
     * when no track text can be built.
     */
    int stationIndex = -1;
    /**
     * Our control buttons.
     */
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Both views are looked up lazily by setTrackTitle and setTimeText. onStop nulls
     * trackTitleView so the next title update finds it again, and playTrack nulls it so that
     * updateUi rewrites the title.
     */
    private TextView trackTitleView, timeCurrent;
    /**
     * Found through findViewById only when a state or position broadcast arrives; onStop nulls it,
     * and while it is null progressUpdater posts itself on timeCurrent instead.
     */
    private SeekBar seekBar;
    /**
     * Root view of the track info dialog, created in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState; it stays null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Expected to exist in the layout: onCreate configures it without a null check, and several
     * handlers read its adapter directly.
     */
    protected RecyclerView recyclerView;
    /**
     * savePosition stores the first completely visible position taken from this manager, and
     * refreshList scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Background color for the control bar, set by onToolbarSwatchReady only when the swatch
     * reports a color other than -1.
     */
    private int toolbarColor;
    /**
     * Starting text color, replaced by applyToolbarColors with the swatch text color or the
     * toolbar theme's text color; the play, pause and stop icons are tinted with it.
     */
    private int textColor = -536870913;
    /**
     * applyToolbarColors first sets this to textColor, then replaces it with the toolbar theme's
     * accent color when that theme attribute resolves.
     */
    private int accentColor = -536870913;

    /**
     * The list shown in the RecyclerView. It can be swapped for the service's own Playlist object
     * when the two match, and it is replaced when the playlist manager reports a loaded or
     * expanded list.
     */
    private Playlist playlist;

    /**
     * True when the track type and file arrays call for expansion. The list then comes from the
     * playlist manager rather than being built in onCreate, it is saved in onStop, and onRestart
     * may expand or reload it.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to be played once both the list and the service exist; onCreate clears it,
     * and refreshList or the service connection clears it again after acting on it.
     */
    private boolean needsAutoPlay;

    private AudioService audioService;
    /**
     * onStop unbinds when either flag is set, because an unbind is needed as soon as bindService
     * has been called, even before onServiceConnected runs.
     */
    private boolean serviceBound = false; // true if connected, false if not
    private boolean bindRequested = false; // true if binding to service

    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop, so none is registered twice at the same time.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Last text passed to setTrackTitle, kept across recreation. Comparing it with the no_track
     * string decides whether a stop, or a text change while stopped, blanks the title.
     */
    private String statusText;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh create only, -1
     * meaning none. refreshList or onServiceConnected acts on it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Rotation of the default display captured in onCreate; it stays -1 when that display is null.
     */
    private int rotation = -1;

    /**
     * These three flags decide whether the ringtone, notification and alarm entries appear in the
     * row context menu, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Decides whether the share entry, group 4, appears in the row context menu and whether
     * choosing it does anything.
     */
    private boolean shareAllowed = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false
     * the item is removed from the menu.
     */
    private boolean showShareIcon = true;

    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
     * saved across recreation, so the menu looks the same after rotation.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once refreshItem is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Null while the menu is not built or the refresh item was removed; starting or stopping the
     * animation then only updates startProgressWhenReady.
     */
    private MenuItem refreshItem;

    /**
     * Bound cache service; null until cacheConnection connects and again after onStop or a
     * disconnect. While it is null, context menu actions send intents to the cache service
     * instead.
     */
    private AudioCacheService cacheService;

    /**
     * Holds the result of bindService, so onStop unbinds only a binding that was actually made.
     */
    private boolean cacheBound;

    private CacheSession cacheObserver;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Phase of the blinking time text while paused; it starts false, so the first tick hides the
     * text.
     */
    private boolean blinkOn = false;

    /**
     * A pending sound request kept across the permission dialog, the runtime prompt and the write
     * settings screen: 1 ringtone, 2 notification, 3 alarm, paired with the playlist index. Both
     * go back to -1 after each outcome.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * At most one sync task is kept here: updateCacheState cancels the old one before starting a
     * new one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * URI of a live stream whose info lookup returned no metadata. isNewHtml compares against it
     * so that stream is not queried again, and it is saved and restored under the LastBad7Html
     * key.
     */
    volatile String lastBadHtml;

    /**
     * Texts for the track info dialog, written by setTrackInfo, read by onPrepareDialog and
     * carried across recreation through the instance state bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True while the track info dialog should be visible. Its OK button and cancel clear it, and
     * after recreation it makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the description area. It is saved only while the dialog shows and
     * restored by posting scrollTo after layout.
     */
    int trackInfoScrollY;
    /**
     * Static, so every instance of this activity shares them; activityChecker answers
     * isParentReachable.
     */
    private static boolean ready = true;
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

    /**
     * One Toast reused by showToast, so a new message replaces the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Obtained in onCreate. All three receivers are registered through it, so they only get
     * broadcasts sent through the local broadcast manager in this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in each
     * onPause.
     */
    private boolean retainingInstance;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected String getActivityTitleForAnalytics() {
        // Analytics uses the same title string that onCreate puts on the toolbar.
        return getString(R.string.Radio83050_activity_title);
    }

    /**
     * Creates a text string describing the "current" track based on the specified AudioItem,
     * suitable for sharing.
     *
     * @param item the AudioItem to use as the basis for the text.
     * @return a text string describing the item.
     */
    private String getNowPlayingText(AudioItem item) {
        // Builds share text from one item. Example: title Song, artist Band, year 1999, no album,
        // and a remote item with uri U give Song (Band, 1999) U, which is then wrapped in
        // listening_to. A null item, or one with neither title nor uri, yields an empty string.
        String text = "";
        if (item != null) {
            String title = item.title;
            // Without a title the text is the bare uri, with no details and no parentheses.
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                String itemText = title;
                // Details go in parentheses in the order album, artist, year, separated by commas.
                // Empty fields are skipped, and when all three are empty no parentheses are
                // written.
                if (haveAlbum || haveArtist || haveYear) {
                    itemText += " (";
                    if (haveAlbum) {
                        itemText += album;
                        if (haveArtist) {
                            itemText += ", " + artist;
                        }
                        if (haveYear) {
                            itemText += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            itemText += artist;
                            if (haveYear) {
                                itemText += ", " + year;
                            }
                        } else if (haveYear) {
                            itemText += year;
                        }
                    }
                    itemText += ")";
                }
                // Only remote items get their uri appended, after one space; local items are
                // described by title and details alone.
                if (item.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
                text = itemText;
            }
        }
        // A non-empty result is passed through the listening_to format string; an empty detail
        // text is returned as it is.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Verifies the app has permission to write to external storage.
     *
     * @param requestId an arbitrary int value used as the request code.
     * @param index the index of the selected item.
     */
    private void checkStoragePermission(final int requestId, final int index) {
        // The request is recorded before any branch, so the dialog callbacks,
        // onRequestPermissionsResult and onActivityResult can tell which sound type and which item
        // to set.
        pendingType = requestId;
        pendingIndex = index;
        // requestId doubles as the runtime permission request code, which is how
        // onRequestPermissionsResult maps its cases 1, 2 and 3 back to a ringtone type.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // We've been denied once before. Explain why we need the permission, then ask
                // again.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is read at click time; it still holds the requestId
                                // passed in, unless another request replaced it while the dialog
                                // was open.
                                ActivityCompat.requestPermissions(Radio83050.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel, or any other button, drops the pending request so a later
                            // result does not act on it.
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
                // We've never asked before. Just ask now.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        } else {
            // We already have permission.
            switch (requestId) {
                // Permission is already granted, so the request runs at once. Codes other than 1,
                // 2 and 3 set nothing, and the pending values are cleared either way.
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission result carries no item index, so the index kept in pendingIndex is used.
        // An empty grantResults array, as when the prompt is interrupted, counts as a denial.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Request codes other than the three sound types belong to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those handed to the base class.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the playlist manager to load the stored playlist, if it isn't older than the given age.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // Send an Intent to the Radio83050_PlaylistManager IntentService to load the playlist.
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83050.PlaylistManager.action.LOAD", null,
                this, Radio83050_PlaylistManager.class);
        // The file name and maximum age travel as extras. The reply arrives in
        // PlaylistManagerReceiver, where PLAYLIST_LOADED installs the list and PLAYLIST_NOT_LOADED
        // starts an expansion from resources.
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83050_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives status messages from the AudioService. Causes the UI to update to reflect the new
     * state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // If we're not playing a playlist, ignore this notification.
            String action = intent.getAction();
            // Broadcasts are ignored unless the service's playlist matches this one, including
            // while the service is not connected yet, so playback started elsewhere leaves this
            // screen as it is.
            if (!isPlayingPlaylist()) {
                return;
            }
            String state;
            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                /*
                 * This tells us we've switched tracks, or started or stopped playing.
                 */
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the state extra is missing or is not a PlaybackState
                // name, so the service has to send one of that enum's names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // The state has changed to Stopped. Take the appropriate actions.
                        if (seekBar == null) {
                            // Looked up again here because onStop drops the reference.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track text,
                        // which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        /*
                         * This tells us we've started playing an item and should update our title bar
                         * accordingly
                         */
                        if (audioService != null) {
                            // Preparing resets the display for the new item: title from the
                            // service, pause button shown, blinking stopped, seek bar and time at
                            // zero.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        /*
                         * Update our controls to reflect the change
                         */
                        updateControls(true);
                        /*
                         * Stop the blink timer and make sure the time view is enabled.
                         */
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        /*
                         * If we have the seek bar, set its progress to zero
                         */
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        /*
                         * Set the time text to zero
                         */
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // updateUi refreshes the title and time and restarts the progress updater
                        // that ticks once a second.
                        updateUi();
                        updateControls(true);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the time text until
                        // another state arrives.
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Any state change redraws every row and starts a new cache sync pass, so the
                // per-row playing, paused and stopped marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The position goes to the seek bar when there is one, and in both cases to
                    // the time text through TimeFormatter.
                    int pos = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                /*
                 * Somethings changing its now-playing text, so update the title bar to reflect
                 * it.
                 */
                String text = intent
                        .getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track string. Non-empty text becomes a blank
                // title when the service is stopped and the title is not already the no_track
                // text.
                if (text != null && text.length() != 0) {
                    /*
                     * If we're stopped and our status text isn't the "no track" text, clear the
                     * title instead of showing the new text.
                     */
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do now.
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title; an error broadcast without one
                // leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives status messages from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do now.
            } else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do now.
            }
        }
    }

    /**
     * Receives status messages from the PlaylistManager. Updates the playlist when it's been
     * loaded or expanded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.Radio83050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, because it must compare the service's
                // list with the old one. It is true when the service holds no playlist or holds
                // this one, and false when there is no service.
                boolean audioPlaylistWasCurrent = audioService != null ?
                        (audioService.getPlaylist() == null || audioService.getPlaylist()
                                .matches(playlist)) : false;
                // A reloaded playlist starts with the stored repeat mode (OFF when none is stored)
                // and with the shuffle mode from currentShuffleMode(). Any mode on the stored
                // playlist is overwritten.
                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                // setRepeatMode stores RepeatMode names, so valueOf reads them back; any other
                // stored value would make it throw.
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The loaded list is handed over through a static on the manager class; when it is
                // null, this broadcast changes nothing.
                Playlist newPlaylist = Radio83050_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing with the service first lets the new list keep the service's current
                    // track before the adapter shows it and the file is saved.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    savePlaylistFile();
                    // The service gets the new list only if it was playing the old one or had
                    // none, so playback of another playlist is left alone.
                    if (audioPlaylistWasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateUi();
                    // A reload while paused starts the blinking time text again, which updateUi
                    // does not do.
                    if (audioService != null && isPlayingPlaylist() && audioService
                            .getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio83050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so the list is rebuilt by expansion, which
                // also starts the refresh animation.
                expandPlaylist();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same hand-over as PLAYLIST_LOADED, but without updateUi and without saving
                // here, because expandPlaylist already asked the manager to save after expanding.
                boolean audioPlaylistWasCurrent = audioService != null ?
                        (audioService.getPlaylist() == null || audioService.getPlaylist()
                                .matches(playlist)) : false;
                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Radio83050_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (audioPlaylistWasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the refresh animation even when no playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.seltetra.radios.de.elsalvador.Radio83050.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do now.
            } else if ("com.seltetra.radios.de.elsalvador.Radio83050.PlaylistManager.broadcast.ERROR".equals(action)) {
                String str_status = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (str_status != null) {
                    // A missing status is ignored; a present one must be a PlaylistStatus name or
                    // valueOf throws. Of the statuses handled here, only ERROR_EXPANDING changes
                    // the screen, by stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(str_status);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Synchronizes the playlist with the AudioCacheService, so media items being downloaded (or
     * cached in local storage) show appropriate status in the display list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose fields are read from the background thread. Each run reads its
         * playlist and its services once.
         */
        Radio83050 activity;

        /**
         * Goes through the playlist items in the background, fixes cache states that no longer
         * apply, starts queued downloads when online and marks the playing item.
         */
        @Override
        protected Object doInBackground(Object... args) {
            // Runs off the UI thread. It corrects cache entries whose file is gone or whose storage
            // is not mounted, starts queued downloads when online, and marks the playing
            // track. It returns TRUE only if some entry changed, so the list is redrawn only then.
            Playlist playlist = activity.playlist;
            // These fields are read once at the start, so changes the UI thread makes later do not
            // affect this pass.
            AudioCacheService cache = activity.cacheService;
            AudioService audioService = activity.audioService;
            boolean updated = false;
            if (playlist != null && cache != null) {
                // While external storage is not mounted, every cached entry is treated as having
                // lost its file.
                boolean allowCacheUse = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean isOnline = NetworkState.isAvailable();
                if (audioService != null) {
                    boolean isPlaying = playlist.matches(audioService
                            .getPlaylist());
                    // playItem is the service's current item only when the service plays this
                    // playlist; otherwise it is AudioItem.empty(), and isPlaying also guards the
                    // track checks below.
                    AudioItem playItem = isPlaying ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = playlist.size();
                    // Cancellation is checked before each item, so updateCacheState and onStop can
                    // cut a pass short.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isTrack = item.isSameAs(playItem);
                            if (cache.contains(url)) {
                                CacheItem cacheItem = cache.getItem(url);
                                // If storage is not mounted, or the file doesn't exist, fix it.
                                if (cacheItem.cached) {
                                    boolean delItem = true;
                                    if (allowCacheUse && cache != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String filePath = cache
                                                .getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            delItem = false;
                                        }
                                    }
                                    // Example: a cached entry whose file was deleted reaches here
                                    // with delItem still true, so setDownloaded(url, false) runs
                                    // and the pass reports an update.
                                    if (delItem) {
                                        cache.setDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean delItem = true;
                                    if (allowCacheUse && cache != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String filePath = cache
                                                .getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            delItem = false;
                                        }
                                    }
                                    if (delItem) {
                                        cache.setState(url,
                                                CacheItem.CacheState.NONE);
                                    } else {
                                        cache.setDownloaded(
                                                url, true);
                                    }
                                    updated = true;
                                }
                                // The state comes from the cacheItem fetched at the start of this
                                // iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only while online, and only when
                                // the item is downloadable and not a live stream; starting a
                                // download does not count as an update.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A row marked playing or streaming that is no longer the
                                    // service's current track of this playlist goes back to
                                    // STOPPED.
                                    if (!isPlaying || !isTrack) {
                                        cache.
                                                setState(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while audio runs and
                            // PAUSED while paused; in any other service state, continue skips
                            // marking an update.
                            if (isPlaying && isTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cache.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    cache.setState(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // If the player is not active, only fix cache states that no longer apply.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cache.contains(url)) {
                                CacheItem cacheItem = cache.getItem(url);
                                if (cacheItem.cached) {
                                    boolean delItem = true;
                                    if (allowCacheUse && cache != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String filePath = cache
                                                .getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            delItem = false;
                                        }
                                    }
                                    // In this branch continue skips the update flag when the
                                    // cached file is still there; every repair that does happen
                                    // sets it.
                                    if (delItem) {
                                        cache.setDownloaded(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean delItem = true;
                                    if (allowCacheUse && cache != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String filePath = cache
                                                .getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            delItem = false;
                                        }
                                    }
                                    if (delItem) {
                                        cache.setState(url, CacheItem.CacheState.NONE);
                                    } else {
                                        cache.setDownloaded(url, true);
                                    }
                                } else {
                                    // Entries in any other state are left untouched and do not
                                    // count as an update.
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                if (activity.cacheService != null);
            }
            // Boxes the result for onPostExecute, which redraws the list only when it is TRUE.
            return new Boolean(updated);
        }

        /**
         * Nothing to undo here: a cancelled pass simply never redraws the list.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object retval) {
            // Runs on the UI thread. The isCancelled check stops a pass cancelled after finishing
            // its work from redrawing.
            Boolean updated = (Boolean) retval;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Receives status messages from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Called when the user clicks on a list row.
     *
     * @param position the position of the clicked item.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            /*
             * Start playing that song
             */
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Creates a context menu, customized to the selected item.
     *
     * @param menu the context menu being created.
     * @param position the selected item's position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries use the group id for the action and the item id for the row position, which
        // onContextItemSelected reads back. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the allowed sound and share entries under a generic
                // header; their handlers then report that the item could not be read.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device that hasPhone reports as having telephony.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when the user selects an item from a context menu.
     *
     * @param item the selected menu item.
     * @return true if the item was handled, else false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        // The item id carries the playlist position; -1 marks an entry that is not tied to a row,
        // so it goes to the base class.
        int which = item.getItemId();
        if (which == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // lookup for trackInfoItem.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(which);
                    if (ai != null) {
                        ai.type.isLiveStream();
                        trackInfoItem = ai;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Each sound type first needs the write settings permission, then the storage
            // permission; both routes end in setRingtone for this position.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, which);
                    } else {
                        requestWriteSettings(1, which);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, which);
                    } else {
                        requestWriteSettings(2, which);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, which);
                    } else {
                        requestWriteSettings(3, which);
                    }
                }
                break;
            // With no text from the item, the share text falls back to listening_to with the
            // station name; the send activity starts only when an intent was built.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(which);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // The play request for this row is wrapped in a PendingIntent and handed to the
            // download call as its autoplay intent, together with a PendingIntent for loading the
            // saved playlist file.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(which);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents apart
                        // from ones built earlier for other rows.
                        int intentId = IdGenerator.next();
                        Playlist plist = playlist;
                        String title = ai.title;
                        Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", which);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                        if (plist != null) {
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", plist.id);
                        }
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio83050_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio83050_PlaylistManager.createLoadIntent(this, "Radio83050_playlist.json");
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, intentId, playIntent, 0);
                        // Without a PendingIntent nothing is downloaded, and the toast reports
                        // that the audio service cannot be started.
                        if (pendingPlay == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent carrying the autoplay extras.
                        if (cacheService != null) {
                            cacheService.download(ai.uri, false, true, pendingPlay);
                        } else {
                            intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Queues a download without playback, under the same downloadable and non-live
            // conditions.
            case MENU_GROUP_QUEUE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(which);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(ai.uri);
                        } else {
                            intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Stopping a download needs the bound cache service; without it this choice does
            // nothing.
            case MENU_GROUP_STOP_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem ai = playlist.getItem(which);
                    if (ai != null) {
                        cacheService.cancelDownload(ai.uri);
                    }
                }
                break;
            // Both entries play the row exactly as a click on it does.
            case MENU_GROUP_START:
            case MENU_GROUP_PLAY:
                playTrack(which);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this playlist and the row is its
            // current track.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(which)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(which)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // Reset sets the cache count for the row's uri back to 0, stopping playback first if
            // the row is the service's current track of this playlist. Rows are redrawn only when
            // something was reset.
            case MENU_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setCount(playlist.getUri(which), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setCount(playlist.getUri(which), 0);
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
            // Deletes the cached copy through the bound service or, while it is not bound, through
            // a DELETE intent.
            case MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(which);
                    if (ai != null) {
                        if (cacheService != null) {
                            cacheService.delete(ai.uri);
                        } else {
                            intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", ai.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Unknown groups go to the base class; every handled group returns true even when its
            // conditions kept it from acting.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Attempts to set the specified entry from the playlist as the default ringtone, notification
     * sound, or alarm sound.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        // External storage must be mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Get the current playlist entry.
            AudioItem item = null;
            // Past the storage check, a playlist, a valid index with a non-null item, a type that
            // is not a live stream and, for ringtones, a phone are all needed; each failure ends
            // in a toast.
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set Live streams. Inform user.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Send an Intent to SetRingtoneService to set the ringtone.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, its playlist folder and the sound type go to
                        // SetRingtoneService, whose result comes back through SetRingtoneReceiver.
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Indicates whether this method is running on a device that has a radio other than Wi-Fi.
     * Main objective is to determine whether setting the ringtone should be allowed.
     *
     * @return true if a radio other than Wi-Fi is found, else false.
     */
    private boolean hasPhone() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone, so the result is false only when the
        // phone type is known to be none.
        if (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Returns the name of the specified ringtone type ("ringtone", "notification sound", or
     * "alarm sound")
     *
     * @param type either RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or
     *            RingtoneManager.TYPE_ALARM.
     * @return the name of the specified type.
     */
    private String getTypeName(int type) {
        int stringResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
               stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are accepted, and the callers here pass one
                // of them.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResId);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key material.
        return activityChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when user clicks one of our control buttons.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();
            // Play hands this playlist to the service and starts its current index, or 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the list is redrawn, with
                // nothing played.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                        playlist.next(reason);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from currentShuffleMode, which
                // reads the stored preference first, and confirms with a toast.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(mode, message);
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(mode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the mode
                // counts as OFF, so the first tap picks ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a back press
     * or an outside tap reaches the cancel listener instead.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener btnListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, btnListener)
                .setNegativeButton(android.R.string.cancel, btnListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestWriteSettings(final int requestId, final int index) {
        // The request is kept until the user comes back from the system settings screen, where
        // onActivityResult resumes it.
        pendingType = requestId;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write settings page for this package; request code 50 is what
                        // onActivityResult looks for.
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

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for this permission, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Result of the write settings request.
        if (requestCode == 50) {
            // The result code is not consulted; the permission is checked again. When it is
            // granted, the pending request moves on to the storage permission step; otherwise it
            // is dropped.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    checkStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83050_activity_title);

        /*
         * Find the player control view stub. Set its resource to the player controls
         * used by this activity. Inflate it so it can be found below.
         */
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub gets the radio control layout before inflation, and NO_ID leaves the inflated
        // root with its own id; the buttons below can only be found after this.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are wired after the stub is inflated, and any button missing from the layout is
        // skipped.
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

        /*
         * This is where our playlist associated views are
         */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout manager set here is the one savePosition and refreshList use for the scroll
        // position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the station index.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        // True when a track info lookup was in progress when the state was saved; together with
        // showingTrackInfo it makes the playlist load below use a zero max age.
        boolean fetchingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                fetchingInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved status text goes back onto the title at once.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh create, so recreation after a rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;
        // When the manager is not already loading, an expandable playlist is requested from the
        // manager; otherwise the list is built right here from the resource arrays and shown.
        if (!Radio83050_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83050_track_types,
                    R.array.Radio83050_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the usual maximum age; 0 is passed while a track info
                // dialog is shown or being fetched.
                loadPlaylist(!showingTrackInfo && !fetchingInfo ? 86400000L : 0L);
            } else {
                // Built from the file, title, description and type arrays, with the stored or
                // current shuffle mode and repeat OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio83050/radio_playlist_416339_432666_83050";
                expander = expander.fromResources(this, R.array.Radio83050_track_files,
                        R.array.Radio83050_track_titles,
                        R.array.Radio83050_track_descriptions,
                        R.array.Radio83050_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A load is already running, so no new request is made and its broadcast will deliver
            // the list. The expandable flags are only worked out on a fresh create, since
            // otherwise they were restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio83050_track_types,
                        R.array.Radio83050_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio83050_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager
                .loadBanner(this,
                        (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means no swatch color yet, so the toolbar theme's text color is used.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The info view is kept in trackInfoView so onPrepareDialog can fill it each time; OK
            // and cancel both clear showingTrackInfo.
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog, when a lookup is running, cancels it, forgets
                // the item and removes the dialog so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Context menu group IDs.
     */
    private final static int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Group ids 11 to 19 select download and playback actions in onContextItemSelected; they
     * differ from the sound and share groups 1 to 4 and from the track info group 6.
     */
    private final static int MENU_GROUP_DOWNLOAD = 11;

    private final static int MENU_GROUP_QUEUE_DOWNLOAD = 12;

    private final static int MENU_GROUP_STOP_DOWNLOAD = 13;

    private final static int MENU_GROUP_START = 14;

    private final static int MENU_GROUP_PLAY = 15;

    private final static int MENU_GROUP_PAUSE = 16;

    private final static int MENU_GROUP_STOP = 17;

    private final static int MENU_GROUP_RESET = 18;

    private final static int MENU_GROUP_DELETE_DOWNLOAD = 19;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The options menu comes from radio_list_options_menu; share and refresh are then kept or
        // removed.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareIcon) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured only when the refresh action is wanted, and a deferred animation
        // starts now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.share) {
            // Share text prefers the service's track: listening_to wraps its now-playing text
            // unless that is empty or the no_track text, and a remote item's uri is appended after
            // one space.
            String nowPlayingText = "";
            if (audioService != null && audioService.hasTrack()) {
                String songText = audioService.getNowPlayingText();
                if (songText != null && songText.length() > 0
                        && !songText.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, songText);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a service track, the playlist's current item is described by
                // getNowPlayingText.
                nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
            }

            String text = nowPlayingText;

            // An empty text falls back to listening_to with the station name.
            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        StationNames.getName(this, stationIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            // The repeat entries set the mode without a toast and are ignored when there is no
            // playlist.
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                String message = null;
                setRepeatMode(mode, message);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                String message = null;
                setRepeatMode(mode, message);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                String message = null;
                setRepeatMode(mode, message);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle entries apply even without a playlist but leave handled false, so the
            // item is also offered to the base class.
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            String message = null;
            setShuffleMode(mode, message);
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            String message = null;
            setShuffleMode(mode, message);
        } else if (id == R.id.refresh) {
            // The scroll position is saved before the list is rebuilt so refreshList can restore
            // it.
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.goto_current_track) {
            // This entry only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    /**
     * The mode goes onto this playlist and the service's playlist, then into the PLAYLIST_MODE
     * preference that currentShuffleMode reads first; commit writes it synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through its setter and this playlist directly, and REPEAT_MODE
        // is stored for the playlist receiver to read back after a reload; a null or empty message
        // shows no toast.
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void expandPlaylist() {
        // A playlist with name, source, modes and owner set is handed to the manager through a
        // static, and the intent carries the resource array ids to expand from and asks for a save
        // afterwards.
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83050.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83050_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio83050/radio_playlist_416339_432666_83050";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio83050_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83050_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83050_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83050_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83050_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83050_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation ends when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again when a delayed ad load is signalled.
        super.onDelayedAdLoad();
        AdManager
                .loadBanner(this,
                        (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved on each pause for refreshList to restore.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Ticks once a second while audio plays: it shows the position and reposts itself only while
     * isPlaying stays true, so pausing or stopping ends the chain. It posts on the seek bar when
     * present, else on the time view, and onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time text between visible and invisible. Example: blinkOn starts false,
     * so ticks give invisible, visible, invisible. Callers that stop the timer set the text back
     * to VISIBLE themselves.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_SHOW_TRACK_INFO:
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                        : getString(R.string.track_has_no_title));
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section shows its heading, divider and text only when its field is non-empty;
            // otherwise all three are GONE.
            if (trackArtist != null && trackArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout, once the description has
                        // its height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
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
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // A null item reports an error through the handler and starts no lookup.
            final AudioItem item = trackInfoItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Radio83050ErrorRunnable(this));
                }
                return;
            }
            // A live stream is queried only when its uri differs from lastBadHtml; a stream
            // already known to give nothing shows empty info at once.
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    trackInfoItem = item;
                    Radio83050AudioLoadListener streamListener = new Radio83050AudioLoadListener(this, item);
                    StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                    trackInfoTask = streamTask;
                    streamTask.execute(item.uri);
                } else {
                    showTrackInfo(item, TrackInfo2.empty());
                }
            } else {
                trackInfoItem = item;
                Radio83050TrackInfoCallback listener = new Radio83050TrackInfoCallback(this, item);
                // Assets are opened through the asset manager, prefixed by the playlist folder
                // when one is set. Example: folder f and uri a.mp3 open f/a.mp3.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String sourceName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            sourceName = folder + "/" + sourceName;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(sourceName);
                        assetTask.execute(afd);
                    } catch (IOException e) {
                        // When the asset cannot be opened, the lookup is dropped and a
                        // Radio83050ShowInfoRunnable for the item is posted instead.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio83050ShowInfoRunnable(this, item));
                        }
                    }
                } else {
                    // Other items are queried by uri in the background.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(item.uri);
                }
            }
            break;
        }
    }

    /**
     * Created when the activity is constructed, which happens on the main thread, so the runnables
     * posted to it run there.
     */
    private final Handler handler = new Handler();
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on restart: an EXPANDED status expands again, a SAVED
        // one reloads with a 24 hour max age, and other statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio83050_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    private void savePosition() {
        // Stores the first completely visible row, or 0 when none is, plus the playback state and
        // current index. These go into the activity's own preferences, separate from the getPrefs
        // file.
        if (layoutManager != null) {
            int index = 0;
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending lookup item is saved so onCreate can tell that a lookup was in progress; the
        // other keys mirror the ones read in onCreate.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        // Save the state of any track info dialog.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog shows; otherwise the key is absent and
        // onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheBound) {
            // The result of bindService is kept so a failed bind is not unbound in onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        /*
         * Re-establish our AudioService broadcast receiver
         */
        if (audioReceiver == null) {
            // Receivers are registered on each start and torn down in onStop, so the screen only
            // reacts to broadcasts between those two calls.
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        /*
         * Re-establish our SetRingtoneService broadcast receiver
         */
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            // Register broadcast receiver for PlaylistManager.
            IntentFilter filter = new IntentFilter(
                    "com.seltetra.radios.de.elsalvador.Radio83050.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83050.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio83050.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // With no connected service this does nothing; onServiceConnected calls it again.
        updateUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop unless the manager is already saving.
        if (playlistExpandable && !Radio83050_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        // The sync task reads this activity's fields, so it is cancelled before the services are
        // released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // If we're currently bound or binding to the service, unbind to
        // prevent leaking service connection.
        if (serviceBound || bindRequested) {
            // unbindService is needed whenever bindService was called, whether or not the
            // connection arrived.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        /*
         * Unregister the AudioService broadcast receiver
         */
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        /*
         * Unregister the SetRingtoneService broadcast receiver
         */
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        /*
         * Unregister the PlaylistManager broadcast receiver.
         */
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blinker and the progress ticker stop here; onStart and the service
        // connection start them again.
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
        if (timeCurrent != null) {
            timeCurrent.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // View references are dropped; the lazy lookups find them again later.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Returns the shuffle mode to use for the playlist.
     *
     * @return the current shuffle mode.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        // Precedence: the stored PLAYLIST_MODE name, then this playlist's mode, then the
        // service's, then SEQUENTIAL.
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private boolean isNewHtml(String html) {
        // A null uri never counts as new; any other uri counts unless it is the last one that gave
        // no metadata.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is connected, this activity has a playlist and the service's
        // playlist matches it.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private SharedPreferences getPrefs() {
        // Named preference file holding PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", MODE_PRIVATE);
    }

    private static String getEventName() {
        // Yields radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83050.PlaylistManager.action.SAVE", null,
                this, Radio83050_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
                "Radio83050_playlist.json");
        // The playlist is handed over through the manager's static before the SAVE intent starts.
        Radio83050_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        // An AsyncTask can run only once, so each pass uses a new instance; the old one is
        // cancelled with interruption.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void startRefreshAnimation() {
        // With the menu built, the refresh item's action view is expanded; otherwise the request
        // is left for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshList() {
        // The first call creates the adapter with this activity as its click and context menu
        // listener; later calls only swap its playlist.
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio83050));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                AudioListAdapter listAdapter = (AudioListAdapter) adapter;
                listAdapter.setPlaylist(playlist);
            }
        }
        // A new cache sync pass and the saved scroll position follow every list change.
        updateCacheState();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Pending autoplay waits until both playlist and service exist. It plays when the service
        // isActive, or when it is paused on another playlist. autoPlayTrack is cleared even when
        // nothing played; with no autoplay pending the method returns here.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive()
                        || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needsAutoPlay) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive()
                        || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            needsAutoPlay = false;
        }
    }

    private void updateControls(boolean isPlaying) {
        // Pause shows only while playing this playlist, and play shows otherwise; stop is left
        // visible.
        boolean playerActive = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playerActive ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playerActive ? View.VISIBLE : View.GONE);
        }
    }

    private void updateUi() {
        // Acts only when the service plays this playlist. The title is written only when
        // trackTitleView is null, so a title set in the meantime is not overwritten on each call.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrent != null) {
                    // Removing before posting keeps a single pending progress tick.
                    timeCurrent.removeCallbacks(progressUpdater);
                    timeCurrent.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private void applyToolbarColors(int swatchTextColor) {
        // Set colors based on swatch or toolbar theme
        if (swatchTextColor != -1) {
            // A color other than -1 comes from the swatch; -1 is the no-swatch marker, so the
            // toolbar theme's text color is used if that theme attribute resolves.
            textColor = swatchTextColor;
        } else {
            int key = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (key != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, key));
            }
        }
        accentColor = textColor;
        int tKey = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tKey != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, tKey), textColor);
        }

        // Tints the controls and texts with the chosen text color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bkgColor, int textColor) {
        // A background color of -1 leaves the controls' background as it was.
        if (bkgColor != -1) {
            toolbarColor = bkgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // We've bound to our service, cast the IBinder and get
            // our local service instance.
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The binder's serviceReference supplies the service instance; later code still checks
            // audioService for null.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateUi();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, takes this one; a matching
                // one is adopted instead, so the activity and the service share one Playlist
                // object and its index. Autoplay is turned off in both cases.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((AudioListAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay requests that were waiting for the service run here, once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; bindRequested stays set, so onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // We've bound to our service, cast the IBinder and get
            // our local service instance.
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Entries from the shared cache file are merged before the service switches to this
            // activity's own cache file, and then a sync pass runs.
            cacheService.mergeFrom("audio_cache.dat");
            cacheService.setCacheFile("Radio83050_cache.dat");
            updateCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes context actions fall back to intents.
            cacheService = null;
            cacheObserver = null;
        }
    };

    private void playTrack(int track) {
        if (playlist != null) {
            // The index is set first, so the list shows the selection even when playback cannot
            // start.
            playlist.setCurrentIndex(track);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(track) : null;
        // With no adapter item at that position, or no connected service, nothing is played.
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", track);
        startService(playIntent);
        // Dropping the title view makes updateUi write the new title.
        trackTitleView = null;
        // When the service is not bound, it is bound with the play intent and updateUi is left to
        // the connection callback.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateUi();
    }

    private void setTimeText(String text) {
        // The view is looked up lazily because it may not have been found yet.
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the saved and compared value
        // stays right.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Called by the lookup helpers; the dialog work is posted to the main thread handler.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    // A live stream that returned no metadata is remembered, so a later request
                    // skips the lookup and shows empty info.
                    if (isNewHtml(item.uri) && item.type.isLiveStream()
                            && (trackInfo == null || trackInfo == TrackInfo2.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Fills in the track info dialog texts from the item and, if present, the stream metadata.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        // With metadata, the title gets the song after a blank line. Example: item title Radio and
        // song Tune give Radio, an empty line, then Tune. Without metadata the item title stands
        // alone.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
            // The shoutcast block lists online or offline status, current and unique listeners,
            // peak listeners, maximum listeners and bitrate, one per line.
            shoutcast = new StringBuilder()
                    .append(getString(trackInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners),
                            Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        // Artist, album and year are emptied here, so those dialog sections stay hidden.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Hands the given playlist to the AudioService, keeping the service's current track selected
     * when the service is already playing the same playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service already holds our current playlist object, its index is kept as
                // is. When it holds a playlist that is not the same list as the new one, the new
                // playlist is not handed over at all.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the service's own index no longer points at the item it plays, the new
                    // list is searched by item, then by uri. Example: the service's item is found
                    // at index 4 of the new list, so index 4 is selected.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also handed over when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The running track info lookup and its item; the item is saved across recreation.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;

    // The track info helpers call these while they fill the info dialog's fields
    void prepareTrackInfo() {
        // Forget the info task
        trackInfoTask = null;
    }

    void refreshControls() {
        // No lookup is pending any more
        trackInfoItem = null;
    }

    void updateTrackInfo() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    @Override
    protected void setContentView() {
        // The activity layout is audio_main.
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog id for the track info display; id 3 is the progress dialog.
     */
    final static int DIALOG_SHOW_TRACK_INFO = 2;

    private void showToast(String message) {
        // A null or empty message shows nothing.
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
}
