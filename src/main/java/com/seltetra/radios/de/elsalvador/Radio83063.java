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
 * Acts as the click listener for the play, pause and stop buttons and as the adapter's item-click
 * and context-menu listener; refreshPlaylistView passes this activity into AudioListAdapter for
 * those roles.
 */
public class Radio83063
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
                   AudioListAdapter.ContextMenuListener {

    //
    // Constants
    //

    private static final int SET_ACTIVITY_REQUEST_CODE = 50;

    // Sound types, also used as permission request codes
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * Because the sound types double as permission request codes, onRequestPermissionsResult
     * switches on them to choose the RingtoneManager type, so these values must not collide with
     * any other request code this activity passes to requestPermissions.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 3;

    // Context menu groups
    private static final int MENU_RINGTONE = 1;
    /**
     * In onContextItemSelected the group id chooses the action and the item id carries the track
     * position in the playlist, so one group constant serves every row.
     */
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_TRACK = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_DELETE_FILE = 19;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog shown while a track info lookup runs; onPrepareDialog starts the lookup
     * for it, and showTrackInfo removes it before showing DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_FETCHING_TRACK_INFO = 3;

    //
    // Analytics
    //

    private static String getAnalyticsEventName() {
        // Lowercases the activity type and appends a suffix, so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    //
    // Variables
    //

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" argument.
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

    /**
     * Last text given to setTrackTitle; it is kept even when the title view is missing, saved
     * under "StatusText", and compared against the no_track string by the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers before the title is cleared.
     */
    private String statusText;

    // Color of the toolbar
    private int toolbarColor;

    // Services, Receivers
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart and again when the connection arrives;
     * onStop unbinds only when it is true, so a cache bind is never undone twice.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache connection arrives and again after onStop or a disconnect; the menu
     * actions then fall back to sending intents to AudioCacheService, and CacheSyncTask changes
     * nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The single sync task that may be running; updateCacheState cancels it before starting a new
     * one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills its fields and onSaveInstanceState
     * reads the scroll position from it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog; saved in onSaveInstanceState, reapplied by
     * onPrepareDialog after layout, and reset to 0 when new info is shown so it opens at the top.
     */
    int trackInfoScrollY;
    /**
     * These strings feed onPrepareDialog; fillTrackInfo sets artist, album and year to empty
     * strings, so for info it fills those three sections are hidden and only title, stream
     * statistics and description can show.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; MENU_TRACK_INFO sets it before showDialog so
     * onPrepareDialog knows what to load. It is saved as "GettingTrackInfo", and after recreation
     * a non-null value makes onCreate treat track info as still requested.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task; cancelling the progress dialog and onDestroy both cancel it, and
     * showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URI of the last live stream whose lookup produced no info; isNewHtml compares against it so
     * that stream is answered with empty info at once instead of being fetched again. It survives
     * recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the resource track list has to be expanded by
     * the PlaylistManager; it picks the load path in onCreate and onRestart and enables saving in
     * onStop.
     */
    private boolean playlistExpandable;

    // True if should start playing once the list is loaded
    private boolean autoPlayFirst;

    // If configuration is changing because of screen rotation
    private boolean configChanging;

    // UI
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaybackState to record the first fully visible row and by refreshPlaylistView
     * to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set only when refreshNeeded is true; while it is null, expandRefreshAction records the
     * request in refreshProgressPending and onCreateOptionsMenu applies it later.
     */
    private MenuItem refreshMenuItem;

    // True if should expand the menu option when menu is ready
    private boolean refreshProgressPending;

    // Whether to show the "refresh" menu option
    private boolean refreshNeeded;

    // True if track info is showing
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows; it can be replaced by a loaded or expanded list from the
     * PlaylistManager and by the service's own playlist when that has the same content.
     */
    private Playlist playlist;

    private CacheSession progressRefresher;

    /**
     * Looked up lazily by the broadcast handlers and set back to null in onStop; progressUpdater
     * updates either this bar or only the time text, depending on whether it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The control buttons are looked up lazily and cached; onCreate attaches this activity as
     * their click listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Identifies the app name used in share texts
    int appLabelRes = -1;

    // Sound type and track waiting for a permission to be granted
    private int pendingSoundType = -1;
    /**
     * Together with pendingSoundType, remembers a sound assignment across the permission dialog or
     * the settings screen; -1 means none, and every outcome path resets both to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Replaced in onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Used to avoid multiple Toast messages queueing up
    private Toast toast = null;

    /**
     * Starting tint values until applyThemeColors replaces iconColor with a theme accent or the
     * swatch text color, and accentColor with the theme text color.
     */
    private int iconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    // True if the audio service is bound
    private boolean serviceBound = false;

    // True if the audio service has been requested
    private boolean serviceBindRequested = false;

    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the handlers in
     * onContextItemSelected; with the values set here only the share entry and track info entry
     * are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Toggled by the blinker on each tick, so the time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean timeVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it from info-task callbacks run where views and dialogs can be touched.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    // Track to play once the playlist is ready, or -1
    private int autoPlayTrackIndex = -1;

    //
    // Private methods
    //

    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text for an item. Example: title "Song", empty album, artist "A", year
        // "1999" gives "Song (A, 1999)"; a shareable URI is then appended after a space, and the
        // whole is wrapped in the listening_to string. A null item, or an empty title with no URI,
        // yields "" unwrapped.
        String text = "";
        
        if (item != null) {
            String track = item.title;

            // With no title the URI alone is used, without the shareable check the titled branch
            // applies.
            if (track == null || track.length() <= 0) {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
            else {
                String album = item.album;
                String artist = item.artist;
                String genre = item.year;
                // The parenthesised part lists album, artist and year (held in genre) in that
                // order, separated by commas, skipping empty values; with none present no
                // parentheses are added.
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);

                if (hasAlbum || hasArtist || hasGenre) {
                    track += " (";

                    if (hasAlbum) {
                        track += album;

                        if (hasArtist) {
                            track += ", " + artist;
                        }

                        if (hasGenre) {
                            track += ", " + genre;
                        }
                    }
                    else {
                        if (hasArtist) {
                            track += artist;

                            if (hasGenre) {
                                track += ", " + genre;
                            }
                        }
                        else if (hasGenre) {
                            track += genre;
                        }
                    }

                    track += ")";
                }

                text = track;

                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    
                    text = text + item.uri;
                }
            }
        }

        // An empty result is returned as it is, so callers can detect it and substitute the
        // station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Records the request first so the permission callbacks can find the track. If storage write
     * permission is missing it either shows a rationale dialog or asks directly, using soundType
     * as the request code, and returns; onRequestPermissionsResult then finishes the job. With
     * permission granted it maps the sound type to a RingtoneManager type and starts the service.
     */
    private void setTrackAsSound(int soundType, int index) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = index;

        int writeExternalPermission = ContextCompat.checkSelfPermission(this,
                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writeExternalPermission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog only asks again on OK; any other button or a cancel drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            ActivityCompat.requestPermissions(Radio83063.this,
                                                       new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                       pendingSoundType);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // The sound type is the request code, and onRequestPermissionsResult reads the
                // track from pendingTrackIndex, which is why both were stored above.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }

            // Returning here leaves the pending values set for the permission callback to use.
            return;
        }

        // A sound type other than the three known ones starts nothing; the pending values are
        // still cleared below.
        switch (soundType) {
            case SOUND_TYPE_RINGTONE: {
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case SOUND_TYPE_NOTIFICATION: {
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case SOUND_TYPE_ALARM: {
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
            }

            default: {
                break;
            }
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    // Asks the PlaylistManager service to load the saved playlist.
    private void loadPlaylist(long maxAgeMillis) {
        // The maxAgeMillis value limits how old a saved playlist may be and still be used;
        // onCreate passes 0 when track info is pending. The result comes back as a PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Radio83063_PlaylistManager.class);

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83063_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears trackInfoLoader and pendingTrackItem at once, so a later cancel of the progress
     * dialog finds no loader and does nothing. The dialog work is posted to the handler because
     * this can be called from an info task callback.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The fields are filled before showDialog because onPrepareDialog reads them
                    // when the dialog is shown.
                    removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream lookup that returned no info records the URI, so the next
                    // request for it skips the network in onPrepareDialog and shows empty info
                    // straight away.
                    if (isNewHtml(item.uri) && item.type.isLiveStream()
                            && (trackInfo == null || trackInfo == TrackInfo2.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * With real info, the song title is appended after two line breaks and a stream summary is
     * built one line each for status, current and unique listeners, peak, maximum and bitrate;
     * status 0 picks the offline string and any other value the online one. Without info only the
     * item title and description are used.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;

        // empty() is compared by identity, so only that shared instance counts as no info.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String nl = System.getProperty("line.separator");
            
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + trackInfo.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            
            shoutcast = getString(
                trackInfo.status != 0
                 ? R.string.metadata_status_online
                 : R.string.metadata_status_offline) + nl;
            shoutcast += getString(
                R.string.metadata_current_listeners,
                trackInfo.currentListeners,
                trackInfo.uniqueListeners) + nl;
            shoutcast += getString(
                R.string.metadata_peak_listeners,
                trackInfo.peakListeners) + nl;
            shoutcast += getString(
                R.string.metadata_max_listeners,
                trackInfo.maxListeners) + nl;
            shoutcast += getString(
                R.string.metadata_bitrate,
                trackInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click callback, which tells them apart by the which argument; the
     * cancel listener is separate because dismissing with Back calls neither button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonCallback,
                                      DialogInterface.OnCancelListener cancelCallback) {
        Context context = this;

        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonCallback)
                .setNegativeButton(android.R.string.cancel, buttonCallback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    /**
     * Shows pause only when the service is playing and holds this playlist; if the service plays
     * some other playlist, this screen still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean thisPlaylistIsPlaying = (isPlaying && isPlayingThisPlaylist());

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (thisPlaylistIsPlaying) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (thisPlaylistIsPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Returns true if the cache service has a file at the given cache path.
    private boolean cachedFileExists(String path) {
        // False when the cache service is not bound or the path is null or empty; otherwise it
        // checks the file at the path the cache service resolves.
        AudioCacheService cache = this.audioCacheService;
        return cache != null && path != null && path.length() > 0
               && new File(cache.getFilePath(path)).exists();
    }

    // Return true if the specified URL is not the same one that last resulted
    // in a bad HTML response.
    // The track info helpers (Radio83063TrackInfoCallback, Radio83063ShowInfoRunnable) call these while they fill the info dialog's fields
    static void clearTrackInfoState(Radio83063 radio) {
        // Forget the info task
        radio.trackInfoLoader = null;
    }

    /**
     * Touches no view: it only clears pendingTrackItem, the marker that a lookup is in progress.
     */
    static void refreshTrackInfoViews(Radio83063 radio) {
        // No lookup is pending any more
        radio.pendingTrackItem = null;
    }

    static void updateTrackInfoUi(Radio83063 radio) {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        radio.trackInfoScrollY = 0;
    }

    /**
     * A null URL returns false, so a stream item with no URI goes straight to empty info. Example:
     * with lastBadHtml null and url "x", the result is true.
     */
    private boolean isNewHtml(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * The positive button opens the system write-settings screen for this package with
     * SET_ACTIVITY_REQUEST_CODE; onActivityResult checks the permission again and retries using
     * the pending values stored here.
     */
    private void promptWriteSettings(int type, int trackIndex) {
        // Set variables used after returning from the settings menu
        // (see SET_ACTIVITY_REQUEST_CODE handler)
        this.pendingSoundType = type;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));

                        startActivityForResult(intent, SET_ACTIVITY_REQUEST_CODE);
                        break;
                    }

                    default: {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    // Hands the given playlist to the audio service, keeping the current track
    // if the service is playing the same content.
    private void reconcilePlaylist(Playlist newPlaylist) {
        // When the service already holds this same object, its index and state carry over as they
        // are. For a different object with the same content, the current index is repaired: if the
        // old index is -1 or points at something other than the service's current item, that item
        // is searched in the new list, first as an object and then by URI. Example: service
        // playing an item found at index 5 in the new list gives current index 5. A service with
        // no playlist simply receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.isLoggingEnabled();

                // If the service's playlist is the very object given here, its index and state
                // carry over as they are. Otherwise the new list must have the same content,
                // or the method returns and the service keeps its own playlist.
                if (oldPlaylist != newPlaylist) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = oldPlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index),
                                                              this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied from the service whenever it had a playlist, so the
                // list rows show the right state after the swap.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; one Toast is reused, with its text replaced before each
     * show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Looks the time view up lazily and ignores the call when the layout has none.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A color of -1 means derive the icon color from the toolbar theme's accent; if there is no
     * such theme, iconColor keeps its previous value. accentColor is then replaced by the theme's
     * text color when a toolbar theme exists. Finally play, pause and stop are tinted and the
     * title and time texts recolored with iconColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (resourceId != 0) {
                color = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resourceId), iconColor);
                iconColor = color;
            }
        }
        else {
            iconColor = color;
        }

        accentColor = iconColor;

        int resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (resourceId != 0) {
            Context themedContext;

            themedContext = ThemeUtils.getThemedContext(this, resourceId);
            accentColor = ThemeUtils.getTextColor(themedContext);
        }

        ImageView view = (ImageView) findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView) findViewById(R.id.track_title);

        if (trackView != null) {
            trackView.setTextColor(iconColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }

        view = (ImageView) findViewById(R.id.stop);

        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in this order: external storage mounted, playlist present, index valid, item not a
     * stream, and telephony for the ringtone type; each failure shows its own toast. On success it
     * sends the item, the playlist folder and the ringtone type to SetRingtoneService, whose
     * result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void startSetRingtoneService(int trackIndex,
                                         int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem audioItem = null;

                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                                   getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Notification and alarm sounds are allowed without telephony hardware;
                        // only the ringtone type requires it.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * playTrack and onStop set trackTitleView to null, which forces a fresh lookup here and tells
     * updateNowPlayingUi to set the title again.
     */
    private void setTrackTitle(String newStatus) {
        // Even if trackTitleView is not visible right now,
        // it can't hurt to save the text in case the view
        // is shown later.
        statusText = newStatus;
        
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(newStatus);
        }
    }

    /**
     * Takes the item from the adapter, so index is an adapter position, and needs recyclerView
     * from onCreate. It gives the service this playlist and starts the play action with the index.
     * If the service is not bound yet it binds, and the connection then updates the now-playing
     * UI.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(),
                                       null,
                                       this,
                                       this.audioService.getClass());

            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes the next updateNowPlayingUi reset the title, since
            // that method only sets it when the view is null.
            this.trackTitleView = null;

            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    // Gets the name of the specified sound type, such as "ringtone" (this
    // is used in toast messages).
    private String getSoundTypeName(int type) {
        // Expects RingtoneManager type constants, not the SOUND_TYPE values; any other value
        // throws IllegalArgumentException.
        int resId;
        
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: {
            resId = R.string.ringtone;
            break;
        }

        case RingtoneManager.TYPE_NOTIFICATION: {
            resId = R.string.notification_sound;
            break;
        }

        case RingtoneManager.TYPE_ALARM: {
            resId = R.string.alarm_sound;
            break;
        }

        default: {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        }

        return getString(resId);
    }

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        // An AsyncTask can run only once, so each sync needs a new instance; the previous run is
        // cancelled first so only one updates the list. Callers are refreshPlaylistView, the cache
        // connection and STATE_CHANGED broadcasts.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }

        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    // Brings the cache states of the playlist's tracks in line with the
    // cached files and the player's state.
    // Returns true if any state was changed.
    final class CacheSyncTask
            extends AsyncTask {

        /**
         * Set by updateCacheState before execute; the background thread reads the playlist and
         * both service fields from it.
         */
        Radio83063 activity;

        /**
         * A cancelled run does nothing extra, and AsyncTask does not call onPostExecute for it.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Both services and the playlist are read once into locals, so the loop works on one
            // snapshot even if the activity fields change meanwhile.
            Playlist playlist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            AudioCacheService audioCacheService = this.activity.audioCacheService;
            boolean changed = false;

            // With no playlist or no cache service nothing is changed and the result is FALSE.
            if (playlist == null || audioCacheService == null) {
                if (this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.audioCacheService;
                }
            }
            else {
                // Both flags are read once per run so every item is judged against the same
                // storage and network conditions.
                boolean cacheAllowed = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean downloadAllowed = NetworkState.isAvailable();

                // With the service present, the playing item counts only when the service's
                // playlist has the same content; otherwise AudioItem.empty() is used so no track
                // matches as current.
                if (audioService != null) {
                    AudioItem playingItem;
                    boolean sameContent = playlist.isSameAs(audioService.getPlaylist());

                    if (sameContent) {
                        playingItem = audioService.getCurrentItem();
                    }
                    else {
                        playingItem = AudioItem.empty();
                    }

                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(playingItem);

                            // A track marked cached loses that mark if storage is unmounted or its
                            // file is gone. A track in DOWNLOADED without the mark gets it when
                            // the file exists, or is reset to NONE otherwise; both outcomes count
                            // as a change.
                            if (audioCacheService.contains(uri)) {
                                CacheItem info = audioCacheService.getItem(uri);
                                
                                if (info.cached) {
                                    if (!(cacheAllowed && this.activity.cachedFileExists(info.fileName))) {
                                        // No, it is not cached.
                                        audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && this.activity.cachedFileExists(info.fileName)) {
                                        // Yes, it is cached.
                                        audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        // No, it isn't downloaded anymore.
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = info.state;

                                // Queued tracks are downloaded only when the network is available
                                // and the item is downloadable and not a stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                         && (!sameContent || !isCurrentTrack)) {
                                    // Not playing anymore, apparently.
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; in any other service state the
                            // continue skips marking a change.
                            if (sameContent && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service only the cached and downloaded marks are reconciled;
                    // queued downloads and playing states are left alone.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (audioCacheService.contains(uri)) {
                                CacheItem info = audioCacheService.getItem(uri);

                                if (info.cached) {
                                    if (cacheAllowed && this.activity.cachedFileExists(info.fileName)) {
                                        continue;
                                    }
                                    
                                    // Not downloaded anymore, apparently.
                                    audioCacheService.setDownloaded(uri, false);
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && this.activity.cachedFileExists(info.fileName)) {
                                        // It's already been downloaded.
                                        audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        // Not downloaded anymore, apparently.
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            Boolean changedResult = (changed ? Boolean.TRUE : Boolean.FALSE);

            return changedResult;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //
    // Overridden methods
    //

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the track position as its item id, which onContextItemSelected reads back.
     * The ringtone entry also requires telephony hardware; entries are added only for a valid
     * position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && hasTelephony())  {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83063_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);

        return classNames;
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

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // The sound assignment is retried only when write-settings permission is now granted and
        // both pending values are set; otherwise they are cleared. The base class receives every
        // result afterwards.
        if (requestCode == SET_ACTIVITY_REQUEST_CODE) {
            boolean writeAllowed = false;

            //Check to see if the write settings permission has been granted:
            writeAllowed = canWriteSettings();
            
            if (writeAllowed) {
                if (this.pendingSoundType != -1 && this.pendingTrackIndex != -1) {
                    setTrackAsSound(this.pendingSoundType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingSoundType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the playlist's current index, or 0 when there is no playlist. Previous and next
     * go to the service only when it holds this playlist; otherwise they move this playlist's own
     * current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;

                    Intent intent = new Intent(this.audioService.getPlayAction(),
                                               null,
                                               this,
                                               this.audioService.getClass());

                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", (this.playlist != null ? this.playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(),
                                               null,
                                               this,
                                               this.audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                                               null,
                                               this,
                                               this.audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(),
                                               null,
                                               this,
                                               this.audioService.getClass());

                    startService(intent);
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.previous();

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(),
                                               null,
                                               this,
                                               this.audioService.getClass());

                    startService(intent);
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // getPlaylistMode reads the stored preference first, so the toggle flips the saved
                // mode even before a playlist exists.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; with no playlist the current mode counts
                // as OFF, so the first tap selects ONE_TRACK.
                switch (repeat) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Menu items without an id go to the base class; for this list the id is the track
        // position.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        boolean eventTriggered = false;

        // The group id selects the action; unknown groups go to the base class, and every handled
        // group returns true even when nothing was done.
        switch (item.getGroupId()) {
            case MENU_RINGTONE: {
                if (this.ringtoneEnabled) {
                    // Write-settings permission is checked before storage permission, which
                    // setTrackAsSound checks next; without it the user is sent to the settings
                    // screen first.
                    boolean settingPermitted = canWriteSettings();

                    if (settingPermitted) {
                        setTrackAsSound(SOUND_TYPE_RINGTONE, id);
                    }
                    else {
                        promptWriteSettings(SOUND_TYPE_RINGTONE, id);
                    }
                }

                break;
            }

            case MENU_NOTIFICATION: {
                if (this.notificationEnabled) {
                    boolean settingPermitted = canWriteSettings();

                    if (settingPermitted) {
                        setTrackAsSound(SOUND_TYPE_NOTIFICATION, id);
                    }
                    else {
                        promptWriteSettings(SOUND_TYPE_NOTIFICATION, id);
                    }
                }

                break;
            }

            case MENU_ALARM: {
                if (this.alarmEnabled) {
                    boolean settingPermitted = canWriteSettings();

                    if (settingPermitted) {
                        setTrackAsSound(SOUND_TYPE_ALARM, id);
                    }
                    else {
                        promptWriteSettings(SOUND_TYPE_ALARM, id);
                    }
                }

                break;
            }

            case MENU_SHARE: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            
                            // When the item yields no text, the share text names the station
                            // chosen by appLabelRes.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, appLabelRes));
                            }
                            
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            case MENU_TRACK_INFO: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);

                    if (audioItem != null) {
                        audioItem.type.isStream();

                        // Set before showDialog because onPrepareDialog for the fetching dialog
                        // reads it to start the lookup.
                        this.pendingTrackItem = audioItem;
                        showDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                }

                break;
            }

            case MENU_DOWNLOAD_AND_PLAY: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Builds a PendingIntent to the service's play action carrying the track
                        // index, playlist id, manager key prefix, title and a nested PendingIntent
                        // that reloads the playlist; the cache service fires it after the download
                        // so playback starts then. Each PendingIntent gets a fresh request code,
                        // so one created earlier with the same intent but other extras is not
                        // reused in its place under flags 0.
                        int requestCode = IdGenerator.next();
                        Playlist playlistCopy = this.playlist;
                        String title = audioItem.title;
                        Intent audioIntent = new Intent(
                            "com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);

                        audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", id);
                        audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);

                        if (playlistCopy != null) {
                            audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", playlistCopy.id);
                        }

                        audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                                             Radio83063_PlaylistManager.getKeyPrefix());

                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                        }

                        Intent playlistIntent = Radio83063_PlaylistManager.createLoadIntent(this, "Radio83063_playlist.json");
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this,
                                                                                     IdGenerator.next(),
                                                                                     playlistIntent,
                                                                                     0);
                        audioIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                                                               requestCode,
                                                                               audioIntent,
                                                                               0);

                        if (pendingIntent != null) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent with autoplay set carries the same PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);

                                downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            eventTriggered = true;
                        }
                        else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case MENU_DOWNLOAD: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);

                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                break;
            }

            case MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; there is no intent fallback as the
                // download actions have.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(id);

                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            case MENU_PLAY:
            case MENU_PLAY_TRACK: {
                playTrack(id);
                eventTriggered = true;
                break;
            }

            // Acts only when the service holds this playlist and the track is playable; the pause
            // intent carries no track index, so it pauses whatever the service is playing.
            case MENU_PAUSE: {
                if (this.audioService != null && this.playlist != null) {
                    boolean canPlay = this.playlist.isSameAs(this.audioService.getPlaylist());

                    if (canPlay) {
                        canPlay = this.playlist.isPlayable(id);

                        if (canPlay) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
                                                            null,
                                                            this,
                                                            this.audioService.getClass());

                            startService(pauseIntent);
                        }
                    }
                }

                break;
            }

            case MENU_STOP: {
                if (this.audioService != null && this.playlist != null) {
                    boolean canPlay = this.playlist.isSameAs(this.audioService.getPlaylist());

                    if (canPlay) {
                        canPlay = this.playlist.isPlayable(id);
                        
                        if (canPlay) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(this.audioService.getStopAction(),
                                                           null,
                                                           this,
                                                           this.audioService.getClass());

                            startService(stopIntent);
                        }
                    }
                }

                break;
            }

            // For a playable track in the service's playlist, playback is stopped and the cached
            // count for its URI reset to 0; otherwise only the count is reset, if the cache
            // service is bound. The list is redrawn when either happened.
            case MENU_RESET: {
                if (this.audioService != null && this.playlist != null) {
                    boolean foundFile = false;
                    boolean canPlay = this.playlist.isSameAs(this.audioService.getPlaylist());

                    if (canPlay) {
                        canPlay = this.playlist.isPlayable(id);
                    }

                    if (canPlay) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();

                        if (this.audioCacheService != null) {
                            this.audioCacheService.setCount(this.playlist.getUri(id), 0);
                        }

                        foundFile = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setCount(this.playlist.getUri(id), 0);
                        foundFile = true;
                    }

                    if (foundFile) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deletes through the bound cache service, or by sending a DELETE intent when it is
            // not bound.
            case MENU_DELETE_FILE: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);

                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.delete(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);

                            deleteIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        if (eventTriggered) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are wired before state is restored, since setTrackTitle and the playlist view code
        // look them up.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83063_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With -1 the inflated root keeps the id from its own layout rather than taking one
            // from the stub.
            viewStub.setInflatedId(-1);

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        // Create recycler view
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler view; later methods use recyclerView without a null
        // check.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // appLabelRes is -1 until set, so the station name used in share texts falls back to the
        // default index.
        if (this.appLabelRes == -1) {
            this.appLabelRes = StationNames.getDefaultIndex(this);
        }

        // True if the track info dialog is showing or being prepared
        boolean trackInfoRequested = false;

        // trackInfoRequested becomes true when the info dialog was showing or a lookup was
        // pending; it decides the playlist max age below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRequested = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoRequested = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launching intent may name a track to play.
        Intent intent = getIntent();

        // The autoplay track is read only on a fresh launch, not on recreation, so a rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // With autoPlayFirst false, refreshPlaylistView starts playback only for an autoplay index
        // from the intent.
        this.autoPlayFirst = false;

        // If the manager is idle, an expandable playlist is loaded from its saved file, and a
        // fixed one is built from the resource arrays and shown at once. If the manager is busy,
        // this waits for its broadcast, showing the refresh spinner while it expands.
        if (!Radio83063_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio83063_track_types, R.array.Radio83063_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // A saved playlist up to one day old is used unless track info is pending
                loadPlaylist(!this.showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio83063/radio_playlist_416339_432666_83063";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                                                                         R.array.Radio83063_track_files,
                                                                         R.array.Radio83063_track_titles,
                                                                         R.array.Radio83063_track_descriptions,
                                                                         R.array.Radio83063_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // On recreation the restored flags are kept rather than recomputed.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio83063_track_types, R.array.Radio83063_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Radio83063_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * These are managed dialogs: each is created once and then prepared by onPrepareDialog every
     * time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);

                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo, so a dismissed dialog is not reopened
                // after recreation.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };

                builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                                 .setPositiveButton(android.R.string.ok, onOkClickListener).setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            }

            case DIALOG_FETCHING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling only acts while a loader is running; it stops the task and removes
                // the dialog so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // The share item is pinned to the toolbar when visible and removed from the menu
        // otherwise.
        if (this.shareVisible) {
            // Make sure the share menu option is visible.
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded; a spinner requested before the menu
        // existed is expanded now.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.refreshProgressPending) {
                expandRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops the running info task, the blinker, and drops the service reference before the
        // base class is destroyed.
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }

        this.pendingTrackItem = null;
        this.blinker.stop();
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            // When the service has a track, its now-playing text is used unless it equals the
            // no_track string, and a shareable URI is appended; this holds even when the service
            // plays another playlist. Otherwise the playlist's current item is described, and the
            // station name is the last fallback.
            case R.id.share: {
                String nowPlaying = "";

                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();

                    nowPlaying = buildNowPlayingText(audioItem);
                }
                
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, this.appLabelRes));
                }
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
            
            case R.id.refresh: {
                consumed = true;
                // The list position and playback state are saved before the playlist is replaced
                // by expansion.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }

            // The shuffle cases leave consumed false, so the item is also passed to the base
            // class.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                
                break;
            }

            case R.id.repeat_mode_single: {
                if (this.playlist != null) { 
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true; 
                }
                
                break;
            }

            case R.id.repeat_mode_all: {
                if (this.playlist != null) { 
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); 
                    consumed = true;
                }
                
                break;
            }

            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                                               this.audioService.getClass());
                    
                    startService(intent);
                }
                
                consumed = true;
                break;
            }
        }

        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves list position, playback state and current track whenever the screen leaves the
        // foreground.
        savePlaybackState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled while no info is showing or before the view was inflated.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    break;
                }
                
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text = this.trackInfoTitle;

                    if (text == null || text.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    }

                    textView.setText(text);
                }

                // Each section has a heading, a divider line and a text; all three are hidden when
                // the value is empty and shown with the text otherwise.
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }

                    break;
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is restored with post so it runs after the dialog's layout;
                        // this happens only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        break;
                    }
                }
                break;
            }

            case DIALOG_FETCHING_TRACK_INFO: {
                // Streams use StreamInfoTask unless the URI last gave no info, in which case empty
                // info is shown at once. Other items use AssetInfoTask for bundled assets and
                // RemoteInfoTask otherwise.
                final AudioItem item = this.pendingTrackItem;

                if (item != null) {
                    if (item.type.isStream()) {
                        if (isNewHtml(item.uri)) {
                            this.pendingTrackItem = item;

                            StreamInfoTask task = new StreamInfoTask(new Radio83063AudioLoadListener(this, item));
                            this.trackInfoLoader = task;
                            task.execute(new String[]{ item.uri });
                            break;
                        }

                        showTrackInfo(item, TrackInfo2.empty());
                        break;
                    }

                    this.pendingTrackItem = item;

                    TrackInfoCallback trackInfoHandler = new Radio83063TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoHandler);
                        this.trackInfoLoader = task;

                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path joins folder and URI. Example: folder "music" and uri
                            // "a.mp3" give "music/a.mp3"; a null or empty folder gives "a.mp3".
                            String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);

                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped and the info
                            // dialog shows what the item itself says.
                            e.printStackTrace();
                            this.trackInfoLoader = null;
                            this.pendingTrackItem = null;

                            if (this.handler != null) {
                                this.handler.post(new Radio83063ShowInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(trackInfoHandler);
                        this.trackInfoLoader = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
                else if (this.handler != null) {
                    // With no pending item there is nothing to load, so the fetching dialog is
                    // removed right away, and the user is told.
                    this.handler.post(new Radio83063ErrorRunnable(this));
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SOUND_TYPE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SOUND_TYPE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case SOUND_TYPE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist, the manager's status decides whether to expand again or
        // reload the saved file.
        if (this.playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Radio83063_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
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
        // Marks that the activity is being kept for a configuration change; onPause sets the flag
        // back to false.
        this.configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when set, so a restore yields null otherwise.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise the stored field value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The stored player type is read on each start, replacing the default.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested keeps a second bind from being made while the first connection is
        // still pending.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;

            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null; onStop unregisters and clears
        // them, so every start registers each one once.
        if (this.audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver,
                                                            statusIntentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver,
                                                            statusIntentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver,
                                                            statusIntentFilter);
            }
        }

        // Does nothing until the audio service has connected and holds this playlist.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when expandable and the manager is not already saving or
        // expanding.
        if (this.playlistExpandable && !Radio83063_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind that was requested but not yet connected is also undone, so no connection
        // outlives the stop.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.audioCacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        collapseRefreshAction();
    }

    /**
     * Called when the toolbar swatch is ready.
     *
     * @param color     The most prominent color in the swatch.
     * @param textColor The text color (body) to use over that color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means no swatch color, leaving the controls background unchanged; the text
        // color is still passed on, and -1 there makes applyThemeColors use the toolbar theme.
        if (color != -1) {
            this.toolbarColor = color;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The mode is applied to this playlist and to the service's, then stored under "PLAYLIST_MODE"
     * with a synchronous commit; a toast appears only for a non-empty message, and the menu items
     * pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist currentPlaylist = (this.audioService != null ? this.audioService.getPlaylist() : null);

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatModeForLoad() {
        String storedMode = this.getAudioPreferences().getString("REPEAT_MODE", null);
        // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
        // constant.
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * The mode goes to the service, this playlist and the "REPEAT_MODE" preference, which
     * getRepeatModeForLoad applies to later loaded playlists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void savePlaybackState() {
        int position;
        SharedPreferences preferences;
        
        if (this.layoutManager != null) {
            // NO_POSITION, for example with an empty list, is stored as 0.
            position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            
            // These are the activity's own preferences, which refreshPlaylistView reads back for
            // "listIndex".
            preferences = getPreferences(Context.MODE_PRIVATE);
            
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState",
                                              this.playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Hands the manager an empty template playlist through the static setLoadedPlaylist before the
     * service starts, with the resource array ids to expand and a request to save afterwards. The
     * result arrives as PLAYLIST_EXPANDED, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.action.EXPAND",
                                   null,
                                   this.getApplicationContext(),
                                   Radio83063_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio83063/radio_playlist_416339_432666_83063";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();

        Radio83063_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83063_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83063_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83063_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83063_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83063_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * Creates the adapter once and later only swaps its playlist; then syncs cache states and
     * scrolls to the saved row. If the service is not bound yet, the autoplay index stays set for
     * the service connection to handle.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this,
                                                            this,
                                                            this,
                                                            this.playlist,
                                                            R.layout.audio_list_row_radio83063);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        updateCacheState();

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        
        if (preferences != null) {
            int position;
            
            position = preferences.getInt("listIndex", 0);
            
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            // If this playlist will be playing, make sure it gets the handoff.
            if (this.autoPlayTrackIndex >= 0) {
                boolean loaded;
                
                loaded = this.playlist.isSameAs(this.audioService.getPlaylist());
                
                // Playback is taken over only when the service is stopped, or is paused on a
                // different playlist; a service that is already playing is not interrupted.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !loaded)) {
                    playTrack(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
            }
            else if (!this.autoPlayFirst) {
                // The early return leaves autoPlayFirst as it is.
                return;
            }
            else {
                boolean loaded = this.playlist.isSameAs(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !loaded)) {
                    playTrack(0);
                }
            }

            this.autoPlayFirst = false;
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The stored preference wins; without one the mode comes from this playlist, then the
        // service, and finally SEQUENTIAL. valueOf throws for an unknown stored name.
        String storedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return mode;
    }

    /**
     * True when the service holds a playlist with the same content as this one, whatever its
     * playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
               && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean write = false;

        // Before Android 6.0 there is no runtime write-settings permission, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            write = Settings.System.canWrite(this);
        }
        else {
            write = true;
        }

        return write;
    }

    // Returns true if phone has telephony hardware
    private boolean hasTelephony() {
        // When the telephony service is unavailable the result defaults to true.
        TelephonyManager manager =
            (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;

        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    private void expandRefreshAction() {
        // If the menu item does not exist yet, the request is recorded and onCreateOptionsMenu
        // expands it later.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshProgressPending = false;
        }
        else {
            this.refreshProgressPending = true;
        }
    }

    private void collapseRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshProgressPending = false;
    }

    private void updateNowPlayingUi() {
        int position;

        // Only acts while the service holds this playlist. The title is set only when the cached
        // view was cleared, and a position of -1 shows "0:00". While playing, any earlier
        // progressUpdater post is removed before scheduling a new one a second later, so only one
        // runs.
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }

                position = this.audioService.getPosition();
                String text;

                if (position == -1) {
                    text = "0:00";
                }
                else {
                    text = TimeFormatter.format(position);
                }

                setTimeText(text);

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent saveIntent =
            new Intent("com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.action.SAVE",
                       null,
                       this,
                       Radio83063_PlaylistManager.class);
        // The playlist reaches the manager through the static setLoadedPlaylist before the SAVE
        // intent starts it.
        saveIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83063_playlist.json");
        Radio83063_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(saveIntent);
    }

    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder binder) {
                    ServiceBinder cacheServiceBinder = (ServiceBinder) binder;

                    // The service comes from the binder's reference; mergeFrom and setCacheFile
                    // run before updateCacheState so the sync reads the cache after both calls.
                    audioCacheService = (AudioCacheService) cacheServiceBinder.serviceReference.get();
                    cacheServiceBound = true;
                    audioCacheService.mergeFrom("audio_cache.dat");
                    audioCacheService.setCacheFile("Radio83063_cache.dat");
                    updateCacheState();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Clearing the service makes CacheSyncTask and the menu actions use their
                    // no-service paths.
                    audioCacheService = null;
                    progressRefresher = null;
                }
            };

    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    ServiceBinder binder = (ServiceBinder) service;
                    // On connect: update the UI, start blinking if this playlist is paused, and
                    // adopt the service's playlist when its content matches. A service with no or
                    // an empty playlist gets this one instead; one with different content is left
                    // alone. The autoplay index then plays only when the service is stopped or
                    // paused elsewhere, while autoPlayFirst plays track 0 without that check.
                    audioService = (AudioService) binder.serviceReference.get();
                    serviceBound = true;

                    updateNowPlayingUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }

                    if (playlist != null && audioService != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();

                        if (currentPlaylist != null && (currentPlaylist.size() != 0)) {
                            if (playlist.isSameAs(currentPlaylist)) {
                                playlist = currentPlaylist;

                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                // Point the adapter at the service's playlist.
                                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.setPlaylist(currentPlaylist);
                                }
                            }
                        }
                        else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        }

                        if (autoPlayTrackIndex >= 0) {
                            // Taken over only when the service is stopped, or is paused on a
                            // different playlist; a service that is already playing is not interrupted.
                            if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                                playTrack(autoPlayTrackIndex);
                            }
                            autoPlayTrackIndex = -1;
                            autoPlayFirst = false;
                        }
                        else if (autoPlayFirst) {
                            playTrack(0);
                            autoPlayFirst = false;
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only the flag changes; the audioService reference is kept until onDestroy.
                    serviceBound = false;
                }
            };

    // The broadcast receiver for SetRingtoneService broadcasts
    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone service results are accepted and ignored.
            String action = intent.getAction();

            if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            }
            else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts for any other playlist are ignored, so this screen shows only its own
            // playback.
            if (!isPlayingThisPlaylist()) {
                return;
            }
                
            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");

                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state string. After any state the list
                // is redrawn and cache states synced.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Blinking stops and the time is shown only when the time view has been
                        // found.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared on stop unless it already shows the no_track text.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing: {
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                updateCacheState();
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up while it is still null; the time text is updated either
                // way.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");

                // An empty title shows no_track; a non-empty one is cleared while the service is
                // stopped and the current title is not no_track. Example: stopped with title "Song
                // A" and new text "Song B" gives "".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");

                // The error text replaces the track title.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // The broadcast receiver for PlaylistManager broadcasts
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sameContent = false;
            // Stored repeat and current shuffle modes are read once per broadcast and applied to
            // any loaded or expanded playlist.
            Playlist.RepeatMode repeat = getRepeatModeForLoad();
            Playlist.ShuffleMode shuffle = getPlaylistMode();

            if ("com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameContent is computed before the playlist field is replaced, and is also true
                // when the service has no playlist; with no service bound it stays false.
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    sameContent = (currentPlaylist == null || currentPlaylist.isSameAs(playlist));
                }

                Playlist newPlaylist = Radio83063_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A loaded playlist gets the stored repeat mode (OFF when none is stored) and
                    // the current shuffle mode, overriding what was saved.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    reconcilePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is written back at once so the file holds the modes just
                    // applied.
                    savePlaylist();

                    if (sameContent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist is not saved, so refresh it.
                expandPlaylist();
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    sameContent = (currentPlaylist == null || currentPlaylist.isSameAs(playlist));
                }

                // Handled like a load but without saving, since the manager was asked to save
                // after expanding; the spinner is then collapsed.
                Playlist newPlaylist = Radio83063_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    reconcilePlaylist(playlist);
                    refreshPlaylistView();

                    if (sameContent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                collapseRefreshAction();
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio83063.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws for an unknown status; only ERROR_EXPANDING collapses the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            collapseRefreshAction();
                            break;
                        }

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * This is a runnable that will update the progress
     * meter once, waits for a second and executes again.
     */
    private Runnable progressUpdater = new Runnable() {
        // Each run reads the position, updates the seek bar if present and the time text, and
        // reschedules itself a second later only while the service is playing, on the seek bar or
        // else on the time view.
        @Override
        public void run() {
            int pos;
            String timeString;

            if (audioService != null) {
                if (seekBar != null) {
                    pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeString = TimeFormatter.format(pos);
                        setTimeText(timeString);
                    }
                    else {
                        // Failed to return a position for some reason.
                        // Reset progress meter and time:
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    pos = audioService.getPosition();

                    if (pos != -1) {
                        // Update text only:
                        timeString = TimeFormatter.format(pos);
                        setTimeText(timeString);
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The runnable flips the time view between visible and invisible on each call; it is started
     * when playback pauses and stopped on Preparing, Stopped, Playing and in onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

}
