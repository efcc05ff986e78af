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
 * Acts as its own click listener for the play, pause and stop buttons and as the adapter's
 * item-click and context-menu listener, so taps and long presses on rows arrive at onItemClick and
 * onCreateItemContextMenu here.
 */
public class Radio83040 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one ActivityChecker is shared by every instance of this screen; isParentReachable
     * is its only user here.
     */
    private static AndromoActivity.ActivityChecker sharedHelper = new AndromoActivity.ActivityChecker();
    /**
     * Holds the swatch color from onToolbarSwatchReady, which paints the music_controls background
     * with it; a swatch of -1 leaves it unchanged.
     */
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitle. It is saved under "StatusText" and put back into the title
     * view in onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED branches compare it with
     * R.string.no_track to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; nearly every use
     * checks it for null first because it is absent before the connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the result of bindService in onStart, so a failed bind stays false and is retried on
     * the next start; onStop unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time: updateCacheState cancels the previous task before starting
     * a new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView, read from the view in
     * onSaveInstanceState, restored in onCreate, reset to 0 whenever new info is shown, and
     * applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays: applyTrackInfo writes them,
     * onPrepareDialog reads them, and the instance-state bundle carries them across recreation
     * under keys such as "TrackInfoTitle".
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null from the context menu choice until a result
     * is shown or the fetch is cancelled, and saved as "GettingTrackInfo" so a recreated activity
     * knows a lookup was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task; the progress dialog's cancel listener and onDestroy cancel it
     * through this reference, so clearing it detaches a finished task from both.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup produced no info. isNewHtml returns false for it,
     * so a second info request for that stream skips StreamInfoTask and shows empty info at once.
     * Volatile so a write is seen by any thread that reads it.
     */
    volatile String lastBad7Html;
    /**
     * True when the playlist comes from Radio83040_PlaylistManager (load or expand) rather than
     * straight from resources; onStop saves and onRestart reloads only when it is true. Saved and
     * restored with the instance state.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, setupListAdapter or onServiceConnected plays row 0 once both the playlist and the
     * service are present, then clears it; onCreate sets it false.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Set true when the activity hands over a non-configuration instance during recreation and
     * reset to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only when needRefreshAction is true; showRefreshAction and
     * hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed, so
     * onCreateOptionsMenu can show it; saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is on screen. Its OK and cancel handlers clear it,
     * onPrepareDialog fills the dialog only while it is true, and onSaveInstanceState records the
     * scroll offset only while it is true.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts at -1 and is replaced in onCreate by StationNames.getDefaultIndex; it names the
     * station in the share text when no track text is available.
     */
    int stationId = -1;
    /**
     * Request code of a pending ringtone action: 1 ringtone, 2 notification sound, 3 alarm sound,
     * or -1 for none. It and pendingTrackIndex survive the permission dialogs and the system
     * settings screen, and every path that ends the chain sets both back to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist row the pending ringtone action applies to, or -1; onRequestPermissionsResult
     * passes it to setAsRingtone.
     */
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the control icons and texts; applyToolbarColors replaces this initial value from
     * onCreate and again when the toolbar swatch arrives.
     */
    private int controlsColor = -536870913;
    private int controlsAccentColor = -536870913;
    /**
     * audioServiceBound is set by onServiceConnected and cleared by onServiceDisconnected;
     * bindingAudioService is set when bindService is called and cleared only in onStop. Together
     * they keep onStart from binding twice and tell onStop that an unbind is due.
     */
    private boolean audioServiceBound = false;
    private boolean bindingAudioService = false;
    /**
     * These three flags decide whether the ringtone, notification and alarm entries appear in a
     * row's context menu and whether groups 1 to 3 act in onContextItemSelected.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    /**
     * Gates the per-row share entry (group 4); showShareAction separately decides whether the
     * share action is pinned to the toolbar or removed.
     */
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blinkTimer tick; it starts false, so the first tick hides the time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * fetch callbacks run on the main thread, where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to play automatically, read from the "AutoPlayTrack" extra on a fresh start; whichever
     * of onServiceConnected or setupListAdapter first finds both playlist and service consumes it
     * and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binding made in onStart or playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; any other binder type throws ClassCastException
            // here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            // Refreshes title, time and buttons from the service's current state before the
            // playlist hand-over below, so a screen reopened during playback shows it at once.
            updatePlaybackUi();
            // A paused service playing this playlist makes the time label blink, as a Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles playlists: when the service's non-empty playlist matches ours, this
            // screen adopts the service's object so index changes made by the service appear in
            // the list; when the service has none or an empty one, ours is handed over. A
            // non-empty, non-matching service playlist is left alone and keeps playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // 3 is the player type this screen sends everywhere it talks to the
                        // service, including the PLAYER_TYPE extras of its intents.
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
                // A requested row wins over autoPlayFirstTrack; the early return keeps row 0 from
                // also being played, and both flags are cleared so the play happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                    return;
                }
                if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Merges entries from audio_cache.dat before pointing the service at this screen's own
            // cache file, so the merge runs against the file it is read into; the sync below then
            // runs because CacheSyncTask does nothing without a cache service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.mergeFrom("audio_cache.dat");
            audioCacheService.setCacheFile("Radio83040_cache.dat");
            updateCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheServiceBound stays as it is, so onStop still calls unbindService for this
            // connection.
            audioCacheService = null;
            cacheSession = null;
        }
    };
    // Toggles the elapsed time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Shows the label when blinkVisible was true and hides it otherwise, then flips the
            // flag, so successive ticks alternate; with no label it does nothing.
            if (timeText != null) {
                if (blinkVisible) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling one-second ticker that copies the service position to the seek bar and
     * time label. It posts itself again only while the service reports isPlaying, so pausing or
     * stopping ends the chain; onStop removes it from both the seek bar and the label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then reads "0:00",
                    // and setProgress clamps the -1 to the bar's minimum of 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The ticker is posted on the seek bar when one exists and on the time label
                    // otherwise; onStop removes it from both views so either route is stopped.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio83040.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Path without a seek bar: only the label is updated and the next tick is posted
                // on it.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeText.postDelayed(Radio83040.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text from the title plus whichever of album, artist and year are present.
     * For example, title "Song", album "A", artist "B" and year "1999" give "Song (A, B, 1999)".
     * Title "Song" with only a year gives "Song (1999)". When shouldShowUrl is true, a space and
     * the URL follow the title. With no title, the URL alone is used. With neither, the text is
     * empty.
     */
    private String getNowPlayingText(AudioItem item) {
        // Starts empty, so a null item, or an item with neither title nor uri, returns an empty
        // string; callers test for length 0 to fall back to the station name.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        String withAlbum = details + album;
                        details = hasArtist ? withAlbum + ", " + artist : withAlbum;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The uri is added only when hasShareableUri is true; for example a title "Song
                // (1999)" with a shareable uri becomes "Song (1999)" followed by a space and the
                // item's uri.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Only non-empty text is wrapped in R.string.listening_to.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Second step of the ringtone chain, after write-settings access: it records the request, then
     * either acts at once when storage permission is granted, shows a rationale dialog whose
     * positive button requests it, or asks the system directly with the request code, whose answer
     * arrives in onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int request, int trackIndex) {
        // Stored before anything else so the dialog callbacks and onRequestPermissionsResult,
        // which run later, know what to do.
        this.pendingPermissionRequest = request;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button keeps the pending request alive for the permission
                        // result.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio83040.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code doubles as the permission request code, so
            // onRequestPermissionsResult can tell ringtone, notification and alarm apart.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // Maps request codes to ringtone types: 1 to 1, 2 to 2 and 3 to 4. For example the alarm
        // entry (group 3) calls setAsRingtone(row, 4), which getRingtoneTypeName names as the
        // alarm sound.
        switch (request) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                setAsRingtone(trackIndex, 2);
                break;
            case 3:
                setAsRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // The immediate path has finished the chain, so the pending state is cleared here.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved Radio83040_playlist.json with the given
     * maximum age; the outcome comes back as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.action.LOAD", null,
                this, Radio83040_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83040_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Result end of the track info fetch. The task and pending item are cleared immediately, and
     * the dialog work is posted to the main-thread handler: remove the progress dialog, fill the
     * fields, reset the scroll, mark the dialog showing, and show dialog 2, whose onPrepareDialog
     * copies the fields into the views.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so dialog 3 is created afresh and
                    // onPrepareDialog starts a new fetch the next time it is shown.
                    Radio83040.this.removeDialog(3);
                    applyTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio83040.this.showDialog(2);
                    // A live stream that returned no info has its uri remembered, so the next
                    // request for that stream shows empty info without fetching again.
                    if (isNewHtml(audioItem.uri) && audioItem.type.isLiveStream()
                            && (trackInfo == null || trackInfo == TrackInfo2.empty())) {
                        lastBad7Html = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Sets shuffle on this screen's playlist and on the service's playlist, which can be the same
     * object, then stores the mode under PLAYLIST_MODE, where getPlaylistMode reads it first.
     * commit writes synchronously, so the value is stored before the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Changes repeat through the service's own setter rather than its playlist field, then updates
     * this screen's playlist and stores REPEAT_MODE, which PlaylistManagerReceiver applies to
     * every loaded or expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Turns fetch results into the dialog's strings. With info, a non-empty song title goes two
     * line separators below the item title, and the server block lists online or offline status
     * (by status being nonzero), current and unique listeners, peak, maximum and bitrate, one per
     * line.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String property = System.getProperty("line.separator");
            // For example item title "Radio X" and song title "Song" give "Radio X", a blank line,
            // then "Song"; an empty song title leaves just "Radio X".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + property + property + trackInfo.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackInfo.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackInfo.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            // Without info, or with the shared TrackInfo2.empty() instance, only the item title
            // remains and the server section is empty, so onPrepareDialog hides it.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set empty here, so the dialog hides those three sections for
        // info filled by this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, so callers switch on the button constant; dismissing
     * by back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play or pause is shown. Pause appears only when playing is true and the
     * service is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        // Buttons are looked up lazily and cached in the fields, so this also works after onStop
        // has dropped other cached views.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the field into a local first, since CacheSyncTask calls this from its background
     * thread while the main thread can clear audioCacheService. Null or empty names, or no
     * service, give false without touching the file system.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null uri and for the uri in lastBad7Html; for example after a failed lookup of
     * stream S, isNewHtml(S) is false but any other uri gives true.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    // The track info helpers (Radio83040TrackInfoCallback, Radio83040ShowInfoRunnable) call these while they fill the info dialog's fields
    void clearTrackInfo() {
        // With the reference dropped, the progress dialog's cancel listener finds no task and
        // leaves the finished fetch alone.
        trackInfoTask = null;
    }

    void refreshTrackInfoState() {
        // No lookup is pending any more
        trackInfoItem = null;
    }

    void updateTrackInfoViews() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    /**
     * First step of the ringtone chain on systems that require write-settings access: it records
     * the request and explains it. The positive button opens the system write-settings screen for
     * this package with request code 50, keeping the pending state for onActivityResult; cancel or
     * negative clears it.
     */
    private void requestWriteSettingsPermission(int request, int trackIndex) {
        this.pendingPermissionRequest = request;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                        Radio83040.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a new playlist to the service while keeping its position. With no service playlist it
     * is installed directly; with the same object only the playback state is copied; with a
     * different playlist that isSameAs rejects, it returns and leaves the service untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is reused only while the item there is the
                    // service's current item; otherwise the current item is searched in the new
                    // list, first as an item and then by uri. For example index 4 holding another
                    // item, with the current item found at 6, sets the new list to 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves the new list's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the new list reports playing or paused
                // the same way the service does.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is kept and its text replaced, so quick successive messages replace each other
     * instead of queueing; null or empty messages show nothing.
     */
    private void showToast(String message) {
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

    /**
     * -1 means take the primary color of the toolbar theme; if that theme attribute is missing,
     * controlsColor keeps its previous value. The accent defaults to the same color and is
     * computed from the theme when present, but only controlsColor is applied below.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                controlsColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        } else {
            controlsColor = color;
        }
        controlsAccentColor = controlsColor;
        int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            controlsAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), controlsColor);
        }
        // Icons are tinted with SRC_IN, which keeps their shape and replaces their color; the
        // title and time labels take the same color as text.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlsColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlsColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
     * valid, that the item is not a live stream and that a ringtone (type 1) has telephony, with a
     * long toast for each failure; then it hands the item, folder and type to SetRingtoneService,
     * which answers by broadcast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // The literal 1 is Toast.LENGTH_LONG, the same duration the other failures
                        // use.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                1).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The label is looked up lazily, so calls before or after view caching all reach it; with no
     * label the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Moves the playlist to the row first, then plays only when the adapter has an item there and
     * the service is known. The play intent goes through startService so playback outlives the
     * binding, and trackTitleText is dropped so updatePlaybackUi reads the title from the service
     * again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleText = null;
            // Without a live binding the same intent is used to bind; onServiceConnected then
            // refreshes the UI, so updatePlaybackUi is skipped here.
            if (!audioServiceBound) {
                bindingAudioService = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the title can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Types 1, 2 and 4 map to ringtone, notification and alarm names; anything else throws. For
     * example 3 would throw, which is why request code 3 is turned into type 4 before reaching
     * setAsRingtone.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameRes = R.string.ringtone;
                    break;
                case 2:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * Yields "radio_event"; its callers discard the result.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources in the manager service: a bare Playlist with the path
     * and modes is published as the manager's current playlist, and the EXPAND intent names the
     * four resource arrays and asks for a save afterwards. Refresh progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio83040_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83040/radio_playlist_416339_432666_83040";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat starts OFF here, but PlaylistManagerReceiver replaces it with the stored
        // REPEAT_MODE when the expanded list arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio83040_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83040_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83040_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83040_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83040_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83040_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. The list scrolls
     * back to the saved "listIndex", which defaults to row 0.
     */
    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        // cancel(true) may interrupt a running sync, and each sync needs a fresh instance because
        // an AsyncTask can be executed only once.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity reference must be set before execute, since doInBackground reads the
        // playlist and both services through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Attaches or refreshes the adapter for the current playlist, starts a cache sync, scrolls to
     * the saved "listIndex" (0 by default) and then handles any pending auto-play. Without a
     * RecyclerView it does nothing, including no auto-play.
     */
    private void setupListAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity three times, as context, item-click listener and
            // context-menu listener.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio83040));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        updateCacheState();
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is preparing, or is paused on a playlist that
            // does not match ours; && binds tighter than ||. For example a service playing another
            // station leaves it alone, yet autoPlayTrack is still cleared.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither a requested row nor autoPlayFirstTrack there is nothing to play,
                // and the method ends here.
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * A named preferences file, separate from getPreferences, which is keyed to this activity
     * class and holds list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE wins; without one the mode comes from this playlist, else the
     * service, else SEQUENTIAL. For example nothing stored and no playlist or service gives
     * SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under "listIndex", using 0 when no row is fully visible,
     * plus the playlist's playback state name and current index. Runs in onPause and before a
     * refresh so setupListAdapter can scroll back.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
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
     * Most UI updates are gated on this, so playback started from another playlist does not change
     * this screen's title, time or buttons.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Forces the label visible after stopping, so a stop between ticks does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeText != null) {
            blinkTimer.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 (M) there is no runtime check for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE makes this false, which
     * hides the ringtone entry and refuses ringtone type 1.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            // Expands the refresh item's action view while a refresh runs.
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu is not created yet; show the progress once it is
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    /**
     * Sets the seek bar and label back to zero; the bar is looked up if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag keeps a later onCreateOptionsMenu from showing progress again.
        startProgressWhenActionReady = false;
    }

    /**
     * Updates only when the service is playing this playlist. The title is fetched only while
     * trackTitleText is null, which is why playTrack and onStop clear it.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeText != null) {
                    // Removing before posting keeps repeated calls from stacking several
                    // one-second tickers on the label.
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is published through the
     * manager's static setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.action.SAVE", null,
                this, Radio83040_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio83040_playlist.json");
        Radio83040_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // Group ids carry the action and item ids carry the row index, which onContextItemSelected
        // decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The info entry needs a
        // non-null item; ringtone also needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio83040_activity_title);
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
        // Delegates to the shared static ActivityChecker with the "material" key.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used to open the write-settings screen. If access is now granted
        // and a request is still pending, the chain continues to the storage permission step;
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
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
     * Play hands this playlist to the service and plays its current row (0 without a playlist);
     * pause and stop send the matching actions. Without a service these do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // When the service is playing this playlist, previous and next go to the
                    // service; otherwise only the list's cursor moves and the rows are redrawn,
                    // without playing anything.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from
                    // getPlaylistMode, so a stored mode counts even before a playlist exists.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, starting from the playlist's
                    // mode or OFF without one.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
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
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row index set in onCreateItemContextMenu; -1 goes to the superclass.
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Group 6 opens track info (below); groups 1 to 4 are the entries built here and 11 to
            // 19 are playback and cache entries. Unknown groups go to the superclass, while a
            // known group that cannot act still returns true through the final return.
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                menuGroups:
                switch (groupId) {
                    case 1:
                        // Groups 1 to 3 need write-settings access first and storage permission
                        // second; when write access is already granted the chain starts at the
                        // storage step.
                        if (allowRingtone) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (allowNotificationSound) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (allowAlarmSound) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (allowShare) {
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    String nowPlayingText = getNowPlayingText(selectedItem);
                                    // An item with no title and no uri gives empty text, so the
                                    // share falls back to "listening to" the station name.
                                    String shareText = nowPlayingText.length() == 0
                                            ? getString(R.string.listening_to, StationNames.getName(this, stationId))
                                            : nowPlayingText;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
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
                    default:
                        {
                            switch (groupId) {
                                // Downloads the row and plays it when the download finishes: a
                                // play intent for this row, playlist id and manager prefix is
                                // wrapped in a PendingIntent, along with a PendingIntent that
                                // reloads the playlist file. Live streams and non-downloadable
                                // items are skipped.
                                case 11:
                                    if (playlist != null) {
                                        AudioItem selectedItem = playlist.getItem(itemId);
                                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                            // IdGenerator request codes keep each PendingIntent
                                            // distinct, since PendingIntents that differ only in
                                            // extras would otherwise be treated as the same one.
                                            int requestCode = IdGenerator.next();
                                            Playlist currentPlaylist = playlist;
                                            String title = selectedItem.title;
                                            Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID",
                                                        currentPlaylist.id);
                                            }
                                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio83040_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Radio83040_PlaylistManager.createLoadIntent(this,
                                                    "Radio83040_playlist.json");
                                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (service != null) {
                                                // A bound cache service downloads directly;
                                                // otherwise a DOWNLOAD intent with AUTOPLAY true and
                                                // the play PendingIntent starts the cache service.
                                                if (audioCacheService != null) {
                                                    audioCacheService.download(selectedItem.uri, false, true, service);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
                                                        selectedItem.uri);
                                                downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT",
                                                        service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break menuGroups;
                                case 12:
                                    if (playlist != null) {
                                        AudioItem selectedItem = playlist.getItem(itemId);
                                        // Plain download without playing: direct call when bound,
                                        // DOWNLOAD intent with AUTOPLAY false otherwise.
                                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(selectedItem.uri);
                                                return true;
                                            }
                                            Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
                                                    selectedItem.uri);
                                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break menuGroups;
                                case 13:
                                    // Cancelling a download needs the bound cache service; without
                                    // it the choice is consumed without effect.
                                    if (playlist != null && audioCacheService != null) {
                                        AudioItem selectedItem = playlist.getItem(itemId);
                                        if (selectedItem != null) {
                                            audioCacheService.cancelDownload(selectedItem.uri);
                                            return true;
                                        }
                                    }
                                    break menuGroups;
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                case 16:
                                    // Pause and stop act only when this row is the current row of
                                    // the playlist the service is playing.
                                    if (audioService != null && playlist != null
                                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break menuGroups;
                                case 17:
                                    if (audioService != null && playlist != null
                                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break menuGroups;
                                case 18:
                                    // Stops playback when this row is current, then resets the
                                    // row's cache count to 0 in either case when the cache service
                                    // is bound, and redraws the list if anything changed.
                                    if (audioService != null && playlist != null) {
                                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                            audioService.playerType = 3;
                                            audioService.setAutoPlay(false);
                                            audioService.stopPlayback();
                                            if (audioCacheService != null) {
                                                audioCacheService.setCount(playlist.getUri(itemId), 0);
                                            }
                                            changed = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setCount(playlist.getUri(itemId), 0);
                                            changed = true;
                                        }
                                        if (changed) {
                                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break menuGroups;
                                case 19:
                                    if (playlist != null) {
                                        AudioItem selectedItem = playlist.getItem(itemId);
                                        if (selectedItem != null) {
                                            if (audioCacheService != null) {
                                                // Deletes the cached copy directly when bound,
                                                // otherwise through a DELETE intent to the cache
                                                // service.
                                                audioCacheService.delete(selectedItem.uri);
                                                return true;
                                            }
                                            Intent deleteIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI",
                                                    selectedItem.uri);
                                            startService(deleteIntent);
                                            return true;
                                        }
                                    }
                                    break menuGroups;
                                default:
                                    return super.onContextItemSelected(menuItem);
                            }
                            // Cases that break out of the inner switch (11 after starting the
                            // download, 14 and 15) end here and report the choice handled.
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    // Recording the item before showDialog(3) is needed, because onPrepareDialog
                    // for dialog 3 reads trackInfoItem to start the fetch.
                    trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Set-up order: inflate and wire the controls, create the list, restore saved state, read
        // launch extras, then obtain the playlist, and finally volume stream, ad, rotation and
        // colors.
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio83040_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout instead of
            // taking a new one.
            viewStub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, it is hidden so no empty space remains.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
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
        // The layout must contain R.id.recycler; later code calls recyclerView without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was open or a fetch was in progress, which
        // makes the playlist load below use a maximum age of 0 instead of one day.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not replay
        // the auto-play request.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;
        // When the manager is already loading or expanding, no second request is sent; its
        // broadcast delivers the playlist, and refresh progress is shown if it is expanding.
        if (!Radio83040_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio83040_track_types,
                    R.array.Radio83040_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A cached playlist up to one day old is reused unless track info is being shown
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays and shown at once, with no manager involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio83040/radio_playlist_416339_432666_83040";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio83040_track_files,
                        R.array.Radio83040_track_titles,
                        R.array.Radio83040_track_descriptions,
                        R.array.Radio83040_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupListAdapter();
            }
        } else {
            if (bundle == null) {
                // On a fresh start the expandable flags are computed here; on recreation the
                // restored values are kept.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio83040_track_types,
                        R.array.Radio83040_track_files);
            }
            if (Radio83040_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the control color from the toolbar theme until the swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 inflates the info layout once and keeps it in trackInfoView, which
        // onPrepareDialog fills and onSaveInstanceState reads for scroll; its OK and cancel both
        // clear showingTrackInfo.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the
                    // running fetch, clears the pending state and removes the dialog, so the next
                    // request builds a fresh one and starts a new fetch.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                Radio83040.this.removeDialog(3);
                            }
                        }
                    });
                    return progressDialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon when showShareAction is true and
        // removed otherwise.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is true, and progress requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again once delayed ad loading is ready.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch and clears the pending item and the service reference as the
        // activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows a "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so the scroll position survives the playlist
                // being rebuilt by the expand.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries need a playlist; without one they fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String text = "";
                    // When the service has a track, its now-playing text is used unless it equals
                    // R.string.no_track, and the current item's uri is appended when shareable;
                    // otherwise the playlist's current item supplies the text. For example "Song"
                    // with a shareable uri gives the "listening to" text for Song, a space, then
                    // the uri.
                    if (audioService != null && audioService.hasTrack()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0
                                && !trackTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasShareableUri()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                // The shuffle entries change the mode and then still pass the item to the
                // superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position and playback state current whenever the screen loses
        // focus.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled every time it is shown. Each section's heading, divider and text are
     * hidden together when its value is null or empty, so no empty heading remains.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Views are filled only while the dialog is meant to be showing and the layout exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the ScrollView
                            // knows its content height; it is restored only when a description is
                            // shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch for trackInfoItem. Live streams use
            // StreamInfoTask, assets use AssetInfoTask, and anything else uses RemoteInfoTask.
            // A file whose asset can't be opened shows what is known of it; with no item the
            // progress dialog is removed with a toast, on the main thread.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live streams are fetched only when their uri is not the one remembered in
                // lastBad7Html; that one shows empty info directly.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        StreamInfoTask.AudioLoadListener streamCallback = new Radio83040AudioLoadListener(this, audioItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                TrackInfoCallback fileCallback = new Radio83040TrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileCallback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String url = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder gives the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd throws IOException when no asset exists at that path, which leads
                        // to the catch below.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            // Show what is known of the track
                            handler.post(new Radio83040ShowInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileCallback);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (handler != null) {
                // With no item the progress dialog is taken down through the posted error
                // runnable.
                handler.post(new Radio83040ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestRingtonePermission; the track is set only when the first
        // result is granted, and other codes go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, so a denied or unrelated result also ends any pending ringtone
        // chain.
        pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: AdManager is reset, a status of EXPANDED triggers a
        // fresh expand and SAVED triggers a load of the saved file with a one-day maximum age.
        if (playlistIsExpandable) {
            AdManager.reset();
            PlaylistStatus loadStatus = Radio83040_PlaylistManager.readStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (loadStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being handed over; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Player type is refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindingAudioService blocks a second bind while the first is still connecting; the START
        // action and PLAYER_TYPE extra go with the bind.
        if (!audioServiceBound && !bindingAudioService) {
            bindingAudioService = true;
            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and clears it, so repeated starts never register one twice. Registration
        // goes through LocalBroadcastManager, so only broadcasts sent inside this app arrive.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Covers the case of a service that was already connected before this start.
        updatePlaybackUi();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. unbindService is
     * called only when bound or binding, since it throws for a connection that is not bound. The cached views
     * are dropped so they are looked up again after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, so a save does not run alongside one
        // already in progress.
        if (playlistIsExpandable && !Radio83040_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound || bindingAudioService) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingAudioService = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        stopBlinking();
        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropping these views forces updatePlaybackUi to fetch the title again and the seek bar
        // to be looked up after a restart.
        trackTitleText = null;
        seekBar = null;
        // Collapses refresh progress and clears any pending request to show it.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls background as it was, but the text color is applied
        // either way.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's results: a loaded or expanded playlist is installed, a failed
            // load falls back to expandPlaylist, and an ERROR_EXPANDING status hides refresh
            // progress.
            String action = intent.getAction();
            boolean loaded = "com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean reattach = false;
            // reattach is decided before the playlist field is replaced, so matches compares the
            // service's playlist with the list this screen had before the load.
            if (loaded) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    reattach = true;
                }
                // Repeat mode is set to the stored REPEAT_MODE (OFF when none is stored) on every
                // load, while shuffle follows getPlaylistMode.
                String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio83040_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // After installing, the list is passed to the service with its position kept,
                    // the adapter is refreshed and the list is saved back to the file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupListAdapter();
                    savePlaylist();
                    // When the service had no playlist or was on this screen's previous one, it is
                    // pointed at the new object directly, since syncServicePlaylist leaves the
                    // service alone when isSameAs rejects the new list.
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as for a loaded list, except that the list is not saved here and the
                // UI refresh is skipped; the expand itself was asked to save, and refresh progress
                // is hidden at the end.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    reattach = true;
                }
                String storedRepeatMode = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio83040_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupListAdapter();
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                return;
            }
            if (!"com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.seltetra.radios.de.elsalvador.Radio83040.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus; valueOf throws for a name that is not one of
                // its constants.
                String status = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this playlist, so other
            // playlists' state changes leave this screen alone.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, the pause button and zeroed progress; Stopped
                // resets progress, shows play and blanks the title unless it reads no_track;
                // Playing refreshes from the service and restarts the ticker; Paused shows play
                // and blinks the time.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows and resyncs cache states, so a row's
                // playing, paused or stopped marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing, and the bar is
                    // looked up if onStop dropped it.
                    int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // Empty text becomes R.string.no_track. Non-empty text is blanked when the service
                // is stopped and the title is not already no_track, so a stopped player does not
                // show a stale track name.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)
                    && "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves the title as
                // it is.
                String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache service's item states in line with the playlist and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by updateCacheState before execute; all playlist and service access goes through it.
         */
        Radio83040 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Playlist and services are read once at the start, so changes made while the task
            // runs are picked up by the next sync.
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // isWifi is true when external storage is mounted, and it decides whether cached
                // files count as present; isDownloadAllowed comes from NetworkState and gates
                // queued downloads.
                boolean isWifi = "mounted".equals(Environment.getExternalStorageState());
                boolean isDownloadAllowed = NetworkState.isAvailable();
                if (audioService != null) {
                    boolean playingThisPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    changed = false;
                    // The loop checks isCancelled on each row, so a cancel from updateCacheState
                    // or onStop stops it between rows.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A pinned item stays pinned only while storage is mounted and
                                // while its cached file still exists. A downloaded, unpinned item is pinned
                                // under those same conditions and otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(isWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setDownloaded(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state below is read from the CacheItem fetched above, before
                                // or after the updates just made to it.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With network available, queued rows start downloading if
                                // downloadable and not live; rows marked playing or streaming that
                                // are not the current item of this playlist become STOPPED.
                                if (isDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. For example the service
                            // streaming row 2 marks row 2 STREAMING; neither playing nor paused
                            // skips the row and leaves its state.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached-file checks run: a pinned file that
                    // is gone loses its pin, and a downloaded row is pinned or reset to NONE.
                    int size = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setDownloaded(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = cacheService;
            }
            // The result tells onPostExecute whether any row's cache state was changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread; the list is redrawn only when something changed and the
            // task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
