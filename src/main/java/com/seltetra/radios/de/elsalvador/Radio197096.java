/*
 * Drives a radio station screen: a RecyclerView of the station's playlist, with play, pause, stop,
 * previous and next controls that steer a bound AudioService, and per-row cache state kept by a
 * bound AudioCacheService. The playlist is either built at once from resource arrays or requested
 * from Radio197096_PlaylistManager. The manager answers with local broadcasts, which
 * PlaylistManagerReceiver turns into an installed playlist, a synced service playlist and a
 * refreshed list. onStart binds both services and registers the three broadcast receivers, and
 * onStop saves, unbinds and unregisters, so bindings and receivers are held only between the two.
 * AudioServiceReceiver mirrors service broadcasts into the title, time, seek bar and buttons. Each
 * state change reruns CacheSyncTask, which reconciles cache entries with files on disk and with
 * what the service is playing.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Implements View.OnClickListener for the transport buttons, plus the adapter's item-click and
 * context-menu listeners for the rows. The playlist field is the shared model: the list adapter,
 * the audio service and CacheSyncTask all read it. The playlist broadcasts and the service
 * connection may replace it.
 */
public class Radio197096 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    // Runs the cache sync task again, in place of one still running
    private void updateCacheState() {
        // Cancelling first keeps one sync running at a time. The old task's loops check
        // isCancelled and stop early, and a cancelled AsyncTask gets onCancelled instead of
        // onPostExecute, so only the newest run refreshes the list. Changes the old run already
        // made to the cache service stay.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        // The back-reference must be set before execute, because doInBackground reads the
        // activity's playlist and services through it as soon as it starts.
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    /**
     * Background pass over every playlist row. It brings the cache service's entries in line with
     * the files on disk and, when the audio service is bound, with what that service is playing.
     * It returns a Boolean saying whether any entry changed, and onPostExecute uses it to decide
     * whether the list needs repainting.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio197096 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // The three references are copied once at the start. onStop may null the activity's
            // audioCacheService field on the main thread during this run, and the locals keep the
            // run working with the references it began with.
            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            boolean updated = false;
            if (playlist != null && audioCacheService != null) {
                // Computed once per run. "mounted" is the value of Environment.MEDIA_MOUNTED;
                // without it no cached file counts as present, so every row flagged cached is
                // downgraded below.
                boolean storageAvailable = "mounted".equals(Environment.getExternalStorageState());
                // Queued rows start downloading only while the network reports available;
                // otherwise they stay QUEUED for a later run.
                boolean autoDownloadAudio = NetworkState.isAvailable();
                AudioItem playerTrack;
                if (audioService != null) {
                    boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays a different playlist, playerTrack becomes an empty
                    // item. The later play-state checks also require isActivePlaylist, so no row
                    // of this playlist is then treated as the current track.
                    if (isActivePlaylist) {
                        playerTrack = audioService.getCurrentItem();
                    } else {
                        playerTrack = AudioItem.empty();
                    }
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(playerTrack);
                            // Only URIs the cache already tracks are reconciled. Rows without an
                            // entry skip straight to the play-state marking below.
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A row already flagged cached loses the flag when its local file
                                // is gone, or while external storage is not mounted.
                                if (cacheItem.cached) {
                                    boolean isAvailable = storageAvailable && activity.isCachedFile(cacheItem.fileName);
                                    if (!isAvailable) {
                                        audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    // A row in state DOWNLOADED that is not yet flagged cached is
                                    // settled either way. It is flagged cached when its file
                                    // exists on mounted storage, or reset to NONE when it does
                                    // not, and both outcomes count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isAvailable = storageAvailable && activity.isCachedFile(cacheItem.fileName);
                                        if (isAvailable) {
                                            audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Auto-download starts only for QUEUED rows, and only with
                                // network, a downloadable item and no live stream. download is
                                // called from this background thread.
                                if (autoDownloadAudio && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isActivePlaylist || !isCurrentTrack) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current row then takes the service's live state: STREAMING or
                            // PLAYING depending on isStreaming, PAUSED when paused, and nothing
                            // when neither. Example: the service streams row 2 while row 5 still
                            // says PLAYING. This pass sets row 5 to STOPPED and row 2 to
                            // STREAMING, and returns true.
                            if (isActivePlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setState(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file-presence checks run: no
                    // downloads start and no play states change.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean isAvailable = storageAvailable && activity.isCachedFile(cacheItem.fileName);
                                    if (!isAvailable) {
                                        audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isAvailable = storageAvailable && activity.isCachedFile(cacheItem.fileName);
                                        if (isAvailable) {
                                            audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. The list is repainted only when this run changed an entry,
            // was not cancelled, and the list view exists.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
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
     * Receives the playlist manager's results. A load installs the playlist and saves it again,
     * and a failed load falls back to expanding from resources. An expansion installs the playlist
     * and ends the refresh animation. Of the errors, only a failed expansion is acted on.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            if ("com.seltetra.radios.de.elsalvador.Radio197096.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new playlist is decided before this.playlist
                // is replaced. It should when the service has no playlist, or holds one matching
                // the playlist this screen showed until now.
                if (Radio197096.this.audioService != null && (Radio197096.this.audioService.getPlaylist() == null || Radio197096.this.audioService.getPlaylist().isSameAs(Radio197096.this.playlist))) {
                    updateService = true;
                }
                // Every load takes the stored repeat mode (OFF when none is stored) and shuffle from
                // getPlaylistMode, whatever the saved file held.
                SharedPreferences preferences = Radio197096.this.getAudioPreferences();
                String repeatName = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
                // Playlist.RepeatMode.valueOf throws IllegalArgumentException when the stored name
                // is not one of its constants, so REPEAT_MODE must only hold names written by
                // setRepeatMode.
                Playlist.RepeatMode repeatMode = repeatName != null ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio197096.this.getPlaylistMode();
                // The manager hands the playlist over through its static current playlist, not
                // through the broadcast's extras. A null there leaves this screen's playlist
                // unchanged.
                Playlist currentPlaylist = Radio197096_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio197096.this.playlist = currentPlaylist;
                    Radio197096.this.playlist.repeatMode = repeatMode;
                    Radio197096.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before setupTrackList, so the new playlist already
                    // carries the service's current index and playback state when the adapter
                    // receives it.
                    Radio197096.this.syncServicePlaylist(Radio197096.this.playlist);
                    Radio197096.this.setupTrackList();
                    // Saved again right after the modes are applied, through the same static
                    // hand-off.
                    Radio197096.this.savePlaylist();
                    if (updateService) {
                        Radio197096.this.audioService.setPlaylist(Radio197096.this.playlist);
                        Radio197096.this.audioService.playerType = 3;
                    }
                    Radio197096.this.refreshPlaybackUi();
                    // A service paused on this playlist restarts the blinking time display, as it
                    // does after the service connects.
                    if (Radio197096.this.audioService != null && Radio197096.this.isPlayingPlaylist() && Radio197096.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio197096.this.blinkTimer != null) {
                            Radio197096.this.blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.Radio197096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is rebuilt from the resource
                // arrays. expandPlaylist also starts the refresh animation, and the
                // PLAYLIST_EXPANDED broadcast that follows ends it.
                Radio197096.this.expandPlaylist();
                return;
            }
            // Same install as a load, minus savePlaylist and the playback UI refresh, since the
            // expand request already asked the manager to save afterwards. The refresh animation
            // stops even when the manager has no playlist.
            if ("com.seltetra.radios.de.elsalvador.Radio197096.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio197096.this.audioService != null && (Radio197096.this.audioService.getPlaylist() == null || Radio197096.this.audioService.getPlaylist().isSameAs(Radio197096.this.playlist))) {
                    updateService = true;
                }
                SharedPreferences preferences = Radio197096.this.getAudioPreferences();
                String repeatName = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = repeatName != null ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio197096.this.getPlaylistMode();
                Playlist currentPlaylist = Radio197096_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio197096.this.playlist = currentPlaylist;
                    Radio197096.this.playlist.repeatMode = repeatMode;
                    Radio197096.this.playlist.shuffleMode = shuffleMode;
                    Radio197096.this.syncServicePlaylist(Radio197096.this.playlist);
                    Radio197096.this.setupTrackList();
                    if (updateService) {
                        Radio197096.this.audioService.setPlaylist(Radio197096.this.playlist);
                        Radio197096.this.audioService.playerType = 3;
                    }
                }
                Radio197096.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs nothing here. An ERROR broadcast acts only when its STATUS
            // extra names ERROR_EXPANDING, which stops the refresh animation. The extra must name
            // a PlaylistStatus constant or valueOf throws.
            if (!"com.seltetra.radios.de.elsalvador.Radio197096.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.seltetra.radios.de.elsalvador.Radio197096.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        switch (PlaylistStatus.valueOf(statusName)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Radio197096.this.stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into this screen's controls. Every broadcast is dropped
     * unless the service is bound and plays this playlist, so a service busy with another playlist
     * never touches this title, time or seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio197096.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.STATE");
                intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // on null or an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and stops any blinking, leaving the time
                    // visible. It resets the bar and time to zero before the first position
                    // arrives.
                    case Preparing:
                        if (Radio197096.this.audioService != null) {
                            Radio197096.this.setTrackTitle(Radio197096.this.audioService.getNowPlayingText());
                        }
                        Radio197096.this.updatePlayPauseButtons(true);
                        if (Radio197096.this.blinkTimer != null && Radio197096.this.currentTimeView != null) {
                            Radio197096.this.blinkTimer.stop();
                            Radio197096.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio197096.this.progressBar != null) {
                            Radio197096.this.progressBar.setProgress(0);
                        }
                        Radio197096.this.setTimeText("0:00");
                        break;
                    // Paused hands the time display to blinkTimer, which toggles its visibility
                    // until playback resumes or stops.
                    case Paused:
                        Radio197096.this.updatePlayPauseButtons(false);
                        if (Radio197096.this.blinkTimer != null) {
                            Radio197096.this.blinkTimer.start();
                        }
                        break;
                    case Playing:
                        Radio197096.this.refreshPlaybackUi();
                        Radio197096.this.updatePlayPauseButtons(true);
                        if (Radio197096.this.blinkTimer != null && Radio197096.this.currentTimeView != null) {
                            Radio197096.this.blinkTimer.stop();
                            Radio197096.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped resets the bar, time and blinking as Preparing does, but shows play.
                    // The title is blanked unless it already holds the no_track string.
                    case Stopped:
                        if (Radio197096.this.progressBar == null) {
                            Radio197096.this.progressBar = (SeekBar) Radio197096.this.findViewById(R.id.seekbar);
                        }
                        if (Radio197096.this.progressBar != null) {
                            Radio197096.this.progressBar.setProgress(0);
                        }
                        Radio197096.this.setTimeText("0:00");
                        Radio197096.this.updatePlayPauseButtons(false);
                        if (Radio197096.this.blinkTimer != null && Radio197096.this.currentTimeView != null) {
                            Radio197096.this.blinkTimer.stop();
                            Radio197096.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio197096.this.statusText != null && !Radio197096.this.statusText.equals(Radio197096.this.getString(R.string.no_track))) {
                            Radio197096.this.setTrackTitle("");
                            break;
                        }
                        break;
                    default:
                        break;
                }
                // Every state change reruns the cache sync, so the rows' PLAYING, STREAMING,
                // PAUSED and STOPPED marks follow the service. The list is repainted at once, and
                // the sync repaints again if it changes anything.
                Radio197096.this.updateCacheState();
                RecyclerView.Adapter adapter = Radio197096.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            // The position comes from the SEEK_POSITION extra, 0 when it is missing. Without a
            // seek bar only the time text is updated.
            if ("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio197096.this.progressBar == null) {
                    Radio197096.this.progressBar = (SeekBar) Radio197096.this.findViewById(R.id.seekbar);
                }
                if (Radio197096.this.progressBar != null) {
                    int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                    Radio197096.this.progressBar.setProgress(position);
                    Radio197096.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION", 0);
                Radio197096.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. When the service has stopped and the
                // title shows something other than no_track, the incoming text is replaced by an
                // empty one. Example: service stopped, title "Song A", incoming "Song B" gives an
                // empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio197096.this.getString(R.string.no_track);
                } else if (Radio197096.this.audioService != null && Radio197096.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio197096.this.statusText != null && !Radio197096.this.statusText.equals(Radio197096.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Radio197096.this.setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED changes nothing here. An ERROR broadcast that carries a message puts
            // the message in the title slot.
            if (!"com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED".equals(action) && "com.seltetra.radios.de.elsalvador.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio197096.this.setTrackTitle(errorMessage);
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
     * Static, so every instance of this screen shares it; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();
    private static boolean firstRun = true;

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing. It is saved in
     * the instance state and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * -1 until onCreate fills in the default station index. The share fallbacks name the station
     * by it.
     */
    int stationIndex = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Holds bindService's result and is cleared in onStop, so onStop unbinds only a bind that was
     * accepted.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Newest cache sync run. updateCacheState replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The track info fields hold the content of dialog 2. showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation. trackInfoScrollY is the dialog's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3; non-null while a fetch is pending. It is
     * saved in the instance state, and onCreate uses it to choose a zero maxAge for the playlist
     * load.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * URI of a live stream whose info fetch returned nothing. isNewTrackHtml returns false for it,
     * so asking for that stream's info again shows the empty dialog without another fetch.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources describe a playlist that must be loaded or expanded through the
     * playlist manager. It decides loading in onCreate, reloading in onRestart and saving in
     * onStop.
     */
    private boolean playlistExpandable;
    private boolean playFirstOnConnect;
    private boolean retainingConfig;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Ringtone request type and row position, carried through the write-settings screen and the
     * permission request. -1 in both means nothing is pending, and every outcome clears both.
     */
    private int pendingRequestType = -1;
    private int pendingItemId = -1;
    /**
     * The screen's playlist model. The playlist broadcasts replace it, and so does the service's
     * own instance on connect when the contents match, letting the activity and the service share
     * one object.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private CacheSession serviceState;
    /**
     * The control views are looked up lazily by the helpers that use them. onStop drops
     * trackTitleView and progressBar so the next use looks them up again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    private int controlColor = 0xdfffffff;
    private int themedControlColor = 0xdfffffff;
    /**
     * serviceBinding turns true when bindService is called, and serviceBound when the connection
     * arrives. onStop unbinds when either is set, so a bind that has not connected yet is released
     * too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the row context menu entries and the handling of the chosen entry.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareIconVisible = true;
    /**
     * Flipped on each blink tick; the tick applies the current value before flipping it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. The track info runnables use it to reach the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick sets the time view to visible or invisible from blinkVisible and then flips the
     * flag, so the time alternates while playback is paused. Every path that stops the timer also
     * makes the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio197096.this.currentTimeView != null) {
                TextView textView = Radio197096.this.currentTimeView;
                int i;
                if (Radio197096.this.blinkVisible) {
                    i = View.VISIBLE;
                } else {
                    i = View.INVISIBLE;
                }
                textView.setVisibility(i);
                Radio197096.this.blinkVisible = !Radio197096.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position and reposts itself one second later for as long as the service is
     * playing, so the loop ends by itself once playback pauses or stops. A position of -1 shows
     * 0:00. refreshPlaybackUi starts the loop and onStop removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio197096.this.audioService != null) {
                if (Radio197096.this.progressBar != null) {
                    int position = Radio197096.this.audioService.getPosition();
                    if (position != -1) {
                        Radio197096.this.progressBar.setProgress(position);
                        Radio197096.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio197096.this.progressBar.setProgress(position);
                        Radio197096.this.setTimeText("0:00");
                    }
                    if (Radio197096.this.audioService.isPlaying()) {
                        Radio197096.this.progressBar.postDelayed(Radio197096.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = Radio197096.this.audioService.getPosition();
                    if (position != -1) {
                        Radio197096.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio197096.this.setTimeText("0:00");
                    }
                    if (Radio197096.this.audioService.isPlaying()) {
                        Radio197096.this.currentTimeView.postDelayed(Radio197096.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private int displayRotation = -1;
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 when none. It is consumed
     * once, by setupTrackList or onServiceConnected, whichever first finds both the playlist and
     * the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the controls,
     * reconciles the two playlists, and then plays the launch track if one was requested.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through serviceReference, and get() supplies the
            // instance.
            Radio197096.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Radio197096.this.serviceBound = true;
            Radio197096.this.refreshPlaybackUi();

            if (Radio197096.this.audioService != null && Radio197096.this.isPlayingPlaylist() && Radio197096.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio197096.this.blinkTimer != null) {
                    Radio197096.this.blinkTimer.start();
                }
            }

            // When the service holds a non-empty playlist with the same contents, this screen
            // adopts the service's instance, so index changes made by either side are seen by
            // both. A service with no playlist or an empty one is given this screen's. A service
            // on a different non-empty playlist keeps it.
            if (Radio197096.this.playlist != null && Radio197096.this.audioService != null) {
                Playlist currentPlaylist = Radio197096.this.audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (Radio197096.this.playlist.isSameAs(currentPlaylist)) {
                        Radio197096.this.playlist = currentPlaylist;
                        Radio197096.this.audioService.playerType = 3;
                        Radio197096.this.audioService.setAutoPlay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) Radio197096.this.trackList.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    Radio197096.this.audioService.setPlaylist(Radio197096.this.playlist);
                    Radio197096.this.audioService.playerType = 3;
                    Radio197096.this.audioService.setAutoPlay(false);
                }

                if (Radio197096.this.autoPlayTrack >= 0) {
                    // The condition reads stopped OR (paused AND on another playlist). So the
                    // launch track plays when the service is stopped, or paused on some other
                    // playlist. A service paused on this playlist, or already playing, is left as
                    // is, and the request is consumed either way.
                    if (Radio197096.this.audioService.isStopped() || Radio197096.this.audioService.isPaused() && !Radio197096.this.playlist.isSameAs(Radio197096.this.audioService.getPlaylist())) {
                        Radio197096.this.playTrack(Radio197096.this.autoPlayTrack);
                    }
                    Radio197096.this.autoPlayTrack = -1;
                    Radio197096.this.playFirstOnConnect = false;
                } else if (Radio197096.this.playFirstOnConnect) {
                    Radio197096.this.playTrack(0);
                    Radio197096.this.playFirstOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            Radio197096.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it calls mergeFrom and then setCacheFile, with
     * two different file names and in that order, before the first cache sync runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio197096.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Radio197096.this.cacheBound = true;
            Radio197096.this.audioCacheService.mergeFrom("audio_cache.dat");
            Radio197096.this.audioCacheService.setCacheFile("Radio197096_cache.dat");
            Radio197096.this.updateCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheBound is left set, so onStop still unbinds.
            Radio197096.this.audioCacheService = null;
            Radio197096.this.serviceState = null;
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". A remote item gets a space and its uri appended. Without a title the
     * uri alone is used, and with neither the text is empty, so the caller's station-name
     * fallback applies.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, new Object[]{text}) : "";
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Its
     * resultCode is not used; canWriteSettings is read again instead. If it is now granted and a
     * pair is pending, the chain continues to the storage permission step; anything else drops the
     * pair.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingItemId != -1) {
                    requestStoragePermission(this.pendingRequestType, this.pendingItemId);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Records the pending pair and asks for storage permission, or acts at once when it is already
     * granted. The request code is requestType, which
     * onRequestPermissionsResult maps back to the same ringtone type. Request type 3 becomes
     * ringtone type 4, which getRingtoneTypeName names the alarm sound.
     */
    private void requestStoragePermission(int requestType, int itemId) {
        this.pendingRequestType = requestType;
        this.pendingItemId = itemId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK (which is -1, DialogInterface.BUTTON_POSITIVE) requests
            // the permission with pendingRequestType as the request code. Cancel and dismissal
            // clear the pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case -1:
                                ActivityCompat.requestPermissions(Radio197096.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio197096.this.pendingRequestType);
                                return;
                            default:
                                Radio197096.this.pendingRequestType = -1;
                                Radio197096.this.pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio197096.this.pendingRequestType = -1;
                        Radio197096.this.pendingItemId = -1;
                    }
                });
                return;
            }
            // Without a rationale the system request starts at once, and
            // onRequestPermissionsResult finishes the job and clears the pair.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Permission already held, so the item is set now. Any type other than 1, 2 or 3 is
        // ignored, and the pair is cleared either way.
        switch (requestType) {
            case 1:
                setRingtoneOrSound(itemId, 1);
                break;
            case 2:
                setRingtoneOrSound(itemId, 2);
                break;
            case 3:
                setRingtoneOrSound(itemId, 4);
                break;
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingItemId = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON; the answer arrives later
     * as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR. Callers pass 0 or 86400000 ms (24 hours)
     * as the maximum age.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197096.PlaylistManager.action.LOAD", null, this, Radio197096_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197096_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Completion step of a track info fetch. It clears the task and the pending item at once, then
     * builds the dialog fields in a runnable posted to the handler, so the dialogs are changed on
     * the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            final Handler handler = this.handler;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcast;
                    Radio197096.this.removeDialog(3);
                    // No info, or the shared empty instance (compared by identity), gives the
                    // item's title alone and no shoutcast section.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        Radio197096.this.trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Song" give "Station", two
                        // line separators, then "Song", so the song shows below a blank line.
                        if (trackInfo.getSongTitle().length() > 0) {
                            Radio197096.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            Radio197096.this.trackInfoTitle = audioItem.title;
                        }
                        // The shoutcast block has five lines: online or offline depending on
                        // whether status is non-zero, current and unique listeners, peak
                        // listeners, max listeners, and bitrate.
                        shoutcast = Radio197096.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Radio197096.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)}) + lineSeparator + Radio197096.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackInfo.peakListeners)}) + lineSeparator + Radio197096.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackInfo.maxListeners)}) + lineSeparator + Radio197096.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackInfo.bitrate)});
                    }
                    Radio197096.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this dialog.
                    Radio197096.this.trackInfoArtist = "";
                    Radio197096.this.trackInfoAlbum = "";
                    Radio197096.this.trackInfoYear = "";
                    Radio197096.this.trackInfoDescription = audioItem.description;
                    Radio197096.this.trackInfoScrollY = 0;
                    Radio197096.this.showingTrackInfo = true;
                    // The progress dialog is removed first; showDialog(2) then triggers
                    // onPrepareDialog, which copies these fields into the views.
                    Radio197096.this.showDialog(2);
                    // A live stream whose fetch returned nothing is remembered, so the next info
                    // request for it skips the fetch and shows the empty dialog.
                    if (Radio197096.this.isNewTrackHtml(audioItem.uri) && audioItem.type.isLiveStream()
                            && (trackInfo == null || trackInfo == TrackInfo2.empty())) {
                        Radio197096.this.lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the player is on this playlist; play
     * shows otherwise. The two are never visible together.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            int i;
            ImageButton imageButton = this.pauseButton;
            if (showPause) {
                i = View.VISIBLE;
            } else {
                i = View.GONE;
            }
            imageButton.setVisibility(i);
        }
    }

    // The track info helpers call these while they fill the info dialog's fields
    void resetTrackInfo() {
        this.trackInfoTask = null;
    }

    void updateTrackInfoViews() {
        // onPrepareDialog fills the views from the fields; the new info starts at the top
        this.trackInfoScrollY = 0;
    }

    /**
     * True for any non-null URI except the one held in lastBadHtml. Example: with lastBadHtml set
     * to uri X, it returns false for X and true for uri Y.
     */
    private boolean isNewTrackHtml(String uri) {
        return (uri == null || uri.equals(this.lastBadHtml)) ? false : true;
    }

    /**
     * First step of the permission chain. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult continues from there with the stored
     * pair. Any other button, or dismissal, clears the pair.
     */
    private void requestWriteSettingsPermission(int requestType, int itemId) {
        this.pendingRequestType = requestType;
        this.pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.seltetra.radios.de.elsalvador"));
                        Radio197096.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio197096.this.pendingRequestType = -1;
                        Radio197096.this.pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio197096.this.pendingRequestType = -1;
                Radio197096.this.pendingItemId = -1;
            }
        });
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing. Null or
     * empty text is ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * textColor -1 means derive the control color from the toolbar theme's text color; when that
     * theme attribute is missing, controlColor keeps its previous value. themedControlColor starts
     * as controlColor and takes getAccentColor's result when a toolbar theme exists. Only
     * controlColor is applied here: as an SRC_IN tint on play, pause and stop, and as the text
     * color of the title and time.
     */
    private void applyToolbarTheme(int color) {
        int themeAttr;
        if (color == -1) {
            themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        this.themedControlColor = this.controlColor;
        themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.themedControlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), this.controlColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in a fixed order: external storage mounted, playlist present, valid index,
     * not a live stream, and telephony for ringtones only. Only then is the item handed to
     * SetRingtoneService. ringtoneType must be 1, 2 or 4, because the error messages call
     * getRingtoneTypeName, which throws for anything else.
     */
    private void setRingtoneOrSound(int itemId, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(itemId)) {
                    audioItem = this.playlist.getItem(itemId);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated before the view lookup, so the text survives in the saved state
        // even when the title view is not there.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * The playlist's index moves first, even when nothing can be played. The item is read through
     * the adapter, so trackList must already be set up. With an item and a service, the service
     * takes this playlist and gets a play intent carrying the index.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) this.trackList.getAdapter();
        AudioItem item = audioListAdapter != null ? audioListAdapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi read the service's
            // now-playing text again, since it sets the title only while no title view is cached.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // Not yet bound: bind with BIND_AUTO_CREATE. The UI refresh then happens in
                // onServiceConnected.
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Accepts only ringtone type codes 1, 2 and 4; request type 3 is mapped to 4 before it gets
     * here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 4:
                return getString(R.string.alarm_sound);
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, which may be the same
     * object. It stores the mode's name under PLAYLIST_MODE with a synchronous commit, and
     * getPlaylistMode reads that key first, so the stored value drives the next toggle.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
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
     * The service gets the mode through its setter and this playlist through its field. The stored
     * REPEAT_MODE is what every later load or expansion applies.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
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
     * Starts a rebuild of the playlist from resource arrays. A shell playlist goes into the
     * manager's static current playlist before the service starts: this screen's path, AUTOMATIC
     * source, the stored shuffle mode, repeat OFF and this class as owner. The intent passes the
     * four resource array ids and asks for a save after expanding. The result arrives as
     * PLAYLIST_EXPANDED, where the stored repeat mode replaces OFF.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197096.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio197096_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio197096/radio_playlist_416339_432666_197096";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio197096_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILES_RES_ID", R.array.Radio197096_track_files);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio197096_track_titles);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio197096_track_descriptions);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio197096_track_types);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197096_playlist.json");
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use and swapping the
     * playlist into it afterwards. It then reruns the cache sync and restores the scroll position
     * saved by savePlaybackState. When the service is bound, it plays the launch track under the
     * same condition as onServiceConnected.
     */
    private void setupTrackList() {
        if (this.trackList == null) {
            return;
        }
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio197096));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        updateCacheState();
        // getPreferences(0) is this activity's private preference file, the one savePlaybackState
        // writes. listIndex defaults to 0, the top row.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.listLayoutManager != null) {
                this.listLayoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending launch track or play-first request nothing more happens, and
                // playFirstOnConnect keeps its value.
                if (!this.playFirstOnConnect) {
                    return;
                }
                boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
            }
            this.playFirstOnConnect = false;
        }
    }

    /**
     * One private preference file, named after the audio activity, holds PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.seltetra.radios.de.elsalvador.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins. Without one, the current playlist's mode is used, then the service's,
     * then SEQUENTIAL. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getAudioPreferences();
        String name = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = name != null ? Playlist.ShuffleMode.valueOf(name) : null;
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
     * Saves the first fully visible row (0 when none is), plus the playlist's playback state name
     * and current index, into the activity preferences. Nothing is saved before the layout manager
     * exists. onPause and the refresh action call it.
     */
    private void savePlaybackState() {
        if (this.listLayoutManager != null) {
            int firstVisible = this.listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist has the same contents as this screen's,
     * by isSameAs. Most UI updates driven by the service are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * From Android 6.0 (API 23), writing system settings needs a grant the user gives on a
     * settings screen; earlier versions need none.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on a device
     * with no phone radio, gives false, which hides the ringtone menu entry and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Starts the refresh action animation, or remembers to start it once the menu item exists.
    void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshAnimating = pending;
    }

    /**
     * Collapses the refresh action view when the menu exists, and always clears the pending flag,
     * so a start requested before the menu was built is dropped.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Pulls the current state from the service when it plays this playlist. While active, the
     * title is filled only when no title view is cached, and the time shows the position or 0:00.
     * A playing service restarts the one-second progress loop after any queued copy is removed, so
     * only one loop runs. The buttons follow isPlaying in every case.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && isPlayingPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist goes to the manager through its static current playlist before the SAVE intent
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.seltetra.radios.de.elsalvador.Radio197096.PlaylistManager.action.SAVE", null, this, Radio197096_PlaylistManager.class);
        intent.putExtra("com.seltetra.radios.de.elsalvador.PlaylistManager.extra.FILENAME", "Radio197096_playlist.json");
        Radio197096_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The cache service maps the stored file name to a full path. With no cache service, a null or
     * empty name, or no file at that path, the item does not count as cached.
     */
    private boolean isCachedFile(String path) {
        final AudioCacheService cache = this.audioCacheService;
        return cache != null && path != null && path.length() > 0 && new File(cache.getFilePath(path)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service holds exactly the new playlist nothing needs remapping.
                // Otherwise its current index is carried over only when it holds the same content
                // as the new playlist.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is kept when its item is the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first by indexOf and then by URI, and the index is -1 when there is no
                    // current item. Example: service index 3, but its current item sits at 5 in
                    // the new list; indexOf gives 5 and the new playlist is set to 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that did not resolve leaves the new playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service had a playlist that
                // is this instance or has the same contents.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Reached when the service had no playlist, this same instance, or one with the same
            // contents. A service on other content returned early and keeps its playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio197096_activity_title);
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
        // The parent screens' class names come from a resource array.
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

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id names the action and the item id carries the row position;
     * onContextItemSelected switches on the group and uses the item id as the playlist index. An
     * invalid position leaves the menu empty. Group 6 is track info and needs an item, and group 1
     * (ringtone) also needs telephony. Groups 2, 3 and 4 are notification sound, alarm sound and
     * share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int trackIndex;
            RecyclerView.Adapter adapter;
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts playback with player type 3,
                // at the playlist's current index, or at index 0 when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, the service moves the track. Otherwise
                // only the playlist's index moves, and the list repaints to show the new
                // selection.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle follows the stored shuffle mode from getPlaylistMode, not the
                // playlist field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from this
                // playlist's mode, or from OFF without a playlist.
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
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

    /**
     * Routes context menu choices by group id, with the row position as item id. Groups 1 to 3
     * start the permission chain for ringtone, notification or alarm sound, and 4 shares. 6 opens
     * track info; 11 downloads and then auto-plays, 12 only downloads, and 13 cancels a download.
     * 14 and 15 play the row, and 16 and 17 pause and stop the current row. 18 stops it and resets
     * its cache count, and 19 deletes the row's cache entry.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (this.ringtoneAllowed) {
                    // Write-settings permission comes first. The storage permission is requested
                    // only once that is granted, here or after the settings screen returns.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, itemId);
                        break;
                    }
                    requestStoragePermission(1, itemId);
                    break;
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, itemId);
                        break;
                    }
                    requestStoragePermission(2, itemId);
                    break;
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, itemId);
                        break;
                    }
                    requestStoragePermission(3, itemId);
                    break;
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = formatNowPlaying(audioItem);
                            // An item that yields no text is shared as listening to the station's
                            // name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationIndex)});
                            }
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
                    }
                    return true;
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Dialog 3 is the progress dialog. Its onPrepareDialog starts the fetch
                        // for pendingTrack, and showTrackInfo later replaces it with dialog 2.
                        this.pendingTrack = audioItem;
                        showDialog(3);
                        break;
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct.
                        // Otherwise PendingIntent.getService with flags 0 would return an earlier
                        // matching PendingIntent, with stale extras, since extras are not part of
                        // intent matching.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        // The cache service fires this PLAY intent after the download, to play the
                        // row with this playlist id, manager prefix and title. The intent also
                        // carries a pending LOAD intent for the playlist manager.
                        Intent playIntent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_MANAGER_PREFIX", Radio197096_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio197096_PlaylistManager.createLoadIntent(this, "Radio197096_playlist.json");
                        playIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With no bound cache service the request goes out as a DOWNLOAD
                            // intent with AUTOPLAY set; otherwise it goes straight to the bound
                            // service.
                            if (this.audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            } else {
                                this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download without autoplay, sent to the bound cache service, or by
                        // intent when the service is not bound.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        break;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                break;
            case 16:
                // Pause and stop apply only when the service plays this playlist and the row is
                // its current index; otherwise they fall through to the common return.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean removed = false;
                    // The current row is stopped first, then its cache count is set to 0. Any
                    // other row only gets the count reset, which needs the cache service. The list
                    // repaints when something changed.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setCount(this.playlist.getUri(itemId), 0);
                        }
                        removed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setCount(this.playlist.getUri(itemId), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.delete(audioItem.uri);
                        } else {
                            // Delete goes to the bound cache service or, when it is unbound, out
                            // as a DELETE intent.
                            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every group that breaks out of the switch, including those whose conditions failed, ends
        // here and reports the item as handled.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Builds the screen in a fixed order. The controls are inflated from the stub and wired, the
     * list and layout manager set up, saved state restored and the launch track read; then the
     * playlist is obtained. Loading through the manager happens only when it is not already busy,
     * so a recreated screen waits for the running load or expansion instead of starting another.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio197096_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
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

        this.trackList = (RecyclerView) findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.listLayoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.listLayoutManager);

        if (this.stationIndex == -1) {
            this.stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean restoringTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The bundle keys match those written by onSaveInstanceState, including LastBad7Html,
            // and StartProgressWhenActionReady, which restores refreshAnimating.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // A recreated screen does not start the launch track again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstOnConnect = false;

        if (Radio197096_PlaylistManager.isLoading(this)) {
            // A fresh screen recomputes whether the playlist is expandable, while a recreated one
            // keeps the restored flags. The animation is shown only while the manager is
            // expanding.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio197096_track_types, R.array.Radio197096_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio197096_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio197096_track_types, R.array.Radio197096_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // maxAge is 0 when the track info dialog is up or being restored, and 86400000 ms
                // (24 hours) otherwise. The answer arrives as a broadcast.
                long maxAge = (this.showingTrackInfo || restoringTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no manager is built synchronously from the four resource
                // arrays, with the same settings expandPlaylist uses, and the list is set up at
                // once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio197096/radio_playlist_416339_432666_197096";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Radio197096_track_files, R.array.Radio197096_track_titles, R.array.Radio197096_track_descriptions, R.array.Radio197096_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                this.playlist = loadedExpander.build();
                setupTrackList();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTheme to derive the control color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The info view is inflated once, when the dialog is first created, and kept so
                // onPrepareDialog and onSaveInstanceState can reach its child views. OK and cancel
                // both clear showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio197096.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio197096.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // Cancelling the progress dialog cancels the running info task, drops the pending
                // item and removes the dialog, so a later request builds a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio197096.this.trackInfoTask != null) {
                            Radio197096.this.trackInfoTask.cancel(true);
                            Radio197096.this.trackInfoTask = null;
                            Radio197096.this.pendingTrack = null;
                            Radio197096.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is always shown as an action.
        if (this.shareIconVisible) {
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
        // The refresh item exists only for expandable playlists. A start requested before the menu
        // was built is applied now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels an in-flight info fetch, then drops the pending item and the service reference.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // handled stays true when the item is handled here; false hands the item to super.
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Share prefers the service: its now-playing text unless that is empty or equals
            // no_track, followed by the current item's URI when that item is remote. Without an
            // active service it formats the playlist's current item, and with no text at all it
            // names the station. Example: now-playing "Song" on a remote item gives the
            // listening_to text for "Song", a space, then the URI.
            case R.id.share:
                String string = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        string = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (string.length() > 0) {
                            string = string + " ";
                        }
                        string = string + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string = formatNowPlaying(this.playlist.getCurrentItem());
                }
                if (string.length() == 0) {
                    string = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationIndex)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string);
                startActivity(intent);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            // The shuffle and repeat items change the mode without a toast. The shuffle items
            // always go on to super because handled is set false; the repeat items do so only when
            // there is no playlist.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (!super.onOptionsItemSelected(menuItem)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause stores the scroll position, playback state and current index, for
        // setupTrackList to restore.
        savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        View line;
        TextView textView;
        // Dialog 2 is filled from the track info fields. Each of artist, album, year, shoutcast
        // and description shows its heading, divider and text only when its field is non-empty,
        // and a missing title shows track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(this.trackInfoTitle);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                    return;
                }
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(this.trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting defers the scroll until the new text has been laid out,
                        // restoring the offset saved before recreation; showTrackInfo sets the
                        // offset to 0 for new info.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio197096.this.trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrack, with a task picked by item kind. Live
            // streams use StreamInfoTask, assets use AssetInfoTask on an asset descriptor, and
            // anything else uses RemoteInfoTask. Each task is kept in trackInfoTask so that
            // cancelling the dialog can stop it.
            final AudioItem audioItem = this.pendingTrack;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream remembered in lastBadHtml is not fetched again; the empty info
                    // dialog is shown at once.
                    if (isNewTrackHtml(audioItem.uri)) {
                        this.pendingTrack = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio197096TrackInfoLoadListener(this, audioItem));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                this.pendingTrack = audioItem;
                TrackInfoCallback callback = new TrackInfoLoadCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and uri "song.mp3" open "music/song.mp3"; a null
                        // or empty folder opens the uri as given.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio197096ShowTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Nothing to fetch, so the progress dialog is removed in a posted runnable, after this
            // prepare call returns, and a toast says so.
            if (this.handler != null) {
                this.handler.post(new Radio197096TrackInfoFailureRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the request types from requestStoragePermission. Only the first
        // grant result is checked. The pending pair is cleared in
        // every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from stopped, an expandable playlist is refreshed according to the manager's
        // last status. EXPANDED expands again, SAVED reloads with a 24-hour maximum age, and any
        // other status does nothing.
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio197096_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks a configuration-change retain; onPause clears it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is written only when set; otherwise onCreate reads it back as null.
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise the key is
        // left out and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The player service is bound, with the START action and player type 3, only when it is
        // neither bound nor binding, so repeated onStart calls do not stack binds.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.seltetra.radios.de.elsalvador.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the cache state of the playlist's tracks
        if (!this.cacheBound) {
            // cacheBound keeps bindService's return, so a refused bind is tried again on the next
            // onStart and is never unbound.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered on the local broadcast manager only when its field is null.
        // onStop unregisters it and clears the field, so registration is paired with the visible
        // period.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.seltetra.radios.de.elsalvador.Radio197096.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197096.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.seltetra.radios.de.elsalvador.Radio197096.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Redraws the controls from the service when one is already bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (this.playlistExpandable && !Radio197096_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The running cache sync is cancelled before the cache service is unbound.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The progress loop and the blinking stop here, with the time view left visible.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        // onServiceConnected starts the blinking again after onStart binds again.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        // These views are dropped so they are looked up again after a restart.
        // stopRefreshAnimation also clears any pending animation start.
        this.trackTitleView = null;
        this.progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no toolbar color, and the controls' background is left unchanged. textColor goes
        // to applyToolbarTheme, where -1 means derive the color from the theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout supplied to the base activity.
        setContentView(R.layout.audio_main);
    }
}
