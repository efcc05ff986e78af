/*
 * Shows a station's track list with a control bar for play, pause and stop, and drives a bound
 * AudioService that does the playback. The playlist is either built at once from resource arrays
 * or loaded and expanded by Radio83029_PlaylistManager, whose broadcasts replace the playlist
 * field and pass it on to the service. AudioCacheService is bound alongside, and PlaylistCacheTask
 * brings each item's cache state in line with the files on disk and the player state. onStart
 * binds both services and registers three local broadcast receivers, and onStop unbinds,
 * unregisters and saves an expandable playlist. Context menu entries set a track as a ringtone,
 * notification or alarm sound after a write-settings check and a storage permission step, share
 * it, manage its cached copy, or open a track info dialog filled by a background lookup.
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
 * Acts as the click listener for the control bar and as the adapter's item click and context menu
 * listener, so list rows and buttons both call back into this activity.
 */
public class Radio83029 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

    /**
     * Sound type codes taken by setAsSound, getSoundTypeName and SetRingtoneService. They are not
     * the context menu group ids: group 3 maps to ALARM, which is 4, so the two sets of numbers
     * must not be mixed.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 4;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to go on with
     * a waiting sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Swatch colour from onToolbarSwatchReady, used as the control bar background.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved in the bundle, and the stop handling compares
     * it with no_track to decide whether the title should be blanked.
     */
    private String statusText;
    /**
     * Service taken from the binder in onServiceConnected; null before that and again after
     * onDestroy. Almost every playback step checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds what bindService returned, so onStop unbinds only when the bind was accepted.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The one PlaylistCacheTask in flight. updateCacheState cancels it before starting another,
     * and onStop cancels it.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
     * reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's description, applied by a posted scroll once the
     * text is set.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog. onPrepareDialog hides the heading, divider and text of
     * every section whose field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as GettingTrackInfo, and onPrepareDialog for
     * the progress dialog reads it to pick and start the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup gave no stream info. isNewBad7Html compares against
     * it so onPrepareDialog skips the network for that stream; it is saved and restored with the
     * bundle.
     */
    volatile String lastBad7Html;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. Then the
     * list is loaded through the manager, saved in onStop and reloaded or expanded again in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainedInstance;
    /**
     * List of tracks; its adapter is created by refreshTrackList on first use.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when the menu has none or does not exist
     * yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu starts the progress once it finds the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. Its OK button and cancel clear it, and it is saved
     * so onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * This screen's own playlist. The service may hold this instance or another one; the
     * comparisons in this class use isSameAs, not identity.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar progressSeekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate picks the default from StationNames; the share text falls back to this
     * station's name.
     */
    int stationId = -1;
    /**
     * Sound assignment waiting on a permission, as a context menu group (1 to 3) and a track
     * position. -1 in both means nothing is waiting, and each permission path puts them back to -1
     * once done or refused.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Text and tint colours for the control bar, replaced by applyToolbarTheme.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarTintColor = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so it does not bind twice, and onStop unbinds when either is
     * set, even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the ringtone, notification and alarm entries both when the context menu is built and
     * when an entry is handled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the per-track share entry; showShareAction keeps the share item in the
     * toolbar.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity, so posted runnables run
     * there; showTrackInfo and the info error paths post through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, read only on a fresh start;
     * -1 means none. Whichever of onServiceConnected and refreshTrackList first has both a
     * playlist and a service plays it and clears it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it refreshes the control bar, then either adopts the
     * service's playlist when it is the same list, so list and player share one instance, or hands
     * this playlist to the service, and finally runs a waiting auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {

            // The binder passes the service through serviceReference; the value may be null, so
            // the steps below test audioService before using it.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
            serviceBound = true;
            updateNowPlayingUi();
            // A player paused on this list makes the elapsed time blink, as a Paused broadcast
            // would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();

                // A missing or empty service playlist means nothing is loaded there, so the
                // service takes this list instead.
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    // Same list: the service's instance replaces this one, so the current index
                    // and playback state it carries show in the rows.
                    if (playlist.isSameAs(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    // Precedence makes this stopped OR (paused AND another list); a player paused
                    // on this list is left alone. The request is cleared either way, so it runs at
                    // most once.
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
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once bound it calls mergeFrom with the shared
     * audio_cache.dat and then setCacheFile with this screen's own file, in that order, and starts
     * the cache state task so the rows reflect the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.mergeFrom("audio_cache.dat");
            audioCacheService.setCacheFile("Radio83029_cache.dat");
            // The task reads audioCacheService and returns unchanged without it, so it is started
            // only after the field is set.
            updateCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            audioCacheService = null;
            cacheSession = null;
        }
    };

    // Toggles the visibility of the elapsed time while playback is paused.
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                // INVISIBLE keeps the text's space, so the control bar does not shift while it blinks.
                int visibility;
                if (blinkVisible)
                {
                    visibility = View.VISIBLE;
                } else
                {
                    visibility = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Ticks once a second while the service plays: it reads the position, shows it, and posts
     * itself again on the view it just updated. It stops posting as soon as isPlaying is false;
     * onStop removes pending posts from both the seek bar and the time view.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known, so the time text falls back to 0:00.
                    if (position != -1) {
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the text changes, and the next tick is posted on the
                // time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(formatTime(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Title "Song", artist "A", album "B", year "1999" gives
     * "Song (A, B, 1999)". Title and year alone give "Song (1999)". A shareable uri is appended
     * after a space. Without a title only the uri is used. A null item, or one with neither title
     * nor uri, gives an empty value. Any other result is wrapped in the listening_to string.
     */
    private String getListeningToText(AudioItem audioitem)
    {
        String text = "";
        if (audioitem != null)
        {
            String title = audioitem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                } else
                {
                    hasArtist = false;
                }
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                } else
                {
                    hasAlbum = false;
                }
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                } else
                {
                    hasYear = false;
                }
                // The parenthesised part lists only the non-empty fields, in artist, album, year
                // order, each after a comma.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details;
                    if (hasArtist)
                    {
                        details = (new StringBuilder()).append(title).append(" (").append(artist).toString();
                        if (hasAlbum)
                        {
                            details = (new StringBuilder()).append(details).append(", ").append(album).toString();
                        }
                        if (hasYear)
                        {
                            details = (new StringBuilder()).append(details).append(", ").append(year).toString();
                        }
                    } else
                    if (hasAlbum)
                    {
                        details = (new StringBuilder()).append(title).append(" (").append(album).toString();
                        if (hasYear)
                        {
                            details = (new StringBuilder()).append(details).append(", ").append(year).toString();
                        }
                    } else
                    {
                        details = (new StringBuilder()).append(title).append(" (").append(year).toString();
                    }
                    title = (new StringBuilder()).append(details).append(")").toString();
                }
                text = title;
                // Only a shareable uri is appended, so a titled item without one is shared as its
                // title alone.
                if (audioitem.hasShareableUri())
                {
                    if (title.length() > 0)
                    {
                        text = (new StringBuilder()).append(title).append(" ").toString();
                    }
                    text = (new StringBuilder()).append(text).append(audioitem.uri).toString();
                }
            } else
            {
                if (audioitem.uri != null && audioitem.uri.length() > 0)
                {
                    text = audioitem.uri;
                }
            }
        }
        // listening_to is a format string that takes the text as its single argument.
        return text.length() > 0 ? getString(R.string.listening_to, new Object[] {
            text
        }) : text;
    }

    /**
     * Runs a set-as-sound request once external storage write access is granted. The type is a
     * context menu group id (1 to 3) and doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound was asked for. With access already granted
     * the sound is set at once; otherwise a request is made, after a confirm dialog when the
     * system says a rationale is due.
     */
    private void requestSoundPermission(final int type, final int trackIndex) {
        // Stored before any request, since the permission callback carries only the request code
        // and onRequestPermissionsResult reads the track from pendingTrackIndex.
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio83029.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
                                        break;

                                    // default falls into the negative case, so any button other
                                    // than OK drops the waiting request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            }
        } else {
            // Context menu groups 1..3 map to ringtone, notification and alarm sounds.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, ALARM);
                    break;
            }

            // The request is finished, so the waiting fields go back to -1.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist json, passing cache as the
     * maximum age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast for PlaylistManagerReceiver.
     */
    private void loadPlaylist(long cache) {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83029.PlaylistManager.action.LOAD", null, this, Radio83029_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83029_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", cache);
        startService(intent);
    }

    /**
     * Last step of an info lookup: takes the info found, or TrackInfo2.empty(), clears the task
     * and waiting item at once, then on the handler closes the progress dialog and opens the info
     * dialog. The trackInfo fields are set before showDialog because onPrepareDialog copies them
     * into the view.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the progress dialog from the managed set, so it is not
                    // shown again, and no new lookup starts for it, when the activity is
                    // recreated.
                    removeDialog(3);

                    String shoutcast = "";
                    // TrackInfo2.empty() is compared by identity and marks "no stream info".
                    // Then only the item's own title and description are shown.
                    if (info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title Radio and song title Song give Radio, a blank
                            // line, then Song.
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows offline and any other value online. Each statistic
                        // is its own line; the current listeners string takes two arguments,
                        // current then unique.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + separator
                                + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + separator
                                + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + separator
                                + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that gave no info has its uri recorded, so the next request
                    // for it shows the item's own data without a network lookup.
                    if (isNewBad7Html(item.uri) && item.type.isLiveStream()
                            && (info == null || info == TrackInfo2.empty())) {
                        lastBad7Html = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be another
     * instance, then stores it under PLAYLIST_MODE so getPlaylistMode and later lists start with
     * it. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shufflemode;
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shufflemode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                // commit writes synchronously and returns once the value is stored.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode and the key is
     * REPEAT_MODE, which PlaylistManagerReceiver reads when a new list arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatmode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument; back or
     * an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener mainListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, mainListener).setNegativeButton(android.R.string.cancel, mainListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is on and the
     * playing playlist is this one.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing;
        if (playing)
        {
            showPause = playing;
            if (!isPlayingThisPlaylist())
            {
                showPause = false;
            }
        }
        // Button views are looked up on first need and kept in the fields.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks for a
     * file at the path the cache service builds from the name. PlaylistCacheTask calls it from its
     * background thread.
     */
    private boolean cachedFileExists(String fileName)
    {
        final AudioCacheService cache = audioCacheService;
        return cache != null && fileName != null && fileName.length() > 0 && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * A null uri is never new. Any other uri is new unless it equals the last one recorded.
     */
    // Runs the cache state task again, in place of one still running
    private void updateCacheState() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheTask();
        // The task reaches the playlist, the cache service and the audio service through this
        // reference.
        cacheTask.radio = this;
        cacheTask.execute();
    }

    private boolean isNewBad7Html(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    // The track info helpers call these while they fill the info dialog's fields
    void clearTrackInfo() {
        // Forget the info task
        trackInfoTask = null;
    }

    void refreshTrackInfoState() {
        // No lookup is pending any more
        pendingItem = null;
    }

    void updateTrackInfoViews() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    /**
     * Formatting is left to TimeFormatter; the callers in this class pass -1 only after checking
     * for it and show 0:00 instead.
     */
    private static String formatTime(int millis)
    {
        return TimeFormatter.format(millis);
    }

    /**
     * From Android M, writing system settings needs a grant from the settings screen. After the
     * user confirms, this app's manage-write-settings page opens and onActivityResult continues
     * with the storage step if the grant was given; refusing or cancelling drops the waiting
     * request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package uri points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the given playlist to the service, keeping the service's current track selected when possible.
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.isLoggingEnabled();
                // The current index is carried over only when the service holds another instance
                // than newPlaylist. If it is not even the same list as newPlaylist, the
                // service keeps its own playlist untouched.
                if (servicePlaylist != newPlaylist)
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // When the service's index no longer points at its current item, the index is
                    // looked up in newPlaylist, first by item and then by uri. Example: the
                    // service's index is 4 but its current item sits at 2 in newPlaylist, so 2 is
                    // chosen.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index that is not valid in newPlaylist, -1 included, leaves its current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The list takes on the player's state, so rows can mark the track as playing or
                // paused.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, so a fresh service gets this list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen rather than queueing behind
     * it.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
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

    /**
     * A color of -1 asks for the text colour of the toolbar theme; when the theme attribute is
     * absent, toolbarTextColor keeps its previous value. The tint becomes the theme's accent
     * colour, falling back to the text colour, but only the text colour is applied to the controls
     * here.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarTextColor = color;
            }
        } else
        {
            toolbarTextColor = color;
        }
        toolbarTintColor = toolbarTextColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(toolbarTextColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(toolbarTextColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands a track to SetRingtoneService with the item, the playlist folder and the sound type
     * code. It refuses with a toast when external storage is not mounted, the playlist or item is
     * missing, the item is a live stream, or a ringtone is asked for on a device without a phone
     * service.
     */
    private void setAsSound(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, new Object[]{
                                        getSoundTypeName(type) }), android.widget.Toast.LENGTH_LONG).show();
                    } else if (!(!hasPhoneService() && type == RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{
                    getSoundTypeName(type) }), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up on first need; with none in the layout the text is dropped.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Selects the track in this playlist, gives the list to the service and sends a play intent
     * with TRACK_INDEX. The adapter item serves only to check the position exists; with no item or
     * no service nothing is sent.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(track);
        }
        AudioListAdapter audiolistadapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = audiolistadapter != null ? audiolistadapter.getItem(track) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", track);
            startService(intent);
            // updateNowPlayingUi sets the title only while this field is null, so clearing it
            // makes the new track's text show.
            trackTitleView = null;
            // Without a connection the play intent is also used to bind, and onServiceConnected
            // then refreshes the control bar.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * statusText is kept even when the view is missing, so it is saved and restored with the
     * bundle.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Takes sound type codes, not menu group ids: 4 gives alarm_sound, while 3 falls to the
     * default and throws.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
        case RINGTONE:
            resId = R.string.ringtone;
            break;
        case NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Gives radio_event.
     */
    private static String getAnalyticsEventName()
    {
        return (new StringBuilder()).append("Radio".toLowerCase()).append("_event").toString();
    }

    /**
     * Builds a playlist description with path, source, modes and owner, makes it the manager's
     * current playlist, and asks the manager to expand it from the track resource arrays and save
     * the result to the json file. The refresh item shows progress until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83029.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio83029_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83029/radio_playlist_416339_432666_83029";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat starts OFF here; the stored repeat mode is applied when the expanded list
        // arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The playlist is stored before the service starts, so it is in place when the intent is
        // handled.
        Radio83029_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83029_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83029_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83029_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83029_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83029_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenuItem();
    }

    /**
     * Shows this playlist in the list, creating the adapter on first use, restarts the cache state
     * task, scrolls back to the saved row and runs a waiting auto-play.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio83029));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        updateCacheState();

        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // listIndex comes from saveListState in onPause and before a refresh; 0 when never
            // saved.
            int seekTo = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(seekTo);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // As in onServiceConnected, play starts only for a stopped player or one paused on
                // another list, and the request is cleared either way.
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
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; unlike getPreferences, its name
     * does not depend on this activity's class.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of choice: the stored mode, then this playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String stored = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, and with a playlist its playback
     * state and current index. Example: rows 3 to 9 fully on screen store 3, and refreshTrackList
     * scrolls back to it.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False with no service or no playlist. The test is isSameAs, so another instance of the same
     * list counts as this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The time view is made visible again because the blink may have stopped on an invisible tick;
     * before the view has been looked up nothing happens.
     */
    private void stopBlinking()
    {
        if (blinkAnimator != null && timeCurrentView != null)
        {
            blinkAnimator.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Settings.System.canWrite exists only from M; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing telephony service is counted as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks a device without a phone radio.
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress. Before the options menu exists it
     * only sets startProgressWhenReady, which onCreateOptionsMenu acts on.
     */
    private void updateRefreshMenuItem()
    {
        boolean startWhenReady;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else
        {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Puts the seek bar at 0 and the time text at 0:00 after a stop.
     */
    private void resetProgress()
    {
        if (progressSeekBar == null)
        {
            progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (progressSeekBar != null)
        {
            progressSeekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the progress view and clears the deferred start, so a menu built later does not
     * start it again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the control bar in line with the service, but only while the service plays this list;
     * otherwise the bar keeps what it shows. While playing it restarts the one-second ticker,
     * removing a pending post from the time view first.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? formatTime(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Makes this playlist the manager's current playlist and asks the manager to write it to the
     * json file; the playlist is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83029.PlaylistManager.action.SAVE", null, this, Radio83029_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83029_playlist.json");
        Radio83029_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkAnimator != null)
        {
            blinkAnimator.start();
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids carry the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and item
     * ids carry the track position; onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioitem = playlist.getItem(position);
            if (audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                // Without an item the menu gets a generic header and no info entry, while the
                // other entries still carry the position.
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService())
            {
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return (new StringBuilder()).append("").append(getString(R.string.Radio83029_activity_title)).toString();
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

    /**
     * Class names of the parent screens, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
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
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Back from the write-settings screen: with the grant given and a sound request waiting, the
     * storage permission step runs next; without the grant the request is dropped. Every result is
     * also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons and the shuffle and repeat indicators. Play gives the
     * service this list and sends TRACK_INDEX of its current index, or 0 without a playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else
        if (id == R.id.prev)
        {
            // Prev and next drive the service only while it plays this list; otherwise they move
            // this playlist's selection and redraw the rows without starting play.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the mode reads
            // as OFF, so the first tap picks ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                return;

            default:
                return;
            }
        }
    }

    /**
     * The item id is the track position and the group id the action. An item id of -1 goes
     * straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int position = menuitem.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(menuitem);
        }
        int groupId = menuitem.getGroupId();
        switch (groupId)
        {
        // Opens the progress dialog; its onPrepareDialog reads pendingItem to start the lookup, so
        // the field is set first.
        case 6:
            if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(position);
                if (audioitem != null)
                {
                    audioitem.type.isLiveStream();
                    pendingItem = audioitem;
                    showDialog(3);
                }
            }
            return true;

        // Sound entries check the write-settings grant first and the storage permission second,
        // handing the group id and position on at each step.
        case 1:
            if (ringtoneEnabled)
            {
                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(1, position);
                    return true;
                }
                requestSoundPermission(1, position);
            }
            return true;

        case 2:
            if (notificationEnabled)
            {
                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(2, position);
                    return true;
                }
                requestSoundPermission(2, position);
            }
            return true;

        case 3:
            if (alarmEnabled)
            {
                if (!canWriteSettings())
                {
                    requestWriteSettingsPermission(3, position);
                    return true;
                }
                requestSoundPermission(3, position);
            }
            return true;

        // Falls back to the station name when the item gives no share text.
        case 4:
            if (shareEnabled)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem shareItem = playlist.getItem(position);
                    if (shareItem != null)
                    {
                        String listeningText = getListeningToText(shareItem);
                        String text;
                        if (listeningText.length() == 0)
                        {
                            text = getString(R.string.listening_to, new Object[] {
                                StationNames.getName(this, stationId)
                            });
                        } else
                        {
                            text = listeningText;
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                }
            }
            return true;

        // Downloads a track and plays it afterwards. The play intent for AudioService carries the
        // position, the playlist id, the manager prefix and a PendingIntent that reloads the
        // playlist json; it is wrapped in a PendingIntent the cache fires when done. With the
        // cache unbound the same request goes out as a DOWNLOAD intent with AUTOPLAY true.
        case 11:
            if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(position);
                if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                {
                    // Separate request codes keep the two PendingIntents apart, since equal codes
                    // with matching intents would return the same PendingIntent.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioitem.title;
                    Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null)
                    {
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio83029_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio83029_PlaylistManager.createLoadIntent(this, "Radio83029_playlist.json");
                    playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingintent != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioitem.uri, false, true, pendingintent);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioitem.uri);
                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingintent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            return true;

        // Download without play; same bound and unbound split as above.
        case 12:
            if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(position);
                if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(audioitem.uri);
                        return true;
                    }
                    Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioitem.uri);
                    downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            return true;

        // Cancelling needs the bound cache; while it is unbound nothing happens.
        case 13:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioitem = playlist.getItem(position);
                if (audioitem != null)
                {
                    audioCacheService.cancelDownload(audioitem.uri);
                    return true;
                }
            }
            return true;

        // Both ids play the track, as a row click does.
        case 14:
        case 15:
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;

        // Pause and stop act only when the service plays this list and the position is its current
        // track.
        case 16:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return true;

        case 17:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;

        // Sets the track's stored count to 0, stopping playback first when it is the track
        // playing. Rows redraw when a stop or a reset took place.
        case 18:
            if (audioService != null && playlist != null)
            {
                boolean reset = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null)
                    {
                        audioCacheService.setCount(playlist.getUri(position), 0);
                    }
                    reset = true;
                } else
                if (audioCacheService != null)
                {
                    audioCacheService.setCount(playlist.getUri(position), 0);
                    reset = true;
                }
                if (reset)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;

        // Deletes the cached copy through the bound cache or, when unbound, through a DELETE
        // intent.
        case 19:
            if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(position);
                if (audioitem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.delete(audioitem.uri);
                    } else
                    {
                        Intent deleteIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioitem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            return true;

        default:
            return super.onContextItemSelected(menuitem);
        }
    }

    /**
     * Inflates the control bar, wires its buttons, sets up the list, restores dialog and menu
     * state from the bundle and gets a playlist: through the manager when expandable, else built
     * at once from resources. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83029_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null)
        {
            // The control bar stub gets the radio layout.
            viewstub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            viewstub.setInflatedId(View.NO_ID);
            View view = viewstub.inflate();
            if (view == null)
            {
                viewstub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter changes do not change the list's own size, so the list can skip relayout of
        // itself on them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoPending = false;

        // Restores the track info dialog state, the title and the refresh action.
        // trackInfoPending is true when the info dialog was open or a fetch was pending.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBad7Html = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation does not replay it.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the list;
        // otherwise a load starts or the list is built here.
        if (!Radio83029_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio83029_track_types,
                    R.array.Radio83029_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With the info dialog open or a lookup waiting, 0 is passed as the maximum age;
                // otherwise 86400000 ms, which is 24 hours.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.path = "Radio83029/radio_playlist_416339_432666_83029";
                playlistexpander = playlistexpander.fromResources(this,
                        R.array.Radio83029_track_files,
                        R.array.Radio83029_track_titles,
                        R.array.Radio83029_track_descriptions,
                        R.array.Radio83029_track_types);
                playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistexpander.shuffleMode = getPlaylistMode();
                playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistexpander.ownerClassName = getClass().getName();
                playlist = playlistexpander.build();
                refreshTrackList();
            }
        } else {
            // After recreation the flags come from the bundle, so they are only recomputed on a
            // fresh start.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio83029_track_types,
                        R.array.Radio83029_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the refresh progress again.
            if (Radio83029_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner goes into contentAdLayout; onDelayedAdLoad loads it again.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 picks the toolbar theme's text colour until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown during a
     * lookup. Managed dialogs are built once and then reused, so their content is filled in
     * onPrepareDialog.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing clears the flag, so onPrepareDialog and the saved state
                                // treat the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog progressRadio = new ProgressDialog(this);
                progressRadio.setMessage(getString(R.string.getting_track_info));
                progressRadio.setIndeterminate(true);

                progressRadio.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the lookup and clears its state; with no task running
                        // the dialog just closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressRadio;

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Keeps the refresh item only when needRefreshAction is set, and starts progress that
     * updateRefreshMenuItem deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                // Keeps share in the toolbar.
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuitem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                updateRefreshMenuItem();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops the service reference before the superclass tears
     * down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true; the rest, including the shuffle items after they act, go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch (menuitem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is stored before expanding, so refreshTrackList can scroll back
            // once the new list arrives.
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.share:
            // Share text comes from the service's now-playing text plus the current item's
            // shareable uri; without a service track, from the playlist's current item; and when
            // both give nothing, from the station name.
            String listeningText = "";
            if (audioService != null && audioService.hasTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                // no_track is the placeholder title, so it is not shared.
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    listeningText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.hasShareableUri())
                {
                    if (listeningText.length() > 0)
                    {
                        listeningText = listeningText + " ";
                    }
                    listeningText = listeningText + current.uri;
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                listeningText = getListeningToText(playlist.getCurrentItem());
            }
            String shareText = listeningText.length() == 0
                    ? getString(R.string.listening_to,
                    StationNames.getName(this, stationId)) : listeningText;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuitem);
    }

    /**
     * Stores the scroll position and playback state, which refreshTrackList uses to scroll back.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it copies the trackInfo fields into the
     * view, hiding sections with empty text. For 3 it starts the lookup that fits pendingItem:
     * stream info for a live stream not yet recorded as giving none, asset info for a packaged
     * file, remote info otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The fields are only used while showingTrackInfo is set.
            if (showingTrackInfo && trackInfoView != null)
            {
                View view = trackInfoView;
                TextView titleView = (TextView)view.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    String title;
                    // An empty or missing title shows track_has_no_title.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                    {
                        title = getString(R.string.track_has_no_title);
                    } else
                    {
                        title = trackInfoTitle;
                    }
                    titleView.setText(title);
                }
                View artistHeading = view.findViewById(R.id.artist_heading);
                View artistLine = view.findViewById(R.id.artist_line);
                TextView artistText = (TextView)view.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = view.findViewById(R.id.album_heading);
                View albumLine = view.findViewById(R.id.album_line);
                TextView albumText = (TextView)view.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = view.findViewById(R.id.year_heading);
                View yearLine = view.findViewById(R.id.year_line);
                TextView yearText = (TextView)view.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = view.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)view.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = view.findViewById(R.id.description_heading);
                View descriptionLine = view.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)view.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling at once could be limited by the old content height.
                        final ScrollView sv = (ScrollView)view.findViewById(R.id.scrollview);
                        if (sv != null)
                        {
                            sv.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem itemForDialog = pendingItem;
            if (itemForDialog != null)
            {
                if (itemForDialog.type.isLiveStream()) {
                    // A stream already recorded as giving no info skips the network and shows the
                    // item's own data at once.
                    if (isNewBad7Html(itemForDialog.uri)) {
                        pendingItem = itemForDialog;

                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio83029_LoadListener(this, itemForDialog));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {
                                itemForDialog.uri
                        });
                        return;
                    }
                    showTrackInfo(itemForDialog, TrackInfo2.empty());
                    return;
                }
                pendingItem = itemForDialog;

                TrackInfoCallback listener = new Radio83029_TrackInfoHandler(this, itemForDialog);

                if (itemForDialog.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String uri = itemForDialog.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist folder when it has one. Example: folder
                        // radio and uri a.mp3 open radio/a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                        });
                        return;
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                        // Task state is cleared before posting, so a later lookup starts clean.
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // Show what we know about the track
                            handler.post(new Radio83029_ShowTrackInfoTask(this, itemForDialog));
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is looked up from its uri.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] {
                        itemForDialog.uri
                });
                return;
            }
            if (handler != null)
            {
                // Nothing to get, remove the progress dialog and say so
                handler.post(new Radio83029_TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        // Request codes 1 to 3 come from requestSoundPermission. An empty result array, as for an
        // interrupted request, counts as a denial.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // The stored position is used because the callback carries only the request code.
                setAsSound(pendingTrackIndex, RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared whatever the result, so a refused request is not retried.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable playlist: a list the manager reports as EXPANDED is expanded
     * again, and a SAVED one is reloaded with a 24 hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio83029_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The scroll offset is read from the live view and saved only
     * while the info dialog shows; otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, each guarded so
     * a repeated start neither binds nor registers twice, then refreshes the control bar from the
     * service.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            // Binding creates the service if it is not running.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!audioCacheBound) {
            // bindService returns false when the bind is refused; the flag then stays false and
            // onStop does not unbind.
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83029.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83029.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83029.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding, the cache task is cancelled, both services are unbound and the receivers removed.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio83029_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioCacheBound)
        {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The blinker and the progress ticker stop here; onStart and the service
        // connection start them again.
        stopBlinking();
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (progressSeekBar != null)
        {
            progressSeekBar.removeCallbacks(progressUpdater);
        }
        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        progressSeekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch colour, and the control bar background is then left as it is.
        // textColor goes on to applyToolbarTheme, where -1 means use the theme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null)
            {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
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

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED replace this playlist with the
     * manager's current playlist, apply the stored repeat mode and the current shuffle mode, pass
     * it to the service and redraw. NOT_LOADED falls back to expanding, and an ERROR with status
     * ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean bSwap = false;
            Playlist newPlaylist;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            if ("com.seltetra.radios.de.elsalvador.Radio83029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field changes: the service takes the new list
                // outright when it had none or held the old version of this one; otherwise
                // syncPlaylistWithService decides.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    bSwap = true;
                }
                // A loaded list starts with the stored repeat mode (OFF when none is stored) and
                // the activity's shuffle mode. The loaded list is saved again straight away.
                String storedRepeatMode = getPlayerPreferences().getString("REPEAT_MODE", null);
                // A stored name that is not a RepeatMode constant makes valueOf throw.
                repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                newPlaylist = Radio83029_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    // Saved straight away so the stored json holds the list with its modes.
                    savePlaylist();

                    if (bSwap) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.Radio83029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.Radio83029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    bSwap = true;
                }
                String storedRepeatMode = getPlayerPreferences().getString("REPEAT_MODE", null);
                repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                newPlaylist = Radio83029_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshTrackList();

                    if (bSwap) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress stops even when the manager gave no playlist.
                stopRefreshAnimation();
                return;
            }
            if (!"com.seltetra.radios.de.elsalvador.Radio83029.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.seltetra.radios.de.elsalvador.Radio83029.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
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
     * Reacts to the service's broadcasts, but only while the service plays this list; broadcasts
     * about another list change nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and zeroed progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressSeekBar != null) {
                            progressSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stop blanks the title unless it already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows and reruns the cache task, so each row's
                // state follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressSeekBar == null) {
                    progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (progressSeekBar != null) {
                    int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                setCurrentTimeText(formatTime(position));
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Text arriving after a stop is blanked, keeping the title as the Stopped case
                    // left it; a missing or empty text shows no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED makes this test false, so it changes nothing here; only ERROR puts its
            // message in the title.
            if (!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)
                    && "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Set by updateCacheState before execute; the task reads the activity's fields through it
         * on the background thread.
         */
        Radio83029 radio;

        @Override
        protected final Object doInBackground(Object params[])
        {
            Playlist currentPlaylist = radio.playlist;
            AudioCacheService cache = radio.audioCacheService;
            AudioService audioService = radio.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cache != null)
            {
                // Storage and network are checked once per run, not per item.
                boolean storageAvailable = "mounted".equals(Environment.getExternalStorageState());
                boolean connected = NetworkState.isAvailable();
                if (audioService != null)
                {
                    boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // On another list no item counts as current; AudioItem.empty() stands for
                    // none.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // Cancellation is checked between items, so a replaced task stops early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (cache.contains(uri))
                        {
                            CacheItem cacheItem = cache.getItem(uri);
                            // A cached entry whose file is missing, or whose storage is not
                            // mounted, is marked not downloaded.
                            if (cacheItem.cached)
                            {
                                if (!(storageAvailable && radio.cachedFileExists(cacheItem.fileName)))
                                {
                                    cache.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (storageAvailable && radio.cachedFileExists(cacheItem.fileName))
                                {
                                    cache.setDownloaded(uri, true);
                                } else
                                {
                                    cache.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued item is downloaded when the network is up, unless it is a
                            // live stream or not downloadable.
                            if (connected && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    cache.download(item.uri);
                                }
                            } else
                            if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                cache.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item takes the player's state: STREAMING or PLAYING while
                        // playing, PAUSED while paused, unchanged when stopped.
                        if (samePlaylist && isCurrent)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    cache.setState(uri, CacheItem.CacheState.STREAMING);
                                } else
                                {
                                    cache.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else
                            if (audioService.isPaused())
                            {
                                cache.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without the player only the file checks run, and playing states are left
                    // untouched.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        if (cache.contains(uri))
                        {
                            CacheItem cacheItem = cache.getItem(uri);
                            if (cacheItem.cached)
                            {
                                if (storageAvailable && radio.cachedFileExists(cacheItem.fileName))
                                {
                                    continue;
                                }
                                cache.setDownloaded(uri, false);
                            } else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (storageAvailable && radio.cachedFileExists(cacheItem.fileName))
                                {
                                    cache.setDownloaded(uri, true);
                                } else
                                {
                                    cache.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // Tells onPostExecute whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object taskResult)
        {
            Boolean result = (Boolean)taskResult;
            // Rows redraw only when something changed and the task was not cancelled.
            if (!isCancelled() && result.booleanValue() && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
