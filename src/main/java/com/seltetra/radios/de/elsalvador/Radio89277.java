/*
 * Shows a radio station's fixed playlist in a list with play, pause and stop controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService tracks the cache state of
 * each item. The playlist is built directly from resource arrays, or, when it is expandable,
 * requested from the Radio89277_PlaylistManager service, whose broadcasts come back through
 * PlaylistManagerReceiver to install it and hand it to the player. onStart binds both services and
 * registers three local receivers; onStop saves, unbinds and unregisters them, so service and
 * receiver fields are valid only between those calls. AudioServiceReceiver changes the controls
 * only while the service holds a playlist that matches this one. Track info runs as a chain: a
 * context-menu choice shows a loading dialog, onPrepareDialog starts a lookup task, and its result
 * reaches showTrackInfo, which opens the info dialog.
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
 * The activity is its own click listener for the control buttons and the item-click and
 * context-menu listener for AudioListAdapter rows, so the click handlers below dispatch on view
 * ids or menu group ids.
 */
public class Radio89277 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * These are context-menu group ids. onContextItemSelected switches on the group id and reads
     * the playlist position from the item id, so each entry added in onCreateItemContextMenu
     * carries both values.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_2 = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * These are ids for the activity-managed dialogs. showDialog creates each one through
     * onCreateDialog once, and onPrepareDialog runs before every showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_INFO_LOADING = 3;

    /**
     * These codes are used both as runtime-permission request codes and to select the ringtone
     * type. requestRingtonePermission and onRequestPermissionsResult map them to the matching
     * RingtoneManager type.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;

    /**
     * This is the request code for the system write-settings screen. onActivityResult matches it
     * and retries the pending ringtone request if the permission was granted.
     */
    private static final int CHANGE_PERMISSION_REQUEST = 50;

    /**
     * Every handover of the playlist to the service also sets the service's playerType to this
     * value, and the play intents send it as the PLAYER_TYPE extra.
     */
    private static final int RADIO_PLAYER_TYPE = 3;

    /**
     * 86,400,000 ms is 24 hours. It is passed to loadPlaylist on a normal start and from
     * onRestart, while onCreate passes 0 instead when track info is being shown or restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * These are the fallbacks when the shared preferences hold no stored mode. For example, with
     * no PLAYLIST_MODE stored and no playlist or service yet, getShuffleMode returns SEQUENTIAL.
     */
    private static final Playlist.ShuffleMode DEFAULT_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL;
    private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;

    private static boolean firstRun = true;

    /**
     * This is static, so every instance shares one checker. isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityChecker activityHelper = new AndromoActivity.ActivityChecker();

    /**
     * This holds the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved in the instance state, and the receivers compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * This is set from the palette swatch in onToolbarSwatchReady and used as the background of
     * the music controls.
     */
    private int toolbarColor;

    // Request codes for ringtone permissions
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this holds a ringtone request while a permission dialog or
     * the write-settings screen is open; -1 in either means nothing is pending. Each dialog
     * outcome and onRequestPermissionsResult resets both.
     */
    private int pendingItemIndex = -1;

    /**
     * This is set when the player binding connects and is null before that and after onDestroy.
     * Nearly every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * This is set by cacheConnection and cleared when that service disconnects or in onStop.
     * Callers fall back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Null means the receiver is not registered. onStart creates and registers each receiver only
     * when its field is null, and onStop unregisters it and sets the field back to null, so each
     * start registers exactly one.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * This view is inflated anew each time onCreateDialog builds the track info dialog.
     * onPrepareDialog fills it from the trackInfo fields, and onSaveInstanceState reads its scroll
     * offset.
     */
    private View trackInfoView;
    /**
     * At most one refresh runs at a time, because updateCacheState cancels the previous task
     * before starting another and onStop cancels and clears it.
     */
    private CacheRefreshTask cacheRefreshTask;

    // View elements
    private SeekBar progressBar;
    /**
     * The view fields are looked up lazily with findViewById and may stay null if the layout lacks
     * them. onStop clears trackTitleView and progressBar so they are found again after restart.
     */
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;

    /**
     * One Toast is created lazily and reused, with its text replaced for each message shown
     * through showToast.
     */
    private Toast toast = null;

    /**
     * This is assumed non-null after onCreate; several methods call getAdapter on it without
     * checking it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * This starting value is replaced by applyThemeColors, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch text color.
     */
    private int tintColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * This is the item whose track info lookup is pending. The context menu sets it before showing
     * the loading dialog, onSaveInstanceState saves it so a recreated activity starts the lookup
     * again, and the lookup path clears it once info is shown.
     */
    AudioItem pendingItem;
    /**
     * This is the running lookup. The loading dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * This is the URI of a live stream whose last lookup produced no info. isNewHtml compares
     * against it, so a repeat request for that URI shows empty info without a new lookup. It is
     * saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * This is true from showTrackInfo until the info dialog's OK or cancel. onPrepareDialog fills
     * the views only while it is set, and onCreate loads the saved playlist with a max age of 0
     * when it is restored as true.
     */
    boolean showingTrackInfo;
    private boolean configChanging;
    /**
     * This records that the refresh spinner should start once the menu item exists.
     * updateRefreshMenu sets it when refreshItem is still null, and onCreateOptionsMenu acts on
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * This decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the
     * playlist is expandable and was loaded or found busy in onCreate.
     */
    private boolean needRefreshAction;
    /**
     * This is true when the playlist comes from resource arrays that the playlist manager expands.
     * It gates loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean expandable;
    /**
     * These hold the info dialog's contents between showTrackInfo and onPrepareDialog. All of them
     * are saved in the instance state, so the dialog can be filled again after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * When this is true, the first place to see both a playlist and a service plays track 0.
     * onCreate always resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * This is the track index from the launch intent's AutoPlayTrack extra, or -1 for none.
     * updateList or onServiceConnected consumes it, whichever first runs with both playlist and
     * service present.
     */
    private int autoPlayTrack = -1;
    /**
     * This stays null until onCreateOptionsMenu finds the refresh item, and is null again when the
     * menu drops that item. updateRefreshMenu and hideRefreshMenu tolerate null.
     */
    private MenuItem refreshItem;

    /**
     * serviceBinding is set before bindService is called, so onStart and playTrack do not bind
     * twice while a connection is pending. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * This holds the result of bindService, so a failed bind leaves it false and the next onStart
     * tries again.
     */
    private boolean cacheBound;

    /**
     * With these flags false, onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries, and the matching onContextItemSelected cases do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * This gates the Share entry of the item context menu and its handling.
     */
    private boolean shareAllowed = true;
    /**
     * This decides whether the share item stays in the options menu as an always-shown action.
     */
    private boolean shareVisible = true;

    // Current player
    private PlayerType playerType = PlayerType.STREAM;

    // The song list
    private Playlist playlist;
    private CacheSession cacheSession;

    // Timer for blinking text
    private boolean blinkOn = false;
    /**
     * While playback is paused, each tick flips the current-time text between visible and
     * invisible. startBlinking and stopBlinking drive it, and the tick interval is set inside
     * BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable()
        {
            @Override
            public void run()
            {
                // The timer can tick before the time view has been looked up, so a null view skips
                // the toggle.
                if(currentTimeView != null)
                {
                    // blinkOn holds the state for the next tick, so successive ticks alternate
                    // VISIBLE and INVISIBLE.
                    currentTimeView.setVisibility(blinkOn? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        }
    );

    // Progress bar updater
    private final Handler handler = new Handler();
    /**
     * This reads the service position, updates the seek bar and time text, and reposts itself
     * after 1000 ms while the service is playing. When playback stops, the chain ends on its next
     * run. refreshPlaybackUi starts it on the time view.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(progressBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has no position, so the text shows 0:00
                    // instead of a formatted time.
                    if(position != -1)
                    {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The repost goes onto the seek bar's message queue. refreshPlaybackUi removes
                    // pending runs only from the time view.
                    if(audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Without a seek bar only the time text is updated, and the chain reposts on
                    // the time view instead.
                    int position = audioService.getPosition();

                    if(position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Most recent rotation value
    private int lastRotation = -1;

    // Station used in the share text when nothing is playing
    int stationId = -1;

    /**
     * This handles the playlist manager's broadcasts. A loaded list is installed, synced with the
     * service and saved again. A missing list triggers expansion from resources. An expanded list
     * is installed and the spinner stops. Among the errors, only an expansion error acts, by
     * stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.seltetra.radios.de.elsalvador.Radio89277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed against the old playlist before it is replaced. A service
                // holding no playlist also counts as a match, so it receives the new list.
                boolean playlistMatchesService = false;

                if(audioService != null)
                {
                    if(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))
                    {
                        playlistMatchesService = true;
                    }
                }

                // Restore repeat and shuffle mode state
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The stored modes are read before the playlist is replaced, and they overwrite
                // the loaded list's modes. With no stored shuffle mode, getShuffleMode falls back
                // to the old playlist's mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get loaded playlist
                Playlist newPlaylist = Radio89277_PlaylistManager.getCurrentPlaylist();

                // If the manager has no current playlist, the old list and UI stay as they were.
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Preserve current track
                    syncWithServicePlaylist(playlist);

                    // Update the list
                    updateList();

                    // Update serialized list
                    savePlaylist();

                    // If we were playing this playlist, hand it to the service
                    if(playlistMatchesService)
                    {
                        // Every handover to the service in this class sets playerType to
                        // RADIO_PLAYER_TYPE together with setPlaylist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }

                    // Refresh UI
                    refreshPlaybackUi();

                    // Blinking otherwise starts only from a Paused state broadcast, so a list
                    // installed while the service is already paused on it starts blinking here.
                    if((audioService != null) && isPlayingThisPlaylist())
                    {
                        if(audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else
            if("com.seltetra.radios.de.elsalvador.Radio89277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist
                expandPlaylist();
            }
            else
            if("com.seltetra.radios.de.elsalvador.Radio89277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // This path mirrors PLAYLIST_LOADED except that it neither saves nor refreshes the
                // playback UI; expandPlaylist already asked the manager to save after expanding.
                // The spinner is hidden even if no playlist arrived.
                boolean playlistMatchesService = false;

                if(audioService != null)
                {
                    if(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))
                    {
                        playlistMatchesService = true;
                    }
                }

                // Restore repeat and shuffle mode state
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get loaded playlist
                Playlist newPlaylist = Radio89277_PlaylistManager.getCurrentPlaylist();

                // As in the loaded path, a null result keeps the previous playlist.
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Preserve current track
                    syncWithServicePlaylist(playlist);

                    // Update the list
                    updateList();

                    // If we were playing this playlist, hand it to the service
                    if(playlistMatchesService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }

                // Stop the progress indicator
                hideRefreshMenu();
            }
            else
            if("com.seltetra.radios.de.elsalvador.Radio89277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // No action
            }
            else
            if("com.seltetra.radios.de.elsalvador.Radio89277.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra carries an enum constant name. A missing extra skips the switch
                // entirely.
                String statusString = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                if(statusString != null)
                {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch(status)
                    {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    // Only an expansion failure stops the spinner that expandPlaylist started;
                    // load and save failures leave the UI unchanged.
                    case ERROR_EXPANDING:
                        // Stop the progress indicator
                        hideRefreshMenu();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // No actions here
        }
    }

    /**
     * This is registered in onStart for SetRingtoneService's two result actions, and both are
     * received without any UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // No action
            }
            else
            if("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR".equals(action))
            {
                // No action
            }
        }
    }

    /**
     * This mirrors AudioService broadcasts into the controls, title, time and list rows. Every
     * action is ignored unless the service currently holds a playlist that matches this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only refresh if we're playing this playlist
            if(!isPlayingThisPlaylist())
            {
                // Broadcasts about another activity's playlist are dropped here, so the controls
                // only reflect this playlist.
                return;
            }

            // The state arrives as an enum name in the STATE extra and is converted back with
            // valueOf.
            if("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                // Update UI
                switch(state)
                {
                case Playing:
                    refreshPlaybackUi();
                    updateControls(true);

                    stopBlinking();
                    break;

                case Paused:
                    updateControls(false);

                    startBlinking();
                    break;

                // On stop the time resets to 0:00 and the title is blanked, unless it already
                // shows the no_track text, which then stays visible.
                case Stopped:
                    resetProgress();
                    updateControls(false);

                    stopBlinking();

                    // Clear status text unless it is already "No track"
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }

                    break;

                // While preparing, the pause button already shows, the title takes the service's
                // now-playing text, and the progress is zeroed before the first position arrives.
                case Preparing:
                    if(audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updateControls(true);

                    stopBlinking();

                    if(progressBar != null)
                    {
                        progressBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    break;

                default:
                    break;
                }

                // After any state change the rows are redrawn and CacheRefreshTask runs again.
                // That task rewrites the current track's cache state as PLAYING, STREAMING or
                // PAUSED to match the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
            }
            else
            if("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update UI
                if(progressBar == null)
                {
                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before use.
                    progressBar = (SeekBar)findViewById(R.id.seekbar);
                }

                if(progressBar != null)
                {
                    // The position extra defaults to 0 when missing, so the time then reads as
                    // TimeFormatter's format of 0.
                    int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else
            if("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes the no_track string. Non-empty text that arrives
                // while the service is stopped becomes "", unless the title currently shows
                // no_track, in which case the new text is kept. For example, a stopped service
                // with the title "Song A" yields a blank title.
                String trackDescription = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");

                if(trackDescription == null || trackDescription.length() == 0)
                {
                    trackDescription = getString(R.string.no_track);
                }
                else
                {
                    // Don't set if we are currently stopped and not showing "No track"
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        // A null statusText means no title has been set yet, so the incoming text
                        // is kept.
                        if(statusText != null)
                        {
                            if(!statusText.equals(getString(R.string.no_track)))
                            {
                                trackDescription = "";
                            }
                        }
                    }
                }

                setTrackTitle(trackDescription);
            }
            else
            if("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if("com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the track title, and a missing message leaves
                // it unchanged.
                String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist's items on a background thread.
     * Flags are fixed where the cached file is gone or has reappeared, queued downloads are
     * started, and playback states are set for the current track. The result tells onPostExecute
     * whether the list needs redrawing.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Radio89277 player;

        @Override protected Object doInBackground(Object[] params)
        {
            // The activity's fields are read once at the start, so later reassignment on the UI
            // thread does not change this run.
            Playlist currentPlaylist = player.playlist;
            AudioService audioService = player.audioService;
            AudioCacheService audioCacheService = player.audioCacheService;
            boolean updated = false;

            if(currentPlaylist != null && audioCacheService != null)
            {
                // When external storage is not mounted, every cached file counts as missing.
                boolean cacheAllowed = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                // Queued downloads start only when NetworkState reports a network.
                boolean downloadAllowed = NetworkState.isAvailable();

                if(audioService != null)
                {
                    // When the service holds another playlist, currentItem is AudioItem.empty(),
                    // and current is only acted on together with playlistLoaded.
                    boolean playlistLoaded = currentPlaylist.matches(audioService.getPlaylist());
                    AudioItem currentItem = playlistLoaded ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = currentPlaylist.size();
                    // The loop checks isCancelled each round, so updateCacheState or onStop can
                    // end it early.
                    for(int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean current = item.isSameAs(currentItem);

                            // Only items that already have a cache record are reconciled. The
                            // current-track state below is set for every item.
                            if(audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // Local file which is no longer available
                                if(cacheItem.cached)
                                {
                                    // A record flagged as cached whose file is missing, or whose
                                    // storage is unmounted, is flagged as not downloaded.
                                    if(!(cacheAllowed && player.cachedFileExists(cacheItem.fileName)))
                                    {
                                        audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else
                                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record that is not flagged as cached gets the
                                    // flag when its file exists, and otherwise falls back to NONE.
                                    // Both outcomes count as an update.
                                    if(cacheAllowed && player.cachedFileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // Start queued downloads
                                if(downloadAllowed && cacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    // Live streams and items that are not downloadable stay
                                    // queued.
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        audioCacheService.download(item.uri);
                                    }
                                }
                                else
                                // Marked as playing but isn't the current track
                                if((cacheItemState == CacheItem.CacheState.PLAYING ||
                                        cacheItemState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistLoaded || !current))
                                {
                                    // A PLAYING or STREAMING mark left on a track that is not the
                                    // service's current one, or on any track when the service
                                    // holds another list, becomes STOPPED.
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused. A stopped service leaves its state as it is.
                            if(playlistLoaded && current)
                            {
                                if(audioService.isPlaying())
                                {
                                    if(audioService.isStreaming())
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                }
                                else
                                if(audioService.isPaused())
                                {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound service only the file checks run: no downloads start and no
                    // playback states change. Each branch that makes no change skips the update
                    // flag with continue.
                    int trackCount = currentPlaylist.size();
                    for(int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;

                            if(audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // Local file which is no longer available
                                if(cacheItem.cached)
                                {
                                    // A cached file that is still present leaves the record alone
                                    // and does not count as an update.
                                    if(cacheAllowed && player.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    // Records that are neither cached nor DOWNLOADED are skipped.
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if(cacheAllowed && player.cachedFileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }

            // The raw AsyncTask passes results as Object, so the flag is boxed for onPostExecute.
            return new Boolean(updated);
        }

        /**
         * This runs on the UI thread. The list is redrawn only when a record changed and the task
         * was not cancelled.
         */
        @Override protected void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;

            if(!isCancelled() && updated && player.recyclerView != null)
            {
                RecyclerView.Adapter adapter = player.recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected void onCancelled()
        {
        }
    }

    /**
     * On connect, the binder's reference yields the service, which may be null. The UI is
     * refreshed, blinking resumes if the service is paused on this list, and the playlist is
     * reconciled. A pending auto-play is handled last.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceReference.get();
            // serviceBinding is not reset here; onStop clears both flags together.
            serviceBound = true;

            // Update status info
            refreshPlaybackUi();

            // Start blinking
            if(audioService != null)
            {
                if(isPlayingThisPlaylist())
                {
                    if(audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }

            // Give the service our playlist, or take over the one it is already playing
            if((playlist != null) && (audioService != null))
            {
                // An empty or missing service playlist receives this one. A matching one is
                // adopted instead, so the activity, adapter and service share the same instance
                // and current index. A different playlist in the service is left untouched.
                Playlist serviceList = audioService.getPlaylist();

                if(serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;

                    audioService.setAutoPlay(false);
                }
                else
                {
                    if(playlist.matches(serviceList))
                    {
                        playlist = serviceList;
                        audioService.playerType = RADIO_PLAYER_TYPE;

                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // We might have been told to play a track
                if(autoPlayTrack >= 0)
                {
                    // The requested track plays only if the service is stopped, or paused on
                    // another playlist, so a launch never interrupts active playback. For example,
                    // with AutoPlayTrack=2 and the service paused on this list, nothing plays.
                    if(audioService.isStopped() ||
                        ((audioService.isPaused()) && !playlist.matches(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    // The request is consumed whether or not it played, so it never runs again on
                    // a later reconnect.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                {
                    if(autoPlayPending)
                    {
                        // Unlike updateList, this path plays track 0 without checking the service
                        // state.
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the older audio_cache.dat data is merged into the service before the activity's
     * own cache file is selected, and then the records are reconciled with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // The merge comes before setCacheFile, and the refresh comes after both.
            audioCacheService.mergeFrom("audio_cache.dat");
            audioCacheService.setCacheFile("Radio89277_cache.dat");
            updateCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // cacheBound stays true until onStop, which still unbinds.
            audioCacheService = null;
            cacheSession = null;
        }
    };

    /**
     * Builds the share text for an item. Details in parentheses follow the title, then the URI if
     * it is shareable, and the whole is wrapped in the listening_to string. For example, title
     * "Song", album "Live", year "1999" gives "Song (Live, 1999)", and artist "A" with year "1999"
     * gives "Song (A, 1999)". An item with no title uses its URI alone.
     */
    private String getListeningText(AudioItem item)
    {
        String text = "";

        if(item != null)
        {
            String title = item.title;
            if((title != null) && (title.length() > 0))
            {
                // Add any extra details - artist, album, year
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The parentheses are added only when at least one detail exists. When there is no
                // artist, the album leads and the year follows it after a comma.
                if(hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";

                    if(!hasArtist)
                    {
                        if(hasAlbum)
                        {
                            details += album;

                            if(hasYear)
                            {
                                details += ", " + year;
                            }
                        }
                        else
                        {
                            if(hasYear)
                            {
                                details += year;
                            }
                        }
                    }
                    else
                    {
                        details += artist;

                        if(hasAlbum)
                        {
                            details += ", " + album;
                        }

                        if(hasYear)
                        {
                            details += ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // The title is known to be non-empty here, so the URI always follows a single
                // space.
                if(item.hasShareableUri())
                {
                    text = ((title.length() > 0) ? title + " " : title) + item.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                // Without a title, a non-empty URI alone becomes the text. Otherwise the text
                // stays "".
                String uri = item.uri;
                if((uri != null) && (uri.length() > 0))
                {
                    text = item.uri;
                }
            }
        }

        // Empty text is returned unwrapped, so callers can detect "" and substitute the station
        // name.
        String message = text.length() > 0 ? getString(R.string.listening_to, text) : text;

        return message;
    }

    /**
     * Display a dialog to show track information
     *
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        // The lookup has finished, so the task and pending item are cleared. Because pendingItem
        // is null, onSaveInstanceState no longer saves it and a recreated activity will not repeat
        // the lookup.
        trackInfoTask = null;
        pendingItem = null;

        if(handler != null)
        {
            // The dialog work is posted to the handler created with the activity, so it runs on
            // that thread whichever thread delivered the result.
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The loading dialog is removed rather than dismissed, so the next
                        // showDialog builds it again and its cancel listener is fresh.
                        removeDialog(DIALOG_INFO_LOADING);

                        // TrackInfo2.empty() is compared by identity. Only real info adds the song
                        // title after two line breaks and builds the status block.
                        if((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
                        {
                            String eol =
                                System.getProperty("line.separator");

                            if(trackInfo.getSongTitle().length() > 0)
                            {
                                trackInfoTitle = item.title + eol + eol + trackInfo.getSongTitle();
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                            }

                            // Any nonzero status counts as online.
                            String status =
                                (trackInfo.status != 0)
                                ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                            String currentListeners =
                                getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                            String peakListeners =
                                getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                            String maxListeners =
                                getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                            String bitRate = getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);

                            trackInfoShoutcast =
                                status + eol +
                                currentListeners + eol +
                                peakListeners + eol +
                                maxListeners + eol +
                                bitRate;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }

                        // These are always blank on this path, so onPrepareDialog hides the
                        // artist, album and year sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;

                        showDialog(DIALOG_TRACK_INFO);
                        // A live stream whose lookup produced nothing is remembered, but only when
                        // its URI differs from the one already remembered. A later request for it
                        // then skips the lookup in onPrepareDialog.
                        if(isNewHtml(item.uri) && item.type.isLiveStream()
                                && (trackInfo == null || trackInfo == TrackInfo2.empty()))
                        {
                            lastBadHtml = item.uri;
                        }
                    }
                }
            );
        }
    }

    /**
     * Applies the mode to both this playlist and the service's playlist, which may be different
     * objects, and stores the enum name under PLAYLIST_MODE. A null or empty mode text shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String mode)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        // The service's playlist is changed separately because it may not be the same instance as
        // this one.
        Playlist playerPlaylist =
            ((audioService != null) ? (audioService.getPlaylist()) : null);

        if(playerPlaylist != null)
        {
            playerPlaylist.shuffleMode = shuffleMode;
        }

        // commit writes synchronously, so getShuffleMode reads the new value right away.
        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if((mode != null) && (mode.length() > 0))
        {
            showToast(mode);
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through setRepeatMode rather than a field on
     * its playlist. The name is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String mode)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if((mode != null) && (mode.length() > 0))
        {
            showToast(mode);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Based on isPlaying state, update Play and Pause buttons
     *
     */
    private void updateControls(boolean isPlaying)
    {
        // The play button is hidden only when playback is running and the service holds this
        // playlist. Otherwise play shows and pause hides, so exactly one of them is visible when
        // both exist.
        boolean isPlayingThisPlaylist =
            (isPlaying && isPlayingThisPlaylist());

        // Play/Pause
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        // The layout may not contain the button
        if(playButton != null)
        {
            // A service playing another activity's list still leaves the play button visible here.
            if(isPlayingThisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(isPlayingThisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the cached file with the given name exists
     */
    private boolean cachedFileExists(String fileName)
    {
        // The field is read once so that the null check and the use see the same value.
        // CacheRefreshTask calls this from its background thread while onStop may clear the field.
        AudioCacheService cache = audioCacheService;
        return cache != null && fileName != null && fileName.length() > 0 &&
            new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * Determines if provided html string is new
     *
     * @param html html from get request
     * @return true if new, false otherwise
     */
    private boolean isNewHtml(String html)
    {
        // This returns true for a non-null URI that differs from lastBadHtml, and false for null.
        // For example, a repeat request for the remembered stream returns false.
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    // The track info helpers (Radio89277TrackInfoCallback, Radio89277ShowInfoRunnable) call these while they fill the info dialog's fields
    void clearTrackInfo()
    {
        // Forget the info task
        trackInfoTask = null;
    }

    /**
     * Clearing the pending item also keeps onSaveInstanceState from saving it, so a recreated
     * activity does not restart the lookup.
     */
    void refreshTrackInfoState()
    {
        // No lookup is pending any more
        pendingItem = null;
    }

    /**
     * The posted scrollTo in onPrepareDialog then shows the new info from the top.
     */
    void updateTrackInfoViews()
    {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        trackInfoScrollY = 0;
    }

    // Runs the cache refresh task again, in place of one still running
    private void updateCacheState()
    {
        // cancel(true) may interrupt the old task's thread, and a cancelled AsyncTask does not
        // deliver onPostExecute, so a stale result never redraws the list.
        if(cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
        }
        // An AsyncTask instance can execute only once, so each refresh needs a new task.
        cacheRefreshTask = new CacheRefreshTask();
        cacheRefreshTask.player = this;
        cacheRefreshTask.execute();
    }

    /**
     * Sets the current time text
     *
     */
    private void setTimeText(String text)
    {
        // The time view is looked up on first use, and again after onStop has dropped cached
        // views.
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        // The layout may not contain the view
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Requests storage permission if needed, otherwise sets the ringtone
     *
     * @param requestCode 1 for ringtone, 2 for notification, 3 for alarm
     * @param index Which track was long-pressed
     */
    private void requestRingtonePermission(int requestCode, int index)
    {
        // The request is stored before the check, so the rationale dialog's OK button and
        // onRequestPermissionsResult know which item and type to apply.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        // Check if we have write permission
        int storagePermission = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When the system says a rationale should be shown, a confirm dialog explains the need
        // first. OK sends the request with the stored code, and Cancel or dismiss clears it.
        if(storagePermission != PackageManager.PERMISSION_GRANTED)
        {
            // No - request the permission using standard or custom dialog
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message =
                    getString(R.string.file_save_permission_request);

                // The request code comes from pendingRequestCode, read when OK is pressed rather
                // than when the dialog was built.
                DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                            case Dialog.BUTTON_POSITIVE:
                                // OK
                                ActivityCompat.requestPermissions(Radio89277.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                // Cancel
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    };

                showConfirmDialog(message, clickListener, cancelListener);
            }
            else
            {
                // The result arrives in onRequestPermissionsResult under this same code.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            // With the permission already held, the code maps straight to the RingtoneManager
            // type. For example, code 2 sets a notification sound.
            switch(requestCode)
            {
                case PERMISSIONS_REQUEST_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The pending request is cleared only after it has been applied directly; the other
            // paths clear it in their callbacks.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist
     *
     * @param maxAgeMillisecs Maximum age of the saved playlist
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        // Asks the playlist manager service to load the saved JSON playlist, passing the maximum
        // acceptable age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and the latter triggers expansion.
        Intent intent =
            new Intent("com.seltetra.radios.de.elsalvador.Radio89277.PlaylistManager.action.LOAD",
            null, this, Radio89277_PlaylistManager.class);

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
            "Radio89277_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Display a Toast message
     *
     * @param message The message to show
     */
    private void showToast(String message)
    {
        // Null or empty messages show nothing.
        if((message != null) && (message.length() > 0))
        {
            // The toast starts empty because its text is set before each show.
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * @param toolbarColor The color to switch to, or -1 to use the toolbar theme
     */
    private void applyThemeColors(int toolbarColor)
    {
        // If there was no requested color, take it from the toolbar theme
        if(toolbarColor == -1)
        {
            // A value of -1 takes the text color from the toolbar theme. If no theme is found,
            // tintColor keeps its previous value.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));

                tintColor = toolbarColor;
            }
        }
        else
        {
            // Any other value becomes the tint directly.
            tintColor = toolbarColor;
        }

        // Accent color
        accentColor = tintColor;
        // The accent starts as the tint and is replaced by the theme's accent color when a toolbar
        // theme exists.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        }

        // Play button
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if(playButton != null)
        {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
        {
            trackTitleView.setTextColor(tintColor);
        }

        // Current time
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
        {
            currentTimeView.setTextColor(tintColor);
        }

        // Stop button
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if(stopButton != null)
        {
            stopButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets ringtone
     *
     * @param index Which track was long-pressed
     * @param ringtoneType RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     */
    private void setRingtone(int index, int ringtoneType)
    {
        // Is external storage ready?
        String storageState = Environment.getExternalStorageState();
        // Checks storage, the item, whether it is a live stream and, for ringtones, telephony,
        // showing a toast for each failure. It then hands the item, the playlist folder and the
        // type to SetRingtoneService. That service's result broadcasts cause no UI change.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(storageState);

        if(!mounted)
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        // An invalid index leaves item null, which leads to the could-not-get-item toast.
        if(playlist != null)
        {
            if(playlist.isValidIndex(index))
            {
                item = playlist.getItem(index);
            }

            if(item != null)
            {
                // Live streams cannot become ringtones, so the toast names the requested type.
                if(item.type.isLiveStream())
                {
                    String message = getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType));

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Ringtones can't be set on devices without telephony
                if(!isVoiceCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                {
                    // isVoiceCapable is false only when the device reports no phone type.
                    // Notification and alarm sounds are still allowed on such devices.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                        .show();
                    return;
                }

                // The service does the file work; this activity only starts it.
                Intent msgIntent = new Intent(this, SetRingtoneService.class);
                msgIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", item);
                msgIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                msgIntent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(msgIntent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     *
     * @param statusText The text to show
     */
    private void setTrackTitle(String statusText)
    {
        // The text is stored before the view lookup, so saved state and the receivers' no_track
        // comparisons see it even when the layout has no title view.
        this.statusText = statusText;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        // The layout may not contain the view
        if(trackTitleView != null)
        {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Play the client-defined track index
     */
    private void playTrack(int trackIndex)
    {
        // Sets the playlist's current index, then takes the item from the adapter. If there is no
        // adapter, no item at that index or no service, only the index changes and nothing plays.
        if(playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // The adapter is assumed to exist; recyclerView itself is not checked here.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        // If player available, reconnect playlist and start play
        if((item != null) && (audioService != null))
        {
            // The playlist is handed to the service before the play intent, so the track index
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;

            audioService.setAutoPlay(false);

            // Sending the play action with startService keeps the service running beyond this
            // activity's binding. TRACK_INDEX selects the track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());

            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached view makes refreshPlaybackUi set the title from the service's
            // now-playing text, which it does only when trackTitleView is null.
            trackTitleView = null;

            // Before the binding exists, the same play intent is used to bind, and
            // onServiceConnected then refreshes the UI.
            if(!serviceBound)
            {
                serviceBinding = true;

                bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Returns string for ringtone type
     *
     * @param ringtoneType
     * @return Ringtone type name
     * @throws IllegalArgumentException for an unknown type
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        // Only the three RingtoneManager types used here are accepted; any other value throws
        // IllegalArgumentException.
        int nameId = 0;

        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    /**
     * Event name for this activity type
     *
     * @return
     */
    private static String getEventName()
    {
        // This returns "radio_event".
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Asks the playlist manager to expand the playlist from resources
     */
    void expandPlaylist()
    {
        // Registers a playlist shell with the manager, then asks it to expand the four resource
        // arrays into that playlist and save it as JSON afterwards. The result arrives as
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast, and the refresh spinner runs
        // meanwhile.
        Intent intent =
            new Intent(
                "com.seltetra.radios.de.elsalvador.Radio89277.PlaylistManager.action.EXPAND",
                    null, getApplicationContext(), Radio89277_PlaylistManager.class);

        // Repeat is fixed at OFF here; PlaylistManagerReceiver later overwrites it with the stored
        // repeat mode.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio89277/radio_playlist_416339_432666_89277";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // The shell is registered with the manager before the EXPAND request is started.
        Radio89277_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio89277_track_files);

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio89277_track_titles);

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio89277_track_descriptions);

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio89277_track_types);

        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
            "Radio89277_playlist.json");

        // Because of this flag, the EXPANDED handler does not call savePlaylist itself.
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the menu has not been built yet, this only sets startProgressWhenReady.
        updateRefreshMenu();
    }

    /**
     * Updates the list after the playlist has changed
     */
    private void updateList()
    {
        // Points the list at the current playlist, reconciles the cache, scrolls back to the saved
        // position, and then handles any pending auto-play. Without a RecyclerView it does nothing
        // at all, including auto-play.
        if(recyclerView == null)
        {
            return;
        }

        // Set the list adapter
        if(recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter, with this activity as both its click and its
            // context-menu listener. Later calls only swap its playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio89277));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The cache state is recomputed because row states come from the cache service's records
        // for the new list.
        updateCacheState();

        // Scroll to previous position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if(prefs != null)
        {
            // The position comes from the activity-private preferences written by
            // saveListPosition, and defaults to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a service. Without either it waits for
        // onServiceConnected.
        if((playlist != null) && (audioService != null))
        {
            // If told to play a given track, play it
            if(autoPlayTrack >= 0)
            {
                // As in onServiceConnected, the requested track plays only when the service is
                // stopped or paused on another playlist, and the request is consumed either way.
                boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());

                if(audioService.isStopped() ||
                    ((audioService.isPaused()) && !playlistMatchesService))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // With nothing pending there is nothing to start.
                if(!autoPlayPending)
                {
                    return;
                }

                boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());

                // Start playing if service is stopped, or paused on another playlist
                if(audioService.isStopped() ||
                    ((audioService.isPaused()) && !playlistMatchesService))
                {
                    playTrack(0);
                }
            }

            // This is cleared after either branch, so auto-play runs at most once.
            autoPlayPending = false;
        }
    }

    /**
     * Get shared preferences
     *
     * @return
     */
    private SharedPreferences getPrefs()
    {
        // This named file holds PLAYLIST_MODE and REPEAT_MODE. The list position lives separately
        // in the activity's own getPreferences file.
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * @return The current shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // The order is: stored preference, then the current playlist's mode, then the service's
        // mode, then SEQUENTIAL. A stored name that is not a constant makes valueOf throw.
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                return playlist.shuffleMode;
            }

            if(audioService != null)
            {
                return audioService.getShuffleMode();
            }

            shuffleMode = DEFAULT_SHUFFLE_MODE;
        }

        return shuffleMode;
    }

    /**
     * @return The current repeat mode
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Unlike shuffle, there is no fallback to the playlist or service; a missing preference
        // gives OFF.
        String storedMode = getPrefs().getString("REPEAT_MODE", null);
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : DEFAULT_REPEAT_MODE;
    }

    /**
     * Save playlist position
     *
     */
    private void saveListPosition()
    {
        // Stores the first fully visible row, using 0 when none is fully visible, plus the
        // playlist's playback state name and current index. Nothing is stored without a layout
        // manager.
        if(layoutManager != null)
        {
            // Store the first completely visible index
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs when no row is completely visible, for example in an empty list.
            if(index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", index);

                    if(playlist != null)
                    {
                        // These keys are written only while a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * See if we're playing what we're showing
     *
     * @return true if the service plays this playlist, otherwise false
     */
    private boolean isPlayingThisPlaylist()
    {
        // This uses matches rather than identity, so an equivalent playlist instance also counts
        // as this one.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Keeps the current track when the service playlist is replaced by a new one
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Installs a new playlist in the service while keeping the track it is on. If the service
        // holds an unrelated playlist, it keeps that one and this method returns without handing
        // over. With no service playlist, the new one is handed over directly.
        if((audioService != null) && (newPlaylist != null))
        {
            Playlist oldPlayerPlaylist = audioService.getPlaylist();

            if(oldPlayerPlaylist != null)
            {
                Playlist.isLoggingEnabled();

                // When the same instance is passed again, the index search is skipped and only the
                // playback state is copied.
                if(oldPlayerPlaylist != newPlaylist)
                {
                    if(!oldPlayerPlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // The old index is kept when its item is still the service's current item.
                    // Otherwise the new list is searched, first by item and then by URI. For
                    // example, old index 3 whose track moved to index 5 gives 5.
                    int currentTrack = oldPlayerPlaylist.getCurrentIndex();

                    // An index of -1 or a mismatch forces the search.
                    if((currentTrack == -1) ||
                        (!AudioItem.areSame(oldPlayerPlaylist.getItem(currentTrack), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if(currentItem != null)
                        {
                            // The URI search catches an equal track whose item no longer compares
                            // the same.
                            currentTrack = newPlaylist.indexOf(currentItem);

                            if(currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    // An index that is not found or is out of range leaves the new playlist's own
                    // current index unchanged.
                    if(newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new list takes the service's current state, so later paused or playing
                // checks on it agree with the service.
                newPlaylist.playbackState = audioService.getState();
            }

            // This is reached when the service had no playlist, the same instance or a matching
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    private boolean canWriteSettings()
    {
        // Below Android M there is no write-settings permission, so this is always true there.
        boolean canWriteSettings = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private boolean isVoiceCapable()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as voice capable, so only a reported PHONE_TYPE_NONE
        // disables ringtones.
        return (telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void updateRefreshMenu()
    {
        // Expanding the refresh action view shows its progress layout. If the menu does not exist
        // yet, the flag makes onCreateOptionsMenu start it later.
        if(refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void resetProgress()
    {
        if(progressBar == null)
        {
            progressBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if(progressBar != null)
        {
            progressBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    private void hideRefreshMenu()
    {
        // The collapse happens only when the item exists. The flag is cleared regardless, below.
        if(refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // Clearing the flag stops a deferred spinner from starting when the menu is built later.
        startProgressWhenReady = false;
    }

    private void startBlinking()
    {
        if(blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // The visibility is restored because a tick may have left the time invisible. Without a
        // time view the timer is not stopped here.
        if((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        // Explains the need, then opens the system write-settings screen for this package. The
        // pending request survives until onActivityResult retries or clears it, while Cancel or
        // dismiss clears it at once.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener()
            {
                @Override public void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        // OK
                        Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's entry.
                        intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                        startActivityForResult(intent, CHANGE_PERMISSION_REQUEST);
                        break;
                    }

                    case Dialog.BUTTON_NEGATIVE:
                        // Cancel
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    private void savePlaylist()
    {
        // Registers the current playlist with the manager, then asks it to write that playlist to
        // the JSON file. The PLAYLIST_SAVED broadcast that follows causes no UI change.
        Intent msgIntent =
            new Intent("com.seltetra.radios.de.elsalvador.Radio89277.PlaylistManager.action.SAVE",
            null, this, Radio89277_PlaylistManager.class);

        msgIntent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME",
            "Radio89277_playlist.json");

        // The manager saves whichever playlist is registered, so it is set before the service is
        // started.
        Radio89277_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Updates the track title, time and buttons from the service state
     *
     */
    private void refreshPlaybackUi()
    {
        // Does nothing unless the service is bound and holds this playlist. The title is set only
        // when the title view is not cached, and the time is updated. The progress chain restarts
        // while playing, and the buttons follow the playing flag.
        if(audioService != null)
        {
            if(isPlayingThisPlaylist())
            {
                if(audioService.isActive())
                {
                    // The title is set only after trackTitleView has been dropped (by playTrack or
                    // onStop) or never found, so a fresh title from a broadcast is not
                    // overwritten.
                    if(trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // See where we are
                    int pos = audioService.getPosition();
                    if(pos != -1)
                    {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    // Position updates start only while the service is playing; a paused track
                    // keeps its frozen time.
                    if(audioService.isPlaying())
                    {
                        // Start progress updater
                        if(currentTimeView != null)
                        {
                            // Removing pending runs first keeps only one one-second chain on the
                            // time view, so updates are not doubled.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else
                {
                    // An inactive service still holding this list shows 0:00.
                    setTimeText("0:00");
                }

                // Update the play and pause buttons
                updateControls(audioService.isPlaying());
            }
        }
    }

    @Override
    public void onItemClick(int id)
    {
        // Negative ids come from the footer row, which plays nothing.
        if(id < 0)
        {
            // Footer
            return;
        }

        playTrack(id);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses its action as group id and the row position as item id;
        // onContextItemSelected reads both back.
        if(playlist == null)
        {
            // No items
            return;
        }

        if(!playlist.isValidIndex(position))
        {
            // Footer
            return;
        }

        AudioItem item = playlist.getItem(position);

        if(item != null)
        {
            String title = item.title;
            // A null item still gets a generic header but no Track info entry.
            menu.setHeaderTitle(title);

            // Track info is added for every real item; the other entries depend on the allowed
            // flags.
            menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on voice-capable devices, matching the check setRingtone makes
        // later.
        if(ringtoneAllowed && isVoiceCapable())
        {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if(notificationAllowed)
        {
            menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if(alarmAllowed)
        {
            menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if(shareAllowed)
        {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * @see AndromoActivity#getActivityTitleForAnalytics()
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio89277_activity_title);
    }

    /**
     * @see AndromoActivity#getActivityTypeForAnalytics()
     */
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
     * @see AndromoActivity#getParentClassNamesArray()
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @see AndromoActivity#isDetailActivity()
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * @see AndromoActivity#isParentReachable()
     */
    @Override
    protected boolean isParentReachable()
    {
        // The shared checker decides reachability with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    /**
     * @see AndromoActivity#isToolbarEnabled()
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * For handling privilege change
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The write-settings screen's result is judged by checking the permission again, not by
        // resultCode. Every result is still passed on to the base class.
        switch(requestCode)
        {
            case CHANGE_PERMISSION_REQUEST:
                if(canWriteSettings())
                {
                    // Try again
                    if((pendingRequestCode != -1) && (pendingItemIndex != -1))
                    {
                        // Retrying through requestRingtonePermission means the storage permission
                        // is checked next, so the two permissions are obtained one after the
                        // other.
                        requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                    }
                }
                else
                {
                    // Refused
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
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
    public void onClick(View v)
    {
        if(v != null)
        {
            // Each control works only through the service's action intents. Without a bound
            // service, play, pause and stop do nothing.
            switch(v.getId())
            {
                case R.id.play:
                    // If player available, reconnect playlist and start play
                    if(audioService != null)
                    {
                        // Play always hands this playlist to the service first, so it resumes or
                        // starts this list even if the service held another.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;

                        Intent intent = new Intent(audioService.getPlayAction(), null, Radio89277.this, audioService.getClass());

                        // Use existing index, else start playing at the top
                        int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        // The playlist's current index is sent as TRACK_INDEX, or 0 when there is
                        // no playlist.
                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    // If player available, pause
                    if(audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio89277.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    // If player available, stop
                    if(audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio89277.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:         // Back
                    // While the service plays this list, previous goes to the service. Otherwise
                    // only this playlist's index moves and the rows are redrawn, without playing.
                    if(isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Radio89277.this,
                            audioService.getClass());

                        startService(intent);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:            // Skip
                    if(isPlayingThisPlaylist())
                    {
                        Intent intent =
                            new Intent(audioService.getNextAction(), null, Radio89277.this,
                            audioService.getClass());

                        startService(intent);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                case R.id.indicator_shuffle:
                    // The toggle reads the stored preference through getShuffleMode, so it flips
                    // the persisted mode rather than the playlist field.
                    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                case R.id.indicator_repeat:
                {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
                    // each step. It reads the playlist's mode, and a null playlist counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch(repeatMode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));

                            break;
                        }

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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position. An id of -1 marks an entry that is not a row and
        // goes to the base class.
        int index = item.getItemId();
        if(index == -1)
        {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action, using the CONTEXT_MENU constants.
        switch(item.getGroupId())
        {
            case CONTEXT_MENU_INFO:
            {
                // Show audioItem details in dialog
                if(playlist != null)
                {
                    // Only the pending item is set here. Showing the loading dialog makes
                    // onPrepareDialog start the lookup for it.
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_INFO_LOADING);
                    }
                }

                return true;
            }

            case CONTEXT_MENU_RINGTONE:
                if(ringtoneAllowed)
                {
                    // The write-settings permission is checked first. Only once it is held does
                    // the storage-permission check run and the ringtone get set.
                    if(canWriteSettings())
                    {
                        requestRingtonePermission(PERMISSIONS_REQUEST_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, index);
                    }
                }

                return true;

            case CONTEXT_MENU_NOTIFICATION:
                if(notificationAllowed)
                {
                    if(canWriteSettings())
                    {
                        requestRingtonePermission(PERMISSIONS_REQUEST_NOTIFICATION, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, index);
                    }
                }

                return true;

            case CONTEXT_MENU_ALARM:
                if(alarmAllowed)
                {
                    if(canWriteSettings())
                    {
                        requestRingtonePermission(PERMISSIONS_REQUEST_ALARM, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, index);
                    }
                }

                return true;

            case CONTEXT_MENU_SHARE:
            {
                if(shareAllowed)
                {
                    Intent shareIntent = null;

                    if(playlist != null)
                    {
                        // The text comes from getListeningText. An item with neither title nor URI
                        // falls back to the station name.
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            String listeningText = getListeningText(audioItem);

                            if(listeningText.length() == 0)
                            {
                                listeningText =
                                    getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            // Share using intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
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

                    if(shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }

                return true;
            }

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // The play intent is wrapped in a PendingIntent and passed to the cache
                        // download, so playback starts after the file arrives. Unique request
                        // codes from IdGenerator keep Android from reusing an earlier
                        // PendingIntent with stale extras, since extras do not count when
                        // PendingIntents are matched.
                        int requestId = IdGenerator.next();

                        Playlist streamingPlaylist = playlist;
                        String title = audioItem.title;

                        // The intent carries the index, player type, playlist id, manager prefix
                        // and title, so the service can start this track even if this activity is
                        // gone.
                        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY",
                            null, this, AudioService.class);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);

                        if(streamingPlaylist != null)
                        {
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", streamingPlaylist.id);
                        }

                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio89277_PlaylistManager.getActionPrefix());

                        if(title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                        }

                        // Load playlist
                        Intent playlistLoadIntent =
                            Radio89277_PlaylistManager.createLoadIntent(this, "Radio89277_playlist.json");

                        // A second PendingIntent lets the receiver reload the saved playlist from
                        // its JSON file.
                        intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent autoPlayIntent =
                            PendingIntent.getService(this, requestId, intent, 0);

                        if(autoPlayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly. Otherwise the same download is
                        // requested through a DOWNLOAD intent with AUTOPLAY set and the
                        // PendingIntent attached.
                        if(audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        }
                        else
                        {
                            Intent downloadIntent =
                                new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", autoPlayIntent);

                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                return true;
            }

            case CONTEXT_MENU_DOWNLOAD:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if(audioCacheService != null)
                        {
                            // Plain download uses the same eligibility check, with no auto-play.
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent =
                                new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }

                return true;
            }

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
            {
                // Cancelling works only through the bound cache service; with no binding the
                // choice does nothing.
                if((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if(audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;
            }

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_2:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case CONTEXT_MENU_PAUSE:
            {
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; otherwise they are silently ignored.
                if((audioService != null) && (playlist != null))
                {
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio89277.this, audioService.getClass());
                        startService(intent);
                    }
                }

                return true;
            }

            case CONTEXT_MENU_STOP:
            {
                if((audioService != null) && (playlist != null))
                {
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, Radio89277.this, audioService.getClass());
                        startService(intent);
                    }
                }

                return true;
            }

            case CONTEXT_MENU_RESET:
            {
                if((audioService != null) && (playlist != null))
                {
                    boolean reset = false;

                    // For the current track, playback stops and the item's count is zeroed. For
                    // any other track only the count is zeroed, which needs the cache service.
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if(audioCacheService != null)
                        {
                            audioCacheService.setCount(playlist.getUri(index), 0);
                        }

                        reset = true;
                    }
                    else
                    if(audioCacheService != null)
                    {
                        // The count is addressed by the item's URI from the playlist.
                        audioCacheService.setCount(playlist.getUri(index), 0);
                        reset = true;
                    }

                    if(reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }

            case CONTEXT_MENU_DELETE:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if(audioItem != null)
                    {
                        // Deleting the cached copy goes through the bound service, or else through
                        // a DELETE intent with the item's URI.
                        if(audioCacheService != null)
                        {
                            audioCacheService.delete(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent =
                                new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }

                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is fetched first because the receivers registered in onStart
        // need it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio89277_activity_title);

        // Set up custom view in control box
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            // The stub is replaced by the radio controls layout. The click listeners below can
            // only find play, pause and stop after this inflation.
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if(inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Allow us to handle play, pause and stop click events
        if(playButton == null)
        {
            // Each button is wired only if the layout contains it.
            playButton = (ImageButton)findViewById(R.id.play);
        }

        // The layout may not contain the button
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain the recycler; this line and later getAdapter calls assume it
        // does.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station index is read once and used in share text when nothing is playing.
        if(stationId == -1)
        {
            stationId = StationNames.getDefaultIndex(this);
        }

        // True if track info was being shown or fetched
        boolean restoringTrackInfo;

        // Restores the track info fields, the refresh flags and the title. A saved pending item
        // counts as restoring track info even if the dialog itself was not open.
        if(savedInstanceState != null)
        {
            restoringTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress before recreation is restarted by onPrepareDialog when the
            // managed loading dialog is shown again.
            if(pendingItem != null)
            {
                restoringTrackInfo = true;
            }

            // These restore the dialog contents saved in onSaveInstanceState.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These replace the values just computed for a fresh start, so the refresh item and
            // spinner survive recreation.
            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Check what was sent to start activity
        Intent activityIntent = getIntent();

        // The launch extras are read only on a fresh start, so recreation does not auto-play a
        // track again.
        if(activityIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending always starts false, leaving autoPlayTrack as the only source of
        // auto-play from launch.
        autoPlayPending = false;

        // If the manager is idle, an expandable playlist is requested from it, while a fixed one
        // is built from resources and shown at once. If the manager is busy, its broadcast will
        // deliver the list, so only the flags and spinner are set.
        if(!Radio89277_PlaylistManager.isLoadingOrExpanding(this))
        {
            expandable = Playlist.isExpandable(this, R.array.Radio89277_track_types, R.array.Radio89277_track_files);
            if(expandable)
            {
                needRefreshAction = true;
                // A max age of 0 is passed while track info is shown or restored. The full 24
                // hours applies otherwise.
                long maxAgeMillisecs = (!showingTrackInfo && !restoringTrackInfo) ?
                    PLAYLIST_MAX_AGE_MILLISECS : 0L;

                loadPlaylist(maxAgeMillisecs);
            }
            else
            {
                // A non-expandable list is built synchronously here from the four resource arrays,
                // so no broadcast is awaited.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio89277/radio_playlist_416339_432666_89277";
                Playlist.PlaylistExpander resourceBuilder =
                    builder.fromResources(this, R.array.Radio89277_track_files, R.array.Radio89277_track_titles,
                    R.array.Radio89277_track_descriptions, R.array.Radio89277_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // updateList runs before the service is likely bound, so auto-play usually waits
                // for onServiceConnected.
                updateList();
            }
        }
        else
        {
            // On recreation these flags were already restored from the bundle.
            if(savedInstanceState == null)
            {
                expandable =
                    Playlist.isExpandable(this, R.array.Radio89277_track_types, R.array.Radio89277_track_files);
                needRefreshAction = expandable;
            }

            // The spinner starts only for expansion, not for loading or saving.
            if(Radio89277_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenu();
            }
        }

        // The volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        LinearLayout contentAdLayout =
            (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // The current rotation is stored in lastRotation.
        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null)
        {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The activity keeps each created dialog until removeDialog, and calls onPrepareDialog
        // before every showing.
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // This requests a new view so it can display different info for different items
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so a later save or recreation does
                // not reopen the dialog.
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .create();

            // The loading dialog is indeterminate. Showing it is what starts the lookup, in
            // onPrepareDialog.
            case DIALOG_INFO_LOADING:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling stops the lookup and removes the dialog, so the next
                            // request builds a new one. If no task is running, the cancel does
                            // nothing further.
                            if(trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_INFO_LOADING);
                            }
                        }
                    }
                );

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        // Share and refresh are kept or removed according to the flags. A deferred spinner starts
        // once refreshItem exists.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Set the share icon in the action bar
        if(shareVisible)
        {
            // The share item is always shown as an action with its icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null)
                {
                    shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                        R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem must be set before updateRefreshMenu runs, or it would only set the flag
        // again.
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if(startProgressWhenReady)
            {
                updateRefreshMenu();
            }
        }
        else
        {
            // Clearing refreshItem keeps updateRefreshMenu and hideRefreshMenu from touching a
            // removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This calls the base class's three-argument overload with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Link and load the content ad
        LinearLayout contentAdLayout =
            (LinearLayout)findViewById(R.id.contentAdLayout);
        // The content banner is loaded into the same layout as in onCreate.
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    protected void onDestroy()
    {
        // The lookup is cancelled and the pending item dropped so no result arrives for a
        // destroyed activity.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        // The blink timer is stopped, and the service reference dropped, before the base class
        // tears down.
        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * @see AndromoActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items that leave handled false are passed on to the base class.
        boolean handled = false;

        switch(item.getItemId())
        {
            // The shuffle cases leave handled false, so the item also reaches the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(DEFAULT_SHUFFLE_MODE, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items take effect only while a playlist exists; otherwise they fall through
            // to the base class.
            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(DEFAULT_REPEAT_MODE, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The list position is saved first, so updateList can restore it when the expanded
                // playlist arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                // This only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
            {
                String listeningText = "";
                // An active service supplies its now-playing text, skipped when it is the no_track
                // string, followed by the current item's shareable URI. For example, "Listening to
                // Song" plus a space and the URI.
                if((audioService != null) && audioService.isActive())
                {
                    String trackTitleString = audioService.getNowPlayingText();

                    if(trackTitleString != null && trackTitleString.length() > 0 &&
                        !trackTitleString.equals(getString(R.string.no_track)))
                    {
                        listeningText = getString(R.string.listening_to, trackTitleString);
                    }

                    // The service's current item may belong to another activity's playlist.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null)
                    {
                        if(audioItem.hasShareableUri())
                        {
                            if(listeningText.length() > 0)
                            {
                                listeningText += " ";
                            }

                            listeningText += audioItem.uri;
                        }
                    }
                }
                else
                {
                    // Get current track of this playlist
                    if(playlist != null)
                    {
                        // Without an active service, this playlist's current item is used if it
                        // has one.
                        int trackPosition = playlist.getCurrentIndex();

                        if(trackPosition != -1)
                        {
                            listeningText = getListeningText(playlist.getCurrentItem());
                        }
                    }
                }

                // Empty text falls back to the station name, so the share text is never empty.
                if(listeningText.length() == 0)
                {
                    listeningText = getString(R.string.listening_to,
                        StationNames.getName(this, stationId));
                }

                // Share using intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio89277.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Unhandled items go to the base class, whose result is returned.
        if(!handled)
        {
            if(super.onOptionsItemSelected(item))
            {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving on pause lets updateList restore the scroll position on the next load.
        saveListPosition();

        // onRetainCustomNonConfigurationInstance sets this flag and onPause clears it.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // Views are filled only while showingTrackInfo is true. Each empty section hides
                // its heading, divider and text, and each non-empty section shows them.
                if((showingTrackInfo) && (trackInfoView != null))
                {
                    TextView titleTextView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);

                    if(titleTextView != null)
                    {
                        // An empty or missing title shows the track_has_no_title string.
                        String title =
                            ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);

                        titleTextView.setText(title);
                    }

                    View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);

                    View artistDivider =
                        trackInfoView.findViewById(R.id.artist_line);

                    TextView artistTextView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // showTrackInfo always blanks the artist, album and year, so on that path
                    // these sections are hidden.
                    if((trackInfoArtist == null) || (trackInfoArtist.length() == 0))
                    {
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if(artistDivider != null)
                        {
                            artistDivider.setVisibility(View.GONE);
                        }

                        if(artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if(artistDivider != null)
                        {
                            artistDivider.setVisibility(View.VISIBLE);
                        }

                        if(artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);

                    View albumDivider =
                        trackInfoView.findViewById(R.id.album_line);

                    TextView albumTextView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);

                    if((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if(albumDivider != null)
                        {
                            albumDivider.setVisibility(View.GONE);
                        }

                        if(albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if(albumDivider != null)
                        {
                            albumDivider.setVisibility(View.VISIBLE);
                        }

                        if(albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);

                    View yearDivider =
                        trackInfoView.findViewById(R.id.year_line);

                    TextView yearTextView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);

                    if((trackInfoYear == null) || (trackInfoYear.length() == 0))
                    {
                        if(yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if(yearDivider != null)
                        {
                            yearDivider.setVisibility(View.GONE);
                        }

                        if(yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if(yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if(yearDivider != null)
                        {
                            yearDivider.setVisibility(View.VISIBLE);
                        }

                        if(yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);

                    View shoutcastDivider =
                        trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView shoutcastTextView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    // The stats block built from TrackInfo2 is shown only when real info arrived.
                    if((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0))
                    {
                        if(shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if(shoutcastDivider != null)
                        {
                            shoutcastDivider.setVisibility(View.GONE);
                        }

                        if(shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastDivider != null)
                        {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);

                    View descriptionDivider =
                        trackInfoView.findViewById(R.id.description_line);

                    final TextView descriptionTextView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);

                    // The scroll position is restored only inside the description branch, so a
                    // dialog without a description opens at the top.
                    if((trackInfoDescription == null) || (trackInfoDescription.length() == 0))
                    {
                        if(descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if(descriptionDivider != null)
                        {
                            descriptionDivider.setVisibility(View.GONE);
                        }

                        if(descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if(descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if(descriptionDivider != null)
                        {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }

                        if(descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the view is laid out
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            // The scroll is posted so it runs after layout, when the ScrollView
                            // has a height to scroll within.
                            if(scrollView != null)
                            {
                                // It reads trackInfoScrollY when it runs, which
                                // updateTrackInfoViews may have reset to 0.
                                scrollView.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView
                                                .scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    }
                }

                break;

            case DIALOG_INFO_LOADING:
            {
                // If we haven't started, start now
                final AudioItem audioItem = pendingItem;
                // No pending item means nothing to look up, so an error runnable is posted
                // instead.
                if(audioItem == null)
                {
                    if(handler != null)
                    {
                        handler.post(new Radio89277ErrorRunnable(this));
                    }

                    return;
                }

                // A live stream already remembered in lastBadHtml shows empty info at once. Any
                // other stream starts a StreamInfoTask, whose listener receives the result.
                if(audioItem.type.isLiveStream())
                {
                    // For example, a second request for a stream whose first lookup gave no info
                    // skips the network.
                    if(!isNewHtml(audioItem.uri))
                    {
                        // Show track info
                        showTrackInfo(audioItem,
                            TrackInfo2.empty());
                    }
                    else
                    {
                        // The pending item is kept so onSaveInstanceState can restart the lookup
                        // after recreation.
                        pendingItem = audioItem;
                        Radio89277AudioLoadListener listener = new Radio89277AudioLoadListener(this, audioItem);

                        StreamInfoTask streamInfoTask =
                            new StreamInfoTask(listener);

                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
                else
                {
                    // Other items use a TrackInfoCallback: bundled assets are read through a file
                    // descriptor, and everything else through RemoteInfoTask with the URI.
                    pendingItem = audioItem;
                    TrackInfoCallback callback = new Radio89277TrackInfoCallback(this, audioItem);

                    // Asset items are opened from the app's assets through the playlist folder.
                    if(audioItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask =
                            new AssetInfoTask(callback);

                        trackInfoTask = assetInfoTask;

                        try
                        {
                            String assetName = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String assetPath = assetName;
                            // A non-empty folder is prefixed, so folder "music" and URI "a.mp3"
                            // give "music/a.mp3", while an empty or missing folder uses the URI
                            // alone.
                            if(assetFolder != null && !"".equals(assetFolder))
                            {
                                assetPath = assetFolder + "/" + assetName;
                            }

                            // openFd throws IOException for a missing asset, and for one stored
                            // compressed.
                            AssetFileDescriptor descr =
                                getAssets().openFd(assetPath);

                            assetInfoTask.execute(new AssetFileDescriptor[]{descr});
                        }
                        catch(IOException e)
                        {
                            // When the asset cannot be opened, the lookup is abandoned and the
                            // dialog shows the item's own details through
                            // Radio89277ShowInfoRunnable.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if(handler != null)
                            {
                                handler.post(new Radio89277ShowInfoRunnable(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        // Non-asset files are looked up from their URI.
                        RemoteInfoTask remoteInfoTask =
                            new RemoteInfoTask(callback);

                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * We expect only the storage permission
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the three ringtone request codes are handled here; others go to the base class.
        switch(requestCode)
        {
            case PERMISSIONS_REQUEST_RINGTONE:
                // A grant applies the stored item index. A denial or empty result does nothing
                // apart from clearing the request below.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared in every case, so a later write-settings result cannot
        // replay it.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart.
        if(!expandable)
        {
            return;
        }

        // The ad manager is reset here.
        AdManager.reset();

        // The manager's last stored status decides the action. EXPANDED expands the list again and
        // SAVED reloads it with the 24-hour limit, while any other status does nothing.
        PlaylistStatus status = Radio89277_PlaylistManager.readStatus(this);

        if(status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else
        if(status == PlaylistStatus.SAVED)
        {
            loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
        // The flag is set because a retained instance means a configuration change is underway;
        // onPause clears it again.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // A pending lookup is saved so that onCreate treats track info as being restored.
        if(pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // These keys must match the ones read back in onCreate.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position
        if(showingTrackInfo && (trackInfoView != null))
        {
            // The scroll offset is captured only while the dialog is showing. Otherwise the key is
            // absent and onCreate restores 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // All dialog fields are saved, even when the dialog is closed.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", expandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Get currently chosen player
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind service
        if((!serviceBound) && (!serviceBinding))
        {
            // The flag is set before bindService so a second onStart or a playTrack call before
            // connection does not bind again.
            serviceBinding = true;

            // The START action and player type ride on the binding intent.
            Intent intent =
                new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if(!cacheBound)
        {
            // A failed bind leaves cacheBound false, so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receiver for playback update events
        if(audioReceiver == null)
        {
            // Registration is local, so only broadcasts sent through LocalBroadcastManager in this
            // process arrive.
            IntentFilter intentFilter =
                new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");

            // Because of the DEFAULT category, only intents the matching logic accepts with it
            // reach these receivers.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if(audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Receiver for ringtone update events
        if(ringtoneReceiver == null)
        {
            // The ringtone results are registered even though the receiver ignores them.
            IntentFilter intentFilter =
                new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Receiver for playlist manager events
        if(playlistReceiver == null)
        {
            // PLAYLIST_SAVED is registered here too and needs no action.
            IntentFilter intentFilter =
                new IntentFilter("com.seltetra.radios.de.elsalvador.Radio89277.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio89277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio89277.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio89277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio89277.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // See if we need to update UI
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save list to file
        if(expandable && !Radio89277_PlaylistManager.isSavingOrExpanding(this))
        {
            // The playlist is saved only when the manager is not already saving or expanding, and
            // only when it is expandable.
            savePlaylist();
        }

        // The running reconciliation is cancelled because the cache binding is about to go away.
        if(cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // A binding still pending connection is unbound too, so no connection arrives after stop.
        if(serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The cache service reference is cleared here, since its disconnect callback is not called
        // for a normal unbind.
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // The receivers are unregistered and set to null so the next onStart registers them again.
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes them be looked up again. Because trackTitleView is null, the
        // next refreshPlaybackUi also rewrites the title.
        trackTitleView = null;
        progressBar = null;

        // Hiding the spinner also clears startProgressWhenReady.
        hideRefreshMenu();
    }

    /**
     * @param swatchColor  The determined color
     * @param swatchColorTextColor Color to use when highlighting text or icons
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchColorTextColor)
    {
        // A swatch color of -1 means none was found, so the controls keep their background. The
        // tint is still applied from the text color, and -1 there falls back to the toolbar theme.
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout musicControls =
                (LinearLayout)findViewById(R.id.music_controls);

            if(musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch text color becomes the tint of the buttons and text.
        applyThemeColors(swatchColorTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * @see AndromoActivity#setContentView()
     */
    @Override
    protected void setContentView()
    {
        // The base class calls this to install the audio_main layout, which holds the stub and
        // views that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
