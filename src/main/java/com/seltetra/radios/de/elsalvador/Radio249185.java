/*
 * Runs a screen that lists the tracks of one radio station playlist and controls playback through
 * a bound AudioService, sending it play, pause, stop, next and previous actions as service
 * intents. The playlist is either built at once from four resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Radio249185_PlaylistManager, whose
 * broadcasts PlaylistManagerReceiver handles. onStart binds the audio and cache services and
 * registers the receivers, and onStop undoes each step, so audioCacheService and the receivers are
 * only set between the two and most code that uses the services checks for null. CacheSyncTask
 * brings the cache record of each track in line with the files on storage and with the service's
 * current track, and is rerun when the service reports a state change for this playlist. The
 * context menu carries the track index as item id and the action as group id, leading to sound
 * setting, sharing, downloads and a track info dialog filled in onPrepareDialog.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Besides the activity life cycle, it acts as click listener for the control buttons and as item
 * click and context menu listener for AudioListAdapter, so one set of fields is shared by the UI
 * callbacks, both service connections, the broadcast receivers and the background cache task.
 */
public class Radio249185
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean flagEnabled = true;
    /**
     * Shared by all instances; isParentReachable passes this activity and the literal material to
     * it.
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultIndex; both share paths use
     * it to name the station when no track text can be built.
     */
    int stationId = -1;

    /**
     * Hold a sound request while a permission dialog or the write-settings screen is open. The
     * type is the context menu group (1, 2 or 3), not a RingtoneManager constant, and -1 in either
     * field means nothing is pending; granted, denied and cancelled outcomes all put both back to
     * -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Set in onCreate; all three receivers are registered on it in onStart, so they only see
     * broadcasts sent inside this app through LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * The playlist shown in the list. It is swapped for the manager's result on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, and for the service's own instance when the connection finds the two are
     * the same, so index changes made by either side are then seen by both.
     */
    private Playlist playlist;
    /**
     * Set only by the connection callback and cleared in onDestroy; a disconnect leaves the old
     * reference in place and only clears audioServiceBound.
     */
    private AudioService audioService;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Lazily looked up views. trackTitleView doubles as a flag: playTrackAt and onStop set it to
     * null, and refreshPlaybackUi only rewrites the title while it is null.
     */
    private TextView trackTitleView, timeCurrentView;
    /**
     * At most one sync runs: updateCacheState cancels the previous task before starting a new one,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created once and reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    /**
     * Launch requests for playback. Whichever of the service connection and refreshTrackList first
     * finds both a playlist and the service consumes them; autoPlayTrack holds an index or -1 for
     * none, and wins over autoPlayFirst.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * True when the playlist comes from Radio249185_PlaylistManager rather than straight from the
     * resource arrays; it decides loading in onCreate, reloading in onRestart and saving in
     * onStop, and survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Default tint for the controls until applyToolbarColor picks a theme or swatch color.
     */
    private int themeColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int toolbarTextColor = 0xDFFFFFFF;
    /**
     * bindingPending is set as soon as bindService is called and is only cleared in onStop, so
     * onStart never binds twice and onStop still unbinds when the connection has not arrived yet
     * or has been lost.
     */
    private boolean audioServiceBound = false, bindingPending = false;
    /**
     * These gate both the context menu entries and the matching branches of onContextItemSelected;
     * the ringtone entry also needs a device with telephony.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;
    private boolean shareAllowed = true, shareVisible = true;
    /**
     * Flipped by the blinker on each run, so the time text alternates between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing; it is saved in the
     * instance state and compared with the no_track string to decide when a stopped track's title
     * may be blanked.
     */
    private String statusText;
    /**
     * Created by a field initializer on the thread that builds the activity, so runnables posted
     * to it run on the UI thread; showTrackInfo relies on this to touch dialogs from lookup
     * callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Created and registered in onStart and unregistered and set to null in onStop; the null
     * checks keep a second onStart from registering a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receives the audio service once bindService completes; it pushes the current state to the
     * UI, then reconciles the activity's playlist with the one the service already holds before
     * acting on any launch request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands back a reference whose get can yield null, which is why every later
            // step here checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            refreshPlaybackUi();
            // When the service is paused on this playlist the time text should stay still, so a
            // blink started earlier is stopped.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }
            if (playlist != null && audioService != null) {
                // Sync with the playlist the service already has
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no tracks, so it simply takes this playlist, with auto play
                // turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter playlistAdapter = (AudioListAdapter)trackList.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit index is played first; both requests are cleared afterwards so a
                // later reconnect does not restart playback. Example: AutoPlayTrack 3 in the
                // launch intent plays track 3 here once, if the playlist is already present.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its old value.
            audioServiceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSession cacheListener;
    /**
     * Holds the cache service for CacheSyncTask and the download, cancel and delete menu actions;
     * without it most of those actions fall back to service intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Both file calls come before updateCacheState, so the first sync runs against a
            // service already set up for this screen.
            audioCacheService.mergeFrom("audio_cache.dat");
            audioCacheService.setCacheFile("Radio249185_cache.dat");
            updateCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The listener is dropped together with the connection. cacheBound stays set, so
            // onStop still unbinds.
            audioCacheService = null;
            cacheListener = null;
        }
    };

    /**
     * Example: title "Song", album "Hits", year "1999" and no artist give "Song (Hits, 1999)".
     * Artist "Band" alone gives "Song (Band)". An item without a title falls back to its URI, and
     * a URL item with a title has its URI added after a space. The text is wrapped in the
     * listening_to format string; with neither title nor URI it is empty, so the caller's
     * station-name fallback applies.
     */
    private @NonNull String buildNowPlayingText(@Nullable AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                trackInfo = title;
                if (item.hasShareableUri()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Second step of setting a track as a sound, after write-settings access. Without storage
     * permission it either shows a rationale dialog or asks at once, using the menu group as
     * request code, and onRequestPermissionsResult finishes the job; with permission it maps the
     * group to a RingtoneManager type and clears the pending request.
     */
    private void requestStorageAndSetSound(final int ringtoneType, final int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale path asks for permission only when the user confirms; both the
                // negative button and cancelling drop the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRingtoneType as request code,
                                        // which equals the ringtoneType argument stored when the
                                        // dialog opened.
                                        ActivityCompat.requestPermissions(Radio249185.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else {
                // Request code 1, 2 or 3 is matched by onRequestPermissionsResult, which reads the
                // track from pendingItemIndex.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            // Menu group 3 (alarm) maps to sound type 4
            switch (ringtoneType) {
                case 1:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after the immediate path too, so onActivityResult cannot repeat the request.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON file, with maxAgeMillis sent as
     * MAX_AGE_MILLISECS. The receiver installs the result on PLAYLIST_LOADED and falls back to
     * expandPlaylist on PLAYLIST_NOT_LOADED. onCreate passes 0 when a track info dialog or lookup
     * is being restored and a day otherwise; onRestart passes a day.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio249185.PlaylistManager.action.LOAD", null, this, Radio249185_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio249185_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a track info lookup finishes or is skipped, possibly off the UI thread. The task
     * and pending item are cleared at once; the dialog work is posted to the handler, which
     * removes the progress dialog, fills the trackInfo fields and shows dialog 2, whose views
     * onPrepareDialog then fills.
     */
    void showTrackInfo(final @NonNull AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);

                        // Track info or status info from the stream
                        String shoutcastInfo;
                        // empty() is compared by reference, so only that instance or null counts
                        // as no info.
                        if (info != null && info != TrackInfo2.empty()) {
                            String eol = System.getProperty("line.separator");
                            if (info.getSongTitle().length() > 0) {
                                // Example: item title Station and song title Tune give Station, a
                                // blank line, then Tune.
                                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                            }
                            else {
                                trackInfoTitle = item.title;
                            }
                            // A nonzero status gives the online text; current and unique
                            // listeners, peak, maximum and bitrate follow on separate lines.
                            shoutcastInfo = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            shoutcastInfo += eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                    eol + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                    eol + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                    eol + getString(R.string.metadata_bitrate, info.bitrate);
                        }
                        else {
                            trackInfoTitle = item.title;
                            shoutcastInfo = "";
                        }
                        trackInfoShoutcast = shoutcastInfo;
                        // Artist, album and year are always blanked here, so those dialog sections
                        // stay hidden for info built by this method.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        // The dialog content is filled in onPrepareDialog
                        //noinspection deprecation
                        showDialog(2);
                        // Remembers a live stream URI that yielded no info; isNewBadHtml then
                        // turns false for it, and the next request shows the dialog without
                        // starting another stream lookup.
                        if (isNewBadHtml(item.uri) && item.type.isLiveStream()
                                && (info == null || info == TrackInfo2.empty())) {
                            lastBadHtml = item.uri;
                        }
                    }
                }
            );
        }
    }

    /**
     * Sets the mode on both the local playlist and the service's current playlist, which can be
     * different playlists, and stores its name under PLAYLIST_MODE, where getPlaylistMode looks
     * first. A null or empty message, as from the options menu, shows no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through its setter while the local playlist is changed directly; the
     * stored REPEAT_MODE is what PlaylistManagerReceiver applies to every playlist it receives.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; dismissing with back or
     * outside the dialog reaches only cancelListener.
     */
    private void showConfirmDialog(final @NonNull String prompt, final @NonNull DialogInterface.OnClickListener listener, final @NonNull DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when the caller says playing and the service holds this
     * playlist; otherwise play is shown. Example: isPlaying true while the service holds a
     * playlist that is not the same as this one still shows play.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean useStreamButtons = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (useStreamButtons) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (useStreamButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step on devices that need write-settings access: on OK it opens the system screen for
     * this package with request code 50, and onActivityResult rechecks access before continuing
     * with requestStorageAndSetSound.
     */
    private void requestWriteSettingsAndSet(final int ringtoneType, final int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final @Nullable String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was given: the text color of the toolbar theme is used, and if
     * there is no toolbar theme the previous themeColor stays. toolbarTextColor starts as
     * themeColor and is replaced by getAccentColor when the theme exists; themeColor tints the
     * play, pause and stop icons and colors the title and time texts.
     */
    private void applyToolbarColor(final int defaultColor) {
        int toolbarTheme;
        if (defaultColor == -1) {
            toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            themeColor = defaultColor;
        }
        toolbarTextColor = themeColor; // default text color
        toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    themeColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Always returns radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Marks the index current, then looks the item up through the adapter; with no item or no
     * service nothing more happens, though the index change stays. Otherwise the service takes
     * this playlist and a play intent with TRACK_INDEX, and the title view is dropped so the next
     * refreshPlaybackUi rewrites the title.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
                startService(playIntent);
                trackTitleView = null;
                // After a disconnect audioService can still be set while unbound; then the play
                // intent itself is used to bind and the connection callback refreshes the UI,
                // otherwise the UI is refreshed now.
                if (!audioServiceBound) {
                    bindingPending = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives into the
     * saved state.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeCurrentText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a track that is not a
     * live stream, and telephony when the type is 1, the value of TYPE_RINGTONE, showing a long
     * toast for the first that fails. Otherwise SetRingtoneService gets the item, the playlist
     * folder and the type. Example: a device without telephony may still set an alarm sound but
     * not a ringtone.
     */
    private void setTrackAsSound(final int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (isPhoneCapable() || (type != 1)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid. Any other value, including
     * menu group 3, throws IllegalArgumentException, so callers must map group 3 to TYPE_ALARM first.
     */
    private String getSoundTypeName(final int soundType) {
        int resid;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resid);
    }

    /**
     * Text sections of the track info dialog, set by showTrackInfo, read by onPrepareDialog and
     * kept across recreation in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is saved as GettingTrackInfo so a recreated
     * activity can reopen the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup; cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream that returned no info; volatile so a write on one thread is seen
     * by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog for id 2; null in a new activity until that dialog is created,
     * which onPrepareDialog checks.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's text, saved while the dialog shows and reset to 0 for new
     * info.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * startProgressWhenReady remembers a refresh animation requested before the menu existed;
     * needRefreshAction keeps the refresh menu item. Both are saved with the instance state.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    private MenuItem refreshItem;

    // The track info helpers (Radio249185TrackInfoCallback, Radio249185ShowInfoRunnable) call these while they fill the info dialog's fields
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

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.radio = this;
        cacheTask.playlist = playlist;
        cacheTask.execute();
    }

    /**
     * Example: with lastBadHtml equal to URI u, isNewBadHtml(u) is false, and a null URI gives
     * false too; any other URI gives true.
     */
    private boolean isNewBadHtml(final String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Toggles the time text each time it runs; started by the Preparing, Stopped and Playing
     * states, stopped on Paused, on a paused connection and in onDestroy. Without a time view it
     * does nothing.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        timeBlinkVisible = !timeBlinkVisible;
                    }
                }
            }
    );

    /**
     * Background pass over the playlist that brings each track's cache record in line with the
     * files on storage and with what the service is playing. radio and playlist are set before
     * execute; the result says whether anything changed, and only then does onPostExecute redraw
     * the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Radio249185 radio;
        Playlist playlist;

        @Override
        protected final Boolean doInBackground(Void[] param) {
            boolean changed = false;
            // The services are read once at the start; a service that connects later is seen by
            // the next run.
            final AudioCacheService cache = radio.audioCacheService;
            final AudioService audioService = radio.audioService;
            if (playlist != null && cache != null) {
                // When external storage is not mounted, every file counts as missing below. Pinned
                // items then lose their keep flag, and downloaded ones go back to NONE.
                boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                // Queued downloads start only when the network is available.
                boolean downloadAllowed = NetworkState.isAvailable();
                if (audioService != null) {
                    // isCurrent only matters together with isThisPlaylist below, so tracks of
                    // another playlist never take the service's state.
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // A record marked cached loses that mark when its file is gone; a
                            // record in DOWNLOADED without the mark gains it when the file exists.
                            // Example: a cached record with an empty fileName counts as missing
                            // and is unmarked.
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = (storageMounted &&
                                            cache != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(cache.getFilePath(cacheItem.fileName)).exists())
                                    ;
                                    if (!fileExists) {
                                        cache.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (storageMounted &&
                                            cache != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(cache.getFilePath(cacheItem.fileName)).exists())
                                    ;
                                    if (fileExists) {
                                        cache.setDownloaded(uri, true);
                                    }
                                    else {
                                        // Can't find it, start over
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Start any queued downloads (if allowed)
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri);
                                    }
                                }
                                // If we have any stale PLAYING or STREAMING items, mark as STOPPED
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isThisPlaylist || !isCurrent)
                                ) {
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track takes its state from the service even
                            // without a cache record: playing and streaming give STREAMING,
                            // playing alone PLAYING, paused PAUSED; any other service state leaves
                            // the record unchanged and skips the changed flag.
                            if (isThisPlaylist && isCurrent) {
                                CacheItem.CacheState stateString;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        stateString = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        stateString = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    stateString = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                cache.setState(uri, stateString);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = (storageMounted &&
                                            cache != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(cache.getFilePath(cacheItem.fileName)).exists())
                                    ;
                                    if (!fileExists) {
                                        cache.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (storageMounted &&
                                            cache != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(cache.getFilePath(cacheItem.fileName)).exists())
                                    ;
                                    if (fileExists) {
                                        cache.setDownloaded(uri, true);
                                    }
                                    else {
                                        // Can't find it, start over
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The whole list is redrawn, since the changed rows are not tracked.
            if (!isCancelled() && changed && radio.trackList != null) {
                RecyclerView.Adapter adapter = radio.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Updates the seek bar and time text from the service position, where -1 means none and shows
     * 0:00, then reposts itself a second later while the service is playing. The loop ends by
     * itself once playback stops; refreshPlaybackUi starts it and onStop removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int currentPos;
                if (seekBar != null) {
                    currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeCurrentText(TimeFormatter.format(currentPos));
                    }
                    else {
                        seekBar.setProgress(currentPos);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setTimeCurrentText(TimeFormatter.format(currentPos));
                    }
                    else {
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Hands a new playlist to the service while keeping its place. If the service holds another
     * object for the same playlist, the current track is carried over: the service's index is kept
     * if it still points at its current item, otherwise the item is looked up by identity and then
     * by URI, and only a valid index is applied. A service playlist that is not the same returns
     * early and is not replaced.
     */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 4 but its current item sits at 2 in the new
                    // list; indexOf gives 2, so the new list's current index becomes 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem thisItem = audioService.getCurrentItem();
                        if (thisItem != null) {
                            index = newPlaylist.indexOf(thisItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(thisItem.uri);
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
                // The playback state is copied even when both refer to the same object.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service has no playlist, which then takes the new one as is.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The intent carries only the file name; the playlist itself goes through setCurrentPlaylist,
     * so it is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio249185.PlaylistManager.action.SAVE", null, this, Radio249185_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio249185_playlist.json");
        Radio249185_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before M no separate write-settings grant exists, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean rc = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rc = Settings.System.canWrite(this);
        }
        return rc;
    }

    /**
     * True when no TelephonyManager is available, and otherwise only when the phone type is not
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneCapable() {
        boolean rc = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            rc = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return rc;
    }

    /**
     * True when the service holds a playlist the same as this one, whatever its playback state; it
     * gates the service receiver, refreshPlaybackUi and the prev and next buttons.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Separate from getPreferences, which holds the list position; shuffle and repeat modes live
     * here.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences(
                "com.seltetra.radios.de.elsalvador.AudioActivity",
                Context.MODE_PRIVATE
        );
    }

    /**
     * The stored PLAYLIST_MODE wins; without one the local playlist's mode is used, then the
     * service's, then SEQUENTIAL. A stored name that is not a constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), for
     * refreshTrackList to scroll back to, plus the playlist's state and current index. Nothing is
     * stored before the layout manager exists.
     */
    private void saveListPosition() {
        if (trackLayoutManager != null) {
            int pos = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Rebuilds the playlist from the resource arrays in the manager service: a shell playlist with
     * path, modes and owner goes through setCurrentPlaylist, and the intent names the four arrays
     * and the file and asks for a save afterwards. The receiver stops the refresh spinner on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        int res = 0;
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio249185.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio249185_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio249185/radio_playlist_416339_432666_249185";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat starts OFF here; PlaylistManagerReceiver applies the stored REPEAT_MODE when the
        // result arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio249185_PlaylistManager.setCurrentPlaylist(expander.build());
        res = R.array.Radio249185_track_files;
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", res);
        res = R.array.Radio249185_track_titles;
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", res);
        res = R.array.Radio249185_track_descriptions;
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", res);
        res = R.array.Radio249185_track_types;
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", res);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio249185_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created once and later only given the new
     * playlist. It then resyncs the cache, scrolls to the stored listIndex and, with a service
     * present, acts on a pending launch request.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249185);
            trackList.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        updateCacheState();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(pos);
            }
        }
        // A pending track change may be waiting for the playlist
        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is preparing or is paused on a different
            // playlist; either way the request is spent. Example: autoPlayTrack 2 with the service
            // idle on this playlist plays nothing and resets autoPlayTrack to -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                // With no request pending the method ends here, skipping the autoPlayFirst reset
                // below.
                return;
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indices are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track index and its group id the action, which
     * onContextItemSelected dispatches on. An index outside the playlist yields an empty menu; a
     * null item keeps the sound and share entries but drops track info and uses the generic
     * header.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // TrackInfo groupId is 6
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249185_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request code 50 returns from the write-settings screen: with access now granted and a
     * request still pending, the storage step follows; without access the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        requestStorageAndSetSound(pendingRingtoneType, pendingItemIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and its current index, or 0 without a playlist. Prev
     * and next go to the service when it holds this playlist; otherwise they only move the local
     * current index and redraw, and without a playlist a toast appears.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from getPlaylistMode;
                // any mode other than SEQUENTIAL turns it off.
                String message;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, message);
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist; each step is stored and announced by toast.
                String message;
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Menu item ids are track indices, so -1 goes to the superclass; group ids select the action.
     * Groups 1 to 3 need write-settings access first and storage second. Handled groups return
     * true even when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // NOTE: the item id is the track index (see onCreateTrackMenu)
            case 1:
                if (ringtoneAllowed) {
                    // With write-settings access already granted the first step is skipped;
                    // otherwise requestWriteSettingsAndSet opens the settings screen and
                    // onActivityResult resumes.
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, itemId);
                    }
                    else {
                        requestWriteSettingsAndSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, itemId);
                    }
                    else {
                        requestWriteSettingsAndSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, itemId);
                    }
                    else {
                        requestWriteSettingsAndSet(3, itemId);
                    }
                }
                break;

            // Share
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    int msgRes = 0;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // The selected track's text, or the station name when that is empty,
                            // is sent as plain text.
                            String trackInfo = buildNowPlayingText(selectedItem);
                            // Fallback
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        }
                        else {
                            msgRes = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        msgRes = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    else if (msgRes != 0) {
                        Toast.makeText(this, msgRes, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // TrackInfo
            case 6:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // The lookup itself starts in onPrepareDialog for dialog 3, which reads
                        // pendingItem.
                        pendingItem = selectedItem;
                        // The dialog content is filled in onPrepareDialog
                        //noinspection deprecation
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent below from
                        // being matched to an earlier one with the same intent.
                        int nextId = IdGenerator.next();
                        Playlist p = this.playlist;
                        String title = selectedItem.title;
                        // The play intent carries track index, player type, playlist id, manager
                        // prefix, title and a PendingIntent that loads the saved playlist; wrapped
                        // in a PendingIntent, it is handed to the download as its auto-play
                        // intent.
                        Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio249185_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio249185_PlaylistManager.createLoadIntent(this, "Radio249185_playlist.json");
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, nextId, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent carries the URI, AUTOPLAY true and
                                // the same PendingIntent.
                                audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download without playback; live streams and tracks that are not downloadable
            // are skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Both groups play the track.
            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the row is the current track of the service's
                // playlist; auto play is switched off first.
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Stops playback when the row is the current track, then resets the track's cache
            // count to 0 when the cache service is bound; for other rows only the count is reset.
            // The list is redrawn only if something changed.
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setCount(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setCount(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes through the bound service, or through a DELETE intent when it is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(selectedItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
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
     * Builds the screen in order: the controls are inflated into the stub and wired, the list is
     * set up, saved dialog state is restored, the launch intent is read, and the playlist is
     * either built now or requested from the manager, whose answer arrives as a broadcast.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio249185_activity_title);

        // The stub is replaced by the radio_controls layout; with NO_ID as inflated id the
        // inflated view keeps the id from its layout file.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks let these lookups be skipped when the buttons are already set.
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

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // If we know the content of the list won't change as the user interacts with the items,
        // calling setHasFixedSize(true) is a good practice.
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // Keeps a station chosen before onCreate; -1 means none.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean isLoading = false;
        // State saved by onSaveInstanceState; the keys, including LastBad7Html, must match those
        // used there.
        if (savedInstanceState != null) {
            // Restore the track info dialog state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a lookup was running; below it selects age 0 for the
            // playlist load.
            isLoading = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a recreated activity does not play again.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. autoPlayFirst is always reset, so only an explicit
            // index can start playback on launch, and a recreated activity does not start it
            // again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is not busy, an expandable playlist is requested from it and any other
        // is built here from the four resource arrays and shown at once. When it is busy, the
        // flags are set from the arrays on a fresh start and the spinner shows if it is expanding;
        // the pending result arrives as a broadcast.
        if (!Radio249185_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249185_track_types, R.array.Radio249185_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age 0 when a track info dialog or lookup is being restored, otherwise one day.
                loadPlaylist((showingTrackInfo || isLoading) ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio249185/radio_playlist_416339_432666_249185";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio249185_track_files,
                        R.array.Radio249185_track_titles,
                        R.array.Radio249185_track_descriptions,
                        R.array.Radio249185_track_types)
                ;
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        }
        else {
            // Only on a fresh start; otherwise the values were restored above
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio249185_track_types, R.array.Radio249185_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio249185_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys then control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        // noinspection deprecation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor use the toolbar theme until onToolbarSwatchReady supplies
        // colors.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs before
     * every show. Id 2 keeps its inflated view in trackInfoView; id 3 is removed by showTrackInfo
     * and by its own cancel, so the next lookup gets a fresh progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not refill the dialog.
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
                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels and forgets the running lookup; without a
                // task it does nothing.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                //noinspection deprecation
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is promoted to an always-visible action only when shareVisible, and removed otherwise.
     * The refresh item is kept only when needRefreshAction, and a refresh started before the menu
     * existed starts its animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Cancels any track info lookup and drops the service reference before the superclass runs.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blink timer would otherwise keep running and hold this activity.
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Items that set handled to false also reach the superclass, including the two shuffle items
     * after their change is made and the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            // Saves the list position first so the rebuilt list scrolls back to the same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // With a service track the text is its now-playing text, unless that is empty or the
            // no_track string, followed by the current item's shareable URI. Otherwise the local
            // current item is used, and an empty result falls back to the station name. Example:
            // service text equal to no_track with a shareable URI shares just the URI.
            case R.id.share: {
                String trackInfo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String temp = audioService.getNowPlayingText();
                    if (temp != null && temp.length() > 0 && !temp.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, temp);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Fallback
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list position on every pause so a later refreshTrackList scrolls back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Id 2 fills the dialog from the trackInfo fields; id 3 starts the info lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // We won't have the view if we were killed.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View trackInfoHeading;
                    View trackInfoLine;
                    trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scroll to the right spot (need to do this after the text box is done)
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new text has been laid
                                // out; ScrollView clamps scrollTo to the content present at the
                                // time.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Chooses the lookup by item type: a live stream with a new URI gets a
                // StreamInfoTask, a live stream that returned nothing before shows the dialog at
                // once with empty info, an asset gets an AssetInfoTask, and anything else a
                // RemoteInfoTask on its URI. Without a pending item an error runnable is posted.
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            Radio249185AudioLoadListener callback = new Radio249185AudioLoadListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        Radio249185TrackInfoCallback callback = new Radio249185TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                // Example: folder music and URI a.mp3 open music/a.mp3 in the
                                // assets; a null or empty folder opens a.mp3.
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            }
                            catch (IOException e) {
                                // Can't read it, give up
                                e.printStackTrace();
                                // On a read error the lookup is cleared and the info runnable is
                                // posted for the item.
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio249185ShowInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Radio249185ErrorRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the menu groups used by requestStorageAndSetSound and map to
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. An empty result array, as on cancellation,
     * or a denial does nothing, and the pending request is cleared for every code, including those
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String permissions[], @NonNull final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed: a manager status of EXPANDED starts a new expansion
     * and SAVED reloads the file with a one-day age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio249185_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Sets retainingInstance, which onPause clears again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is written only when set, so a missing key restores null.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is written only while the dialog shows and its view exists;
        // otherwise onCreate restores the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
                trackInfoScrollY = trackInfoScroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with its START action and the cache service, both with
     * BIND_AUTO_CREATE, and registers the three receivers; onStop reverses each step.
     * refreshPlaybackUi here only shows something if the service reference is still set from
     * before.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind leaves it false and the next
            // onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Service broadcasts for state, now-playing text, position, track change and error go to
        // AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter serviceIntentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            serviceIntentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceIntentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            serviceIntentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            serviceIntentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio249185.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio249185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio249185.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio249185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio249185.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Updates title, time and buttons only when the service holds this playlist. The title is
     * rewritten only while trackTitleView is null, and the one-second progress loop is restarted
     * only while playing, after removing any pending run.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    setTimeCurrentText(TimeFormatter.format(currentPos));
                }
                else {
                    setTimeCurrentText("0:00");
                }
                // Starts the one-second progressUpdater loop, but only while playing, in place of
                // one still pending.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
            else {
                setTimeCurrentText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds both services, unregisters the receivers, stops the progress loop
     * and spinner, and drops cached views so they are looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio249185_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindingPending covers a bind whose connection never arrived, which still has to be
        // unbound.
        if (audioServiceBound || bindingPending) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        // The progress loop stops here; onStart starts it again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view; before the menu exists it only sets
     * startProgressWhenReady, which onCreateOptionsMenu reads to start it later.
     */
    private void startRefreshAnimation() {
        boolean delay;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            delay = false;
        }
        else {
            // The menu item isn't ready yet; start when it is
            delay = true;
        }
        startProgressWhenReady = delay;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onToolbarSwatchReady(final int darkMutedColor, final int mutedColor) {
        // -1 in either argument means that color is missing: the controls keep their background,
        // and mutedColor -1 sends applyToolbarColor to the theme colors.
        if (darkMutedColor != -1) {
            toolbarColor = darkMutedColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(mutedColor);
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

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED both install the manager's
     * playlist with the stored repeat and shuffle modes, sync it with the service and refresh the
     * list; LOADED also saves it back and refreshes the playback UI. NOT_LOADED starts an
     * expansion, and an ERROR status of ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.Radio249185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // one the same as the old local one. Example: the service holding another
                // station's playlist gives false, so the new playlist reaches it only through
                // syncPlaylistWithService.
                boolean wasPlaying = false;
                if (audioService != null) {
                    wasPlaying = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                }
                String savedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = (savedRepeatMode != null) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio249185_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat mode is the stored one (OFF when none is stored) on every load.
                    // Shuffle comes from getPlaylistMode, not from the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    // Writes the loaded playlist back with the modes just applied.
                    savePlaylist();
                    // If the service was using this playlist, update it
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Stops the blink if the service is paused on this playlist, as the service
                    // connection does.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio249185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio249185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    wasPlaying = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                }
                String savedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = (savedRepeatMode != null) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio249185_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio249185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.seltetra.radios.de.elsalvador.Radio249185.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf turns the STATUS extra into a PlaylistStatus; only ERROR_EXPANDING
                    // has an effect.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    if (statusCode == PlaylistStatus.ERROR_SAVING) {
                    }
                    else if (statusCode == PlaylistStatus.ERROR_LOADING) {
                    }
                    else if (statusCode == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshAnimation();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist, so playback of
            // another playlist never changes this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            String stateString;
            // Each state sets the buttons and time text; Preparing, Stopped and Playing start the
            // blink while Paused stops it. Afterwards the list is redrawn and the cache sync rerun
            // so row states follow the service.
            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                stateString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Stopping blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up on first use; a missing SEEK_POSITION counts as 0.
                if (seekBar == null) {
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrentText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setTimeCurrentText(TimeFormatter.format(position));
                }
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows no_track. Non-empty text is blanked while the
                // service is stopped and the title is not no_track. Example: text Song arriving
                // while stopped with title Old shows an empty title.
                stateString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                if (stateString != null && stateString.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        stateString = "";
                    }
                }
                else {
                    stateString = getString(R.string.no_track);
                }
                setTrackTitle(stateString);
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                // Any error message replaces the title; a null message leaves it as it is.
                stateString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (stateString != null) {
                    setTrackTitle(stateString);
                }
            }
        }
    }
}
