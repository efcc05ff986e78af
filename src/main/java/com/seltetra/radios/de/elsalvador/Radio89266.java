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

public class Radio89266 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    /**
     * Group ids for context-menu entries. onCreateItemContextMenu adds each entry with one of
     * these as its group and the track index as its item id, so onContextItemSelected reads the
     * action from getGroupId and the track from getItemId. The values 1 to 3 double as permission
     * request codes, which is how onRequestPermissionsResult maps a grant back to the ringtone,
     * notification or alarm type.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_AS_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_ITEM = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ITEM = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ITEM = 13;
    private static final int CONTEXT_MENU_DETAILS_PLAY = 14;
    private static final int CONTEXT_MENU_LIST_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_ITEM = 18;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;
    /**
     * Both names go to the cache service once it connects: this one to mergeFrom and the next one
     * to setCacheFile, in that order, before the first cache sync runs.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Radio89266_cache.dat";
    /**
     * Sent with every load, save and expand intent and with the load intent built for
     * download-and-play, so all of them address the same stored playlist. PLAYLIST_FOLDER and
     * PLAYLIST_PREFIX are joined with a slash to form the builder path.
     */
    private static final String PLAYLIST_FILENAME = "Radio89266_playlist.json";
    private static final String PLAYLIST_FOLDER = "Radio89266";
    private static final String PLAYLIST_PREFIX = "radio_playlist_416339_432666_89266";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; the string values are
     * only storage keys and do not always match the constant names.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML7_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Keys in the activity's own getPreferences file, not the shared file from getPrefs.
     * savePosition writes all three, while only LIST_INDEX is read back, by refreshList, to
     * restore the scroll position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True once bindService has accepted the cache binding in onStart, and again when the
     * connection arrives; onStop unbinds only while it is set.
     */
    private boolean cacheServiceBound;
    /**
     * Station index for the fallback share text built from StationNames.getName; -1 means unset,
     * and onCreate then takes the default index.
     */
    int shareSourceId = -1;
    /**
     * Last text handed to setTrackTitle. It is kept even when the title view is not found, so it
     * can be saved in the bundle and shown again in onCreate; the Stopped and NOW_PLAYING_TEXT
     * handling compare it against the no_track string.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Starting tint for the now-playing icons and texts. applyToolbarColors replaces it, first
     * from onCreate, where -1 makes it take the toolbar theme's primary color when a toolbar theme
     * is set.
     */
    private int toolbarTextColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is set only by a completed connection, serviceBindRequested as soon as a bind
     * is issued. onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind that has not connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * As initialised here, these flags let the context menu offer track info and share but not the
     * ringtone, notification or alarm entries; the matching handlers in onContextItemSelected
     * check the same flags again.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false
     * the item is removed from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Action and track index waiting on a permission step, -1 for none. pendingRingtoneType holds
     * the track index, not a RingtoneManager type, and onRequestPermissionsResult passes it to
     * setAsRingtone as the index. Every dialog and permission outcome resets both to -1, except
     * the paths that hand off to the settings screen or the system permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    private boolean blinkVisible = false;
    /**
     * The latest cache sync; updateCacheState cancels it before starting a new one, and onStop
     * cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper;
     * showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and reset to null when the menu drops
     * it; showRefreshAction uses startProgressWhenReady to defer the progress animation until the
     * item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Root view of the track info dialog, set in onCreateDialog and read by onPrepareDialog to
     * fill the fields and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog. showTrackInfo fills these, onPrepareDialog copies them
     * into the views, and they travel through the saved bundle so a re-created dialog shows the
     * same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is in progress. It is set before showDialog(DLG_GETTING_INFO),
     * cleared when the result is shown or the lookup is cancelled, and saved as a parcelable so
     * onCreate can tell a lookup was interrupted.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup task, cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last track whose lookup gave no info. For live streams isNewBadHtml compares
     * against it, so the stream that last gave nothing is shown with empty info at once instead of
     * being queried again. Declared volatile so a write made by whichever thread calls
     * showTrackInfo is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources; it
     * decides whether onStop saves and whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean configChanging;
    boolean showingTrackInfo;
    private int displayRotation = -1;
    /**
     * The playlist this screen shows. It is replaced wholesale when the manager delivers a loaded
     * or expanded one, and swapped for the service's own instance when the service connects
     * holding a matching playlist.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, by whichever of onServiceConnected and refreshList first finds both the playlist and
     * the service present.
     */
    private int autoPlayTrack = -1;
    private CacheSession cacheSession;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Shared by every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityChecker helper = new AndromoActivity.ActivityChecker();
    private static boolean enabled = true;
    /**
     * Serves both the bind in onStart and the one in playTrack. On connection the activity adopts
     * the service and reconciles playlists: a service with no playlist or an empty one gets ours,
     * a service holding a playlist that matches ours hands back its own instance so both share one
     * object and current index, and a service holding anything else keeps it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The reference can give null, which is why each step below checks audioService before
            // using it.
            ServiceBinder myBinder = (ServiceBinder) binder;
            audioService = (AudioService)myBinder.serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            // A service already paused on this playlist makes the elapsed time blink as soon as
            // the screen connects.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    // does not currently have a playlist, assign the loaded playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(oldPlaylist)) {
                    // got the playlist that we just loaded, re-assign playlist
                    playlist = oldPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the same instance, so its rows follow the
                    // service's current index and states.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(oldPlaylist);
                }
                // An auto-play request starts only when the service is stopped, or paused on
                // another playlist, so a track already playing or paused here is left alone. The
                // request is cleared afterwards in every case, so refreshList cannot start it a
                // second time.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the next playTrack sees serviceBound false and binds
            // again.
            serviceBound = false;
        }
    };

    /**
     * Binding here lets CacheSyncTask and the download, cancel and delete actions call the cache
     * service directly; while it is absent, download and delete fall back to intents and cancel
     * does nothing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder myBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService)myBinder.serviceReference.get();
            cacheServiceBound = true;
            // Tell the cache service which files to persist to
            audioCacheService.mergeFrom(AUDIO_CACHE_FILENAME);
            audioCacheService.setCacheFile(CACHE_FILENAME);
            // The first cache sync runs only after both file calls, so it works against the
            // entries the service now holds.
            updateCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the service gone, the next CacheSyncTask finds no cache service and returns
            // false without touching the list.
            audioCacheService = null;
            cacheSession = null;
        }
    };

    // Toggles the visibility of the elapsed time so it blinks while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the phase: with blinkVisible false the view is hidden and the flag
            // turns true, so the next tick shows it again. stopBlinking ends the cycle with the
            // view visible whatever phase it was in.
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time, then posts itself again one second later for as
     * long as the service reports playing, so the chain ends by itself once playback pauses or
     * stops. updateNowPlaying removes any queued copy before posting, which keeps a single chain
     * running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the time then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                // seekBar stays null until resetProgress or a POSITION_CHANGED broadcast looks it
                // up, and onStop clears it, so the else branch posts on the time view instead.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                int audioServicePosition = audioService.getPosition();
                if (audioServicePosition != -1)
                    setTimeText(TimeFormatter.format(audioServicePosition));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * First step for setting a ringtone on API 23 and later when the app may not write system
     * settings yet. It records the pending action and track index, then asks for confirmation; OK
     * opens the system write-settings screen with request code 50, and onActivityResult continues
     * from there with requestStoragePermission. Cancel, back or any other button clears the
     * pending state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        // Remember what is waiting for the permission; onActivityResult picks it up again.
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear pendingRequestCode and pendingRingtoneType
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch Manage Write Settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this app's package, so the settings screen
                                // opens on this app's own switch.
                                intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                                // Return here when permission request completes.
                                startActivityForResult(intent, 50);
                                // Don't clear pendingRequestCode or pendingRingtoneType
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear pendingRequestCode and pendingRingtoneType
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Second step before setting a sound. With WRITE_EXTERNAL_STORAGE already granted it calls
     * setAsRingtone at once and clears the pending state; otherwise it asks for the permission,
     * through a rationale dialog when the platform says one should be shown, and returns with the
     * pending state left for onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int index) {
        // Remember what is waiting for the permission; if it is already granted we carry on right away.
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale after an earlier denial where the user did not
            // choose to stop being asked.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Clear pendingRequestCode and pendingRingtoneType
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission; the result comes back in onRequestPermissionsResult
                                        ActivityCompat.requestPermissions(Radio89266.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        // Don't clear pendingRequestCode and pendingRingtoneType
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear pendingRequestCode and pendingRingtoneType
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // requestCode picks the type: 1 ringtone, 2 notification, 3 alarm. Any other code sets
        // nothing and only clears the pending state.
        switch(requestCode) {
            case CONTEXT_MENU_SET_AS_RINGTONE:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_SET_AS_ALARM_SOUND:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Selects a track and asks the service to play it. The playlist's current index moves even
     * when nothing is played; playback starts only when the adapter has an item at index and the
     * service is known. The play intent carries the index, and when the activity is not bound it
     * binds with the same intent so later controls can call the service.
     */
    private void playTrack(final int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // A null adapter yields no item, which skips playback.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // Play the selected track
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
            startService(intent);
            // Make sure the track title view is looked up again the next time it's used.
            trackTitleView = null;
            if (!serviceBound) {
                // Connect to the service while it's playing so we can send it more intents.
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
                updateNowPlaying();
        }
    }

    /**
     * Writes the mode to this playlist and to the service's playlist, which can be the same
     * object, and stores its name under PLAYLIST_MODE. getPlaylistMode reads that key first, so
     * the choice also applies to playlists built or loaded later. commit writes synchronously; a
     * toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null)
            audioServicePlaylist.shuffleMode = mode;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null &&  message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setShuffleMode for repeat, except the service is told through setRepeatMode.
     * The REPEAT_MODE key is read back whenever the manager delivers a loaded or expanded
     * playlist, so the choice survives a reload.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null &&  message.length() > 0)
            showToast(message);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A template
     * playlist with the folder path, modes and owner class is stored through setCurrentPlaylist
     * before the intent is started; the intent carries the array resource ids and the file name
     * with SAVE_AFTER_EXPANDING set. The refresh progress shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio89266_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_FOLDER + "/" + PLAYLIST_PREFIX;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        // Repeat is OFF only in the template; the receiver applies the stored REPEAT_MODE when the
        // expanded playlist arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio89266_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio89266_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio89266_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio89266_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio89266_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Null or empty text shows nothing. The toast is created once with empty text and given new
     * text on each call.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Title "Song" with artist "Band" and year "1999" gives "Song (Band, 1999)". Title alone gives
     * "Song". With no title the uri is used, and with nothing at all the description is empty.
     * Items with details get a space and the uri appended. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String extraInfo = name + " (";
                    if (hasArtist) {
                        extraInfo += artist;
                        if (hasAlbum)
                            extraInfo += ", " + album;
                        if (hasYear)
                            extraInfo += ", " + year;
                    } else if (hasAlbum) {
                        extraInfo += album;
                        if (hasYear)
                            extraInfo += ", " + year;
                    } else if (hasYear) {
                        extraInfo += year;
                    }
                    name = extraInfo + ")";
                }
                // The uri is added whenever hasShareableUri allows it, with or without the
                // bracketed details; a title "Song" and a shareable uri u give "Song u" before
                // wrapping.
                if (item.hasShareableUri()) {
                    if (name.length() > 0)
                        name += " ";
                    name += item.uri;
                }
                description = name;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    description = item.uri;
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws. Every call
     * made in this class passes one of the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Records the text in statusText even when no view is found. The view is cached after the
     * first lookup; onStop and playTrack drop the cache, which also makes updateNowPlaying re-read
     * the title from the service.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Looks the time view up lazily and caches it; nothing is shown while the layout has no such
     * view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; back or a
     * touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Background pass that reconciles every playlist item's cache entry with the files on disk and
     * with what the audio service is playing, returning whether anything changed. updateCacheState
     * supplies the activity through radio before execute; doInBackground reads the activity's
     * fields off the main thread, and onPostExecute redraws the list on the main thread only for
     * an uncancelled run that changed something.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Object> {
        Radio89266 radio;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = (radio.recyclerView).getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final Object doInBackground(Void[] parameters) {
            // The fields are read once into locals, so the rest of the run works on these
            // references even if the activity replaces them meanwhile.
            Playlist playlist = radio.playlist;
            AudioCacheService cacheService = radio.audioCacheService;
            AudioService audioService = radio.audioService;
            boolean changed = false;
            int count;
            if (playlist != null && cacheService != null) {
                // isMobile holds NetworkState.isAvailable() and gates starting queued downloads.
                boolean isMobile = NetworkState.isAvailable();
                AudioItem target;
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, the playing item is
                    // AudioItem.empty(), so isTarget is false for every row and only the file and
                    // stale-state rules apply.
                    AudioItem playing = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        target = playlist.getItem(i);
                        if (target != null) {
                            String uri = target.uri;
                            boolean isTarget = target.isSameAs(playing);
                            // Items without a cache entry skip this part but can still get the
                            // live state below when they are the current track.
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // An item marked 'keep' only stays kept while its file is still there
                                if (cacheItem.cached) {
                                    // An item counts as valid only when its file path is non-empty
                                    // and the file exists on disk. Failing either clears the keep
                                    // flag.
                                    boolean isValidItem = cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!isValidItem) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item whose file exists is kept, otherwise its state is reset
                                    boolean isValidItem = cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                    // For a plain DOWNLOADED entry, changed is set in both
                                    // outcomes, so every such entry makes the list redraw.
                                    if (isValidItem)
                                        cacheService.setDownloaded(uri, true);
                                    else
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // For example, the cache lists track 0 as PLAYING while the
                                // service streams track 2 of this playlist: track 0 is set to
                                // STOPPED below, and the block after sets track 2 to STREAMING,
                                // with changed true for both.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items only start downloading when
                                // NetworkState.isAvailable() is true, and only when the item is
                                // playable and not a live stream.
                                if (isMobile && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading any items that are queued for download
                                    if (target.isDownloadable() && !target.type.isLiveStream())
                                        cacheService.download(target.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !isTarget)) {
                                    // Items marked as playing or streaming that aren't the current
                                    // track of this playlist are considered stopped.
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item being played gets its paused, playing or streaming state
                            if (playingThisPlaylist && isTarget) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else { // audioService == null
                    // Without an audio service only the file checks run: no queued download is
                    // started and no playing, paused or stopped state is written.
                    count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        target = playlist.getItem(i);
                        if (target != null) {
                            String uri = target.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // An item marked 'keep' only stays kept while its file is still there
                                if (cacheItem.cached) {
                                    boolean isValidItem = cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!isValidItem) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item whose file exists is kept, otherwise its state is reset
                                    boolean isValidItem = cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (isValidItem)
                                        cacheService.setDownloaded(uri, true);
                                    else
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = cacheService;
            }
            // Boxed for onPostExecute, which unboxes it; a run with no playlist or no cache
            // service returns false.
            return new Boolean(changed);
        }
    }

    /**
     * Refreshes the now-playing bar, but only while the service plays this playlist. The title is
     * re-read from the service only when the title view cache is empty, the time is set from the
     * service position, and while playing the progress chain is restarted after removing any
     * queued copy.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int audioServicePosition = audioService.getPosition();
                setTimeText(audioServicePosition != -1? TimeFormatter.format(audioServicePosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else
                setTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Starts the refresh progress by expanding the refresh item's action view, or, before the menu
     * exists, sets startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true; // will be shown once the menu exists
    }

    /**
     * Collapses the progress view and cancels any deferred start.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the stored playlist file, passing maxAge in milliseconds.
     * PlaylistManagerReceiver handles the reply: PLAYLIST_LOADED installs the playlist and
     * PLAYLIST_NOT_LOADED starts expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.action.LOAD", null,
                this, Radio89266_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist, then starts the SAVE
     * action for the same file name that loading uses.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.action.SAVE", null,
                this, Radio89266_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio89266_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Resolution order: the stored PLAYLIST_MODE name, then the current playlist's mode, then the
     * service's, then SEQUENTIAL. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return(Settings.System.canWrite(this));
        else
            return true;
    }

    /**
     * Counts as a phone unless the telephony service reports PHONE_TYPE_NONE; a null telephony
     * manager also counts as a phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index with an item, a
     * non-live item, and a phone when the type is a ringtone, toasting the reason at the first
     * failure. When all pass it starts SetRingtoneService with the item, the playlist folder and
     * the type; SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String externalStorageState =  Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    // The track info helpers (Radio89266TrackInfoCallback, Radio89266ShowInfoRunnable) call these while they fill the info dialog's fields
    void hideTrackInfoProgress() {
        // Forget the info task
        trackInfoTask = null;
    }

    /**
     * Called as a lookup ends; once the item is null, onSaveInstanceState no longer saves it as
     * interrupted.
     */
    void updateTrackInfoMenu() {
        // No lookup is pending any more
        gettingTrackInfo = null;
    }

    void updateTrackInfoViews() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    /**
     * Ends a lookup and shows its result. Info that is null or the TrackInfo2.empty() instance
     * records the uri in lastBadHtml and shows just the item title; otherwise the title gains the
     * song title and a status block is built. The dialog work is posted to handler, so it runs on
     * the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem itemToShow, final TrackInfo2 info) {
        // The comparison is by identity, so only the instance returned by empty() counts as empty
        // here.
        if (info == null || info == TrackInfo2.empty())
            lastBadHtml = itemToShow.uri;
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                    // The progress dialog is removed first so only the info dialog remains.
                    removeDialog(DLG_GETTING_INFO);
                    // Setup the dialog so when it's shown it shows either the track info
                    // or just the track title.
                    String trackInfoStatusText = "";
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = itemToShow.title;
                    } else {
                        String crLf = System.getProperty("line.separator");
                        // An item title "Station" with song title "Tune" gives "Station", a blank
                        // line, then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                itemToShow.title + crLf + crLf + info.getSongTitle() : itemToShow.title;
                        // One line each: online or offline from a non-zero status, current and
                        // unique listeners, peak, maximum, then bitrate.
                        trackInfoStatusText = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                crLf + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) +
                                crLf + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                crLf + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                crLf + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = trackInfoStatusText;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for every result shown through here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemToShow.description;
                    trackInfoScrollY = 0;
                    // Now show the dialog
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewBadHtml(itemToShow.uri);
            }
        });
    }

    /**
     * Shared preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
     * own getPreferences file used by savePosition.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and, when a playlist
     * exists, its playback state name and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and playlist exist and Playlist.matches accepts the service's
     * playlist; receivers, buttons and the now-playing bar all gate on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Stops the blink and forces the time visible, so it is not left hidden mid-cycle.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Looks up and caches the seek bar, zeroes it and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service without a playlist just receives the new one. With a different instance that
        // does not match, nothing is handed over. With a matching one the current track carries
        // over: the service playlist's index is kept when it still points at the service's current
        // item, otherwise that item is found in the new playlist by identity, then by uri. The
        // service's playback state is copied before assignment.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, index 4 whose item differs from the service's current item:
                    // that item is looked up in the new playlist, and a hit at 2 makes 2 the new
                    // current index, while -1 from both lookups leaves the new playlist's index
                    // unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The adapter is created once, with this activity as click and context-menu listener; later
     * calls only swap the playlist.
     */
    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        // cancel(true) asks the old run to stop; its loop checks isCancelled on every item, and
        // the platform skips onPostExecute for a cancelled task. The new task is given this
        // activity before execute.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.radio = this;
        cacheTask.execute();
    }

    /**
     * Installs the current playlist in the list, creating the adapter on the first call and
     * otherwise swapping its playlist, then restarts the cache sync, scrolls to the saved
     * LIST_INDEX row and serves any pending auto-play request.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio89266));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        updateCacheState();
        // Restore the current scroll position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Start a requested auto play
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                // A requested auto-play only starts when the service is stopped or is paused on
                // a different playlist, so a track already playing here is not restarted. The
                // request is dropped either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // With no request of either kind nothing more is done.
                if (!pendingAutoPlay)
                    return;
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist))
                    playTrack(0);
            }
            pendingAutoPlay = false;
        }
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio89266_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "radio_event", built from the activity type string in lower case.
     */
    private static String logAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A theme color of -1 leaves the controls' background as it is; the text color goes to
     * applyToolbarColors either way, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int textColor) {
        if (themeColor != -1) {
            toolbarColor = themeColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    /**
     * Picks the tint: -1 derives it from the toolbar theme's primary color, or keeps the previous
     * toolbarTextColor when no toolbar theme is set; any other value is used as given. accentColor
     * starts from the tint and takes the theme's accent when a theme exists. The play, pause and
     * stop icons and both texts are then tinted.
     */
    private void applyToolbarColors(int tintColor) {
        if (tintColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                toolbarTextColor = tintColor;
            }
        } else
            toolbarTextColor = tintColor;
        accentColor = toolbarTextColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeRes);
            accentColor = ThemeUtils.getAccentColor(themedContext, toolbarTextColor);
        }
        // These lookups use locals that shadow the cached fields, so the caches used elsewhere
        // stay untouched.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(toolbarTextColor);
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(toolbarTextColor);
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The caller's flag counts only while the service plays this playlist; exactly one of play and
     * pause ends up visible, play when not playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist())
            isPlaying = true;
        else
            isPlaying = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (!isPlaying)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (!isPlaying)
                pauseButton.setVisibility(View.GONE);
            else
                pauseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the controls and the list, restores dialog and menu state from the bundle, then
     * decides where the playlist comes from: built from resources at once, loaded through the
     * manager, or left to a manager job already running. Ads, the volume stream and the colors are
     * applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio89266_activity_title);
        // The ViewStub is inflated with the radio controls layout; NO_ID keeps the inflated root's
        // own id instead of giving it a new one.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // Inflate the 'Now Playing' area and show it
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            // Hide the music controls if they're not being used
            if (inflated == null)
                musicControlsStub.setVisibility(View.GONE);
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
        // The list is set up here, before any refreshList call below uses recyclerView or
        // layoutManager.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (shareSourceId == -1)
            shareSourceId = StationNames.getDefaultIndex(this);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // An open track info dialog, or an interrupted lookup, counts as restoring track info,
            // which changes the load's maxAge below.
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML7_KEY);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (gettingTrackInfo != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription= savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The restored title is shown right away, before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction =
                    savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable =
                    savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so re-creating the activity does not
        // replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is loaded with a maximum age, while a
        // fixed one is built from the resource arrays and shown at once. When the manager is busy,
        // a fresh start re-derives the flags and the playlist is left for PlaylistManagerReceiver
        // to install.
        if (!Radio89266_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio89266_track_types, R.array.Radio89266_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 24 * 60 * 60 * 1000 = 86,400,000 ms for a normal start and 0 when
                // track info is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
                    24 * 60 * 60 * 1000L : 0L); // 24 hours
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_FOLDER + "/" + PLAYLIST_PREFIX;
                builder = builder.fromResources(this,
                        R.array.Radio89266_track_files, R.array.Radio89266_track_titles,
                        R.array.Radio89266_track_descriptions, R.array.Radio89266_track_types);
                builder.source =  Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio89266_track_types, R.array.Radio89266_track_files);
            }
            // Show the progress action right away if expanding the playlist
            if (Radio89266_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Show the ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 asks for the theme-derived tint.
        applyToolbarColors(-1);
    }

    /**
     * Binds the audio service with a START intent, binds the cache service, registers the audio,
     * ringtone and playlist-manager receivers with the local broadcast manager, then refreshes the
     * now-playing bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Check the preference for what player to use
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind is skipped while a previous one is still pending or connected.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when none exists, and onStop unregisters
        // and nulls it, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds both services, unregisters the receivers, drops the cached title and
     * seek bar views and hides the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio89266_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding on either flag also releases a bind that has not connected yet.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a running lookup and stops the blink timer before the activity goes.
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

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is stored every time the screen leaves the foreground, ready for
        // refreshList.
        savePosition();
        configChanging = false;
    }

    /**
     * Coming back from the background, an expandable playlist follows the manager's last status:
     * EXPANDED starts a new expansion, SAVED reloads with a 24-hour maximum age, and any other
     * status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio89266_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L); // 24 hours
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If the grant is now
        // present the flow moves on to the storage permission with the saved action and index;
        // otherwise the pending state is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request codes are the context-menu ids 1 to 3, which select the sound type, and
     * pendingRingtoneType supplies the track index. A denial, or an empty result array from an
     * interrupted request, sets nothing, and the pending state is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_SET_AS_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Managed dialog ids for showDialog and removeDialog.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_INFO = 3;

    /**
     * Builds the two managed dialogs. The track info dialog keeps its view in trackInfoView, and
     * OK or cancel clears showingTrackInfo so the saved state no longer marks it open. The
     * progress dialog's cancel listener cancels the running lookup and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DLG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DLG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; without one the dialog just closes
                        // through the normal cancel.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DLG_GETTING_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown. For track info it fills the title and shows each
     * of artist, album, year, status and description with its heading and divider only when its
     * text is non-empty. For the progress dialog it starts the lookup for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the track_has_no_title string.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the ScrollView has laid out the new
                            // text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DLG_GETTING_INFO) {
            final AudioItem itemToCheck = gettingTrackInfo;
            if (itemToCheck != null) {
                // Live streams use a stream task unless this uri is the one that last gave no
                // info, in which case empty info is shown at once; other items are read from
                // assets or fetched remotely.
                if (itemToCheck.type.isLiveStream()) {
                    if (isNewBadHtml(itemToCheck.uri)) {
                        gettingTrackInfo = itemToCheck;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio89266AudioLoadListener(this, itemToCheck));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{itemToCheck.uri});
                    } else {
                        showTrackInfo(itemToCheck, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfo = itemToCheck;
                    TrackInfoCallback simpleTask = new Radio89266TrackInfoCallback(this, itemToCheck);
                    // A local asset is read straight from the assets folder, anything else is fetched remotely
                    if (itemToCheck.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(simpleTask);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = itemToCheck.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null or empty
                            // folder opens the uri as given.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If openFd fails, the attempt ends: the task state is cleared and the
                            // item's own title and description are shown.
                            e.printStackTrace();
                            // Fail
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                                handler.post(new Radio89266ShowInfoRunnable(this, itemToCheck));
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(simpleTask);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{itemToCheck.uri});
                    }
                }
            } else {
                // With nothing to fetch, the dialog is dismissed and the user told. The removal is
                // posted, so it runs after showDialog has returned rather than during preparation.
                if (handler != null)
                    handler.post(new Radio89266ErrorRunnable(this));
            }
        }
    }

    /**
     * True for any non-null url other than the last one recorded as giving no info; null is never
     * new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds the options menu: share is pinned or removed per shareMenuVisible, and refresh is
     * kept only when needRefreshAction is set, in which case a deferred progress request is
     * started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Set share menu item according to whether sharing is allowed or not
        if (shareMenuVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // See if it's OK to show the refresh action, and if so, keep a reference
        // so you can start and stop the animation later
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true. Shuffle items, repeat items when there is no playlist, and
     * unknown ids go to the superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean mustCheckHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio89266.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                logAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                mustCheckHandled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                mustCheckHandled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    mustCheckHandled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    mustCheckHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    mustCheckHandled = true;
                break;
            // The share text comes from the service's now-playing text, unless it is empty or the
            // no_track string, followed by the current item's uri when shareable. With no track in
            // the service the playlist's current item is described instead, and an empty result
            // falls back to the station name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1){
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeTrack(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this,
                            shareSourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            default:
                mustCheckHandled = true;
        }
        if (mustCheckHandled)
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        else
            return true;
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 with no playlist.
     * Previous and next go to the service while it plays this playlist; otherwise they only move
     * the playlist's own index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", playlist != null ?
                                playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        logAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    break;
                case R.id.stop:
                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Flips between SEQUENTIAL and SHUFFLE based on getPlaylistMode, toasting the new
                // state.
                case R.id.indicator_shuffle:
                    // Toggle the shuffle mode
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. With no playlist the mode reads as
                    // OFF, so ONE_TRACK is sent to the service and stored.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                    break;
            }
        }
    }

    // Callback when an AudioListAdapter item is selected
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        logAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Nothing is added for a null playlist or an invalid index, and a null item gets a generic
     * header and no track info entry. Each entry uses the track index as its item id.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed && hasPhone())
                contextMenu.add(CONTEXT_MENU_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                contextMenu.add(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                contextMenu.add(CONTEXT_MENU_SET_AS_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                contextMenu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index; -1 is not one of these entries and goes to the
        // superclass.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // The lookup starts in onPrepareDialog, which reads gettingTrackInfo, so the item is set
        // before showDialog.
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    gettingTrackInfo = audioItem;
                    showDialog(DLG_GETTING_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case CONTEXT_MENU_SET_AS_RINGTONE:
                if (ringtoneAllowed) {
                    // Without the write-settings grant the flow first goes through the settings
                    // screen; either way the storage permission step follows before setAsRingtone.
                    if (canWriteSettings())
                        requestStoragePermission(CONTEXT_MENU_SET_AS_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_AS_RINGTONE, index);
                    return true;
                }
                break;
            case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, index);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, index);
                    return true;
                }
                break;
            case CONTEXT_MENU_SET_AS_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(CONTEXT_MENU_SET_AS_ALARM_SOUND, index);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_AS_ALARM_SOUND, index);
                    return true;
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this,
                                        shareSourceId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY_ITEM: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent separate from earlier
                        // ones, since PendingIntents for the same service with equal request codes
                        // are treated as one and their extras are not compared.
                        int requestCode = IdGenerator.next();
                        Playlist thisPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the index, player type, playlist id, manager
                        // prefix, title and a PendingIntent that loads the playlist file.
                        Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                        if (thisPlaylist != null)
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID",
                                    thisPlaylist.id);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio89266_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                        // The load intent lets the playlist be reloaded when the play intent fires
                        Intent loadIntent = Radio89266_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntentPendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (playIntentPendingIntent != null) {
                            // With the cache service bound the download is requested directly with
                            // the play PendingIntent; otherwise a DOWNLOAD intent carries the uri,
                            // the autoplay flag and the same PendingIntent.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, playIntentPendingIntent);
                            else {
                                final Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT",
                                        playIntentPendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        logAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case CONTEXT_MENU_DOWNLOAD_ITEM: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri);
                        else {
                            final Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD_ITEM: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                return true;
            }
            case CONTEXT_MENU_DETAILS_PLAY:
            case CONTEXT_MENU_LIST_PLAY:
                playTrack(index);
                logAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_RESET_ITEM: {
                boolean updated = false;
                // When the item is the service's current track on this playlist, playback is
                // stopped first; in both branches the cache count for the uri is set to 0 when the
                // cache service is bound, and the list is redrawn if anything was done.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setCount(playlist.getUri(index), 0);
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCount(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            case CONTEXT_MENU_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.delete(audioItem.uri);
                        else {
                            final Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Actions that break out of the switch, including disallowed or failed ones, still report
        // the item as handled.
        return true;
    }

    /**
     * Saves the track info dialog state, the last uri without info, any interrupted lookup and the
     * menu flags. The scroll offset is read from the live view only while the dialog is showing;
     * otherwise the key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null)
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfo);
        savedInstanceState.putString(LAST_BAD_HTML7_KEY, lastBadHtml);
        // Save whether this activity is showing track info
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // Remember the scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Call the superclass to restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this playlist, so playback of
            // another playlist does not touch this bar.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                String stateAsText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                // The STATE extra is a PlaybackState name. Preparing and Playing show pause and
                // stop the blink, Stopped resets the progress and clears the title, and Paused
                // shows play and starts the blink. Every state change then redraws the list and
                // reruns the cache sync.
                switch (AudioService.PlaybackState.valueOf(stateAsText)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared unless it already shows the no_track string.
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateNowPlaying();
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                updateCacheState();
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null)
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; a non-empty text while the service is
                // stopped blanks the title unless it shows no_track.
                if (text == null || text.length() == 0)
                    // Set the default no-track name
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped && statusText != null &&
                        (!statusText.equals(getString(R.string.no_track))))
                    text = "";
                setTrackTitle(text);
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Set Ringtone Complete
            } else if ("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action)) {
                // Setting the ringtone failed
            }
        }
    }

    /**
     * Installs playlists the manager delivers. LOADED and EXPANDED apply the stored repeat mode
     * and getPlaylistMode, sync the service, refresh the list and hand the playlist to the service
     * when it was playing the previous one; LOADED also saves it and refreshes the bar, while
     * EXPANDED hides the progress. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playingThisPlaylist = false;
            String action = intent.getAction();
            if ("com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the previous playlist, before it is replaced; a service with no
                // playlist counts as playing this one.
                playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Remember the current play modes so they can be assigned to the new playlist
                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                // Every load takes repeat from REPEAT_MODE (OFF when none is stored) and shuffle
                // from getPlaylistMode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio89266_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Set this new playlist to the audio service and if the same track is
                    // being played, preserve the state of that track.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded playlist is saved straight back under the same file name.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Update the currently playing indicator
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Remember the current play modes so they can be assigned to the new playlist
                String storedRepeatMode = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeatMode != null ? Playlist.RepeatMode.valueOf(storedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio89266_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Set this new playlist to the audio service and if the same track is
                    // being played, preserve the state of that track.
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.seltetra.radios.de.elsalvador.Radio89266.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is a PlaylistStatus name. Only ERROR_EXPANDING hides the refresh
                // progress; saving and loading errors change nothing here.
                String statusString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
