/*
 * Plays a station's playlist with a single MediaPlayer at a time. Commands arrive as start intents
 * in onStartCommand or as calls from bound screens. Each track change goes through play, which
 * releases the old player, prepares a new one asynchronously and leaves the start to onPrepared.
 * setState is where the state changes: it copies the state onto the playlist, broadcasts it, runs
 * the position ticker while playing, and keeps the service in the foreground with its notification
 * unless stopped. Playlist managers reach the running service through the static onPlaylistLoaded,
 * which moves the work to the main thread.
 */
package com.seltetra.radios.de.elsalvador;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a station's playlist with MediaPlayer: files, assets and live streams. Screens bind to it
 * to read its state and send it the actions below; it tells them what happens through local
 * broadcasts and shows what plays in a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public static final String ACTION_START = "com.seltetra.radios.de.elsalvador.audio.action.START";
    public static final String ACTION_PLAY = "com.seltetra.radios.de.elsalvador.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.seltetra.radios.de.elsalvador.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.seltetra.radios.de.elsalvador.audio.action.STOP";
    public static final String ACTION_NEXT = "com.seltetra.radios.de.elsalvador.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.seltetra.radios.de.elsalvador.audio.action.PREVIOUS";
    public static final String ACTION_SEEK = "com.seltetra.radios.de.elsalvador.audio.action.SEEK";

    public static final String BROADCAST_STATE_CHANGED = "com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.seltetra.radios.de.elsalvador.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.seltetra.radios.de.elsalvador.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.seltetra.radios.de.elsalvador.broadcast.ERROR";

    public static final String EXTRA_STATE = "com.seltetra.radios.de.elsalvador.extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = "com.seltetra.radios.de.elsalvador.extra.PLAYER_TYPE";
    public static final String EXTRA_TRACK_INDEX = "com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX";
    public static final String EXTRA_SEEK_POSITION = "com.seltetra.radios.de.elsalvador.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.seltetra.radios.de.elsalvador.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.seltetra.radios.de.elsalvador.extra.ERROR_MESSAGE";
    public static final String EXTRA_TITLE = "com.seltetra.radios.de.elsalvador.extra.TITLE";
    public static final String EXTRA_PLAYLIST_ID = "com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The same ID on every call, so startForeground replaces the one notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * While playing, the position is broadcast once per second.
     */
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The running service, for the managers' static calls. */
    private static AudioService instance;

    /** The screen's player type, sent back with each state change. */
    public int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText;
    /** Whether a prepared track starts; a pause while preparing clears it. */
    private boolean startWhenPrepared;
    /** A track to play once the manager has loaded the playlist that holds it. */
    private boolean autoPlay;
    private String autoPlayPlaylistId;
    private int autoPlayTrack = -1;
    private String autoPlayTitle;

    private Handler handler;
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker stops re-posting itself as soon as the state is no longer Playing.
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        // Cleared in onDestroy only by this same instance, so a late destroy of an older instance
        // leaves a newer one reachable.
        instance = this;
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind intent without the extra keeps the player type set before.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // An intent that is null or has no action does nothing, and START_NOT_STICKY keeps the
            // system from recreating the service after it is killed.
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // The track is restarted only if next moved the playlist; when there is no next track,
            // nothing changes.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_SEEK.equals(action)) {
            if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
                // A seek is ignored while preparing or stopped.
                player.seekTo(intent.getIntExtra(EXTRA_SEEK_POSITION, 0));
            }
        }
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // For example, a request naming playlist "b" while the service holds "a" starts a load of
        // "b" instead of playing.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The track is on a playlist the service does not hold: have its manager load it,
            // and play the track when onPlaylistLoaded hands it over.
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load != null) {
                autoPlay = true;
                autoPlayPlaylistId = playlistId;
                autoPlayTrack = index;
                autoPlayTitle = intent.getStringExtra(EXTRA_TITLE);
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent will never deliver the playlist, so the waiting
                    // track is dropped.
                    autoPlay = false;
                }
            }
            // A request for another playlist that comes without a load intent is ignored.
            return;
        }
        // While paused, PLAY with no index or with the current index resumes where the track
        // stopped; any other index starts that track from its beginning.
        if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
            resume();
        } else {
            // With no index the current track is started again; with no playlist, -1 reaches play,
            // which reports that there is no track.
            play(index != -1 || playlist == null ? index : playlist.getCurrentIndex());
        }
    }

    /** Starts the given track of the playlist from its beginning. */
    private void play(int index) {
        // The old player is released first, and its late callbacks are then ignored by the mp !=
        // player checks.
        releasePlayer();
        // Playing directly cancels any track that waits for a playlist to load.
        autoPlay = false;
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.audio_error_no_track));
            return;
        }
        // The current index is set before the broadcasts, so receivers that read the playlist
        // already see the new track.
        playlist.setCurrentIndex(index);
        setNowPlayingText(item.title != null && !item.title.isEmpty() ? item.title : item.uri);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has returned by now, so the descriptor is closed at once.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Set before prepareAsync, so a pause that arrives during preparation can still clear
            // it.
            startWhenPrepared = true;
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.audio_error_cannot_play, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced or released are ignored.
        if (mp != player) {
            return;
        }
        if (startWhenPrepared) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            // A pause during preparation leaves the track ready in Paused, and a later PLAY
            // resumes it through onPlay.
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // If no track follows, playback stops and the finished track stays current.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The item is read before release so that the message can name the failed track.
        AudioItem item = getCurrentItem();
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.audio_error_cannot_play, item != null ? item.title : ""));
        // Returning true tells MediaPlayer the error is handled, so onCompletion does not follow
        // it.
        return true;
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // Pausing during preparation only clears the flag, and onPrepared then ends in Paused
            // without starting.
            startWhenPrepared = false;
        }
    }

    private void resume() {
        // Reached only from onPlay in the Paused state, where the player is prepared.
        player.start();
        setState(PlaybackState.Playing);
    }

    /** Stops and lets go of the player; the playlist stays, at the same track. */
    public void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        if (playlist != null) {
            // The state is copied before the equality check, so the playlist that the list rows
            // read always carries the current state.
            playlist.playbackState = newState;
        }
        if (state == newState) {
            return;
        }
        state = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // The ticker is removed on every change and posted again only for Playing, so no more than
        // one runs.
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            handler.post(positionTicker);
        }
        if (newState == PlaybackState.Stopped) {
            // true also removes the notification.
            stopForeground(true);
        } else {
            // Calling startForeground again with the same ID updates the notification's icon and
            // buttons for the new state.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
        // While stopped there is no notification, and a new title does not bring it back.
        if (state != PlaybackState.Stopped) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Notification buildNotification() {
        String channel = getString(R.string.audio_manager_notification_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created on every build, and Android keeps a single channel for each
            // ID.
            nm.createNotificationChannel(new NotificationChannel(channel,
                    getString(R.string.audio_manager_notification_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Preparing counts as playing, so during buffering the notification offers pause and stays
        // ongoing.
        boolean playing = state == PlaybackState.Playing || state == PlaybackState.Preparing;
        // A tap opens the screen that owns the playlist, marked fromNotification; a playlist with
        // no owner gets no tap action.
        PendingIntent screen = playlist == null || playlist.ownerClassName == null ? null
                : PendingIntent.getActivity(this, 0, new Intent().setClassName(this, playlist.ownerClassName)
                        .putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, channel)
                .setContentIntent(screen)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.title : null)
                .setOngoing(playing)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_previous), action(ACTION_PREVIOUS))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_pause : R.string.audio_play), action(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next), action(ACTION_NEXT))
                .setDeleteIntent(action(ACTION_STOP))
                .build();
    }

    private PendingIntent action(String action) {
        // Every action uses request code 0; the intents differ in their action, so each
        // PendingIntent stays separate.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** A manager has loaded a playlist: play the track that waited for it. */
    public static void onPlaylistLoaded(Playlist loaded) {
        // Read once into a local, so the check and the call both use the same instance.
        AudioService service = instance;
        if (service != null && loaded != null) {
            service.playlistArrived(loaded);
        }
    }

    /**
     * A manager has expanded a playlist; it passes the expanded playlist, which becomes its
     * current one. A track that waited for it plays from it.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /** Runs on the manager's thread; the player is handled on the main thread. */
    private void playlistArrived(final Playlist loaded) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the playlist named by the waiting request is taken, and any other loaded
                // playlist is ignored.
                if (autoPlay && loaded.id != null && loaded.id.equals(autoPlayPlaylistId)) {
                    // An invalid stored index, such as -1, falls back to the playlist's current
                    // track.
                    int index = loaded.isValidIndex(autoPlayTrack) ? autoPlayTrack : loaded.getCurrentIndex();
                    AudioItem item = loaded.getItem(index);
                    if (item != null && item.type == AudioItem.Type.PLAYLIST) {
                        // autoPlay stays set here, so a later playlist with the same ID, such as
                        // its expanded version, can still start the track.
                        return;
                    }
                    setPlaylist(loaded);
                    play(index);
                    // The request's title is shown only if play got past its failure cases.
                    if (autoPlayTitle != null && state != PlaybackState.Stopped) {
                        setNowPlayingText(autoPlayTitle);
                    }
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist. The same playlist in another version takes over the track
     * that plays; another playlist stops playback first.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == playlist) {
            return;
        }
        if (playlist != null && !playlist.isSameAs(newPlaylist)) {
            stopPlayback();
        } else if (playlist != null && newPlaylist != null && newPlaylist.getCurrentIndex() == -1) {
            newPlaylist.setCurrentIndex(newPlaylist.indexOf(playlist.getCurrentItem()));
        }
        playlist = newPlaylist;
        if (playlist != null) {
            // The new playlist takes the service's state at once, so its rows show it before the
            // next state change.
            playlist.playbackState = state;
        }
    }

    /** False cancels a track that waits to play once its playlist is loaded. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing, paused, or on the way to playing. */
    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // True for a live stream or a remote playlist, and only while not stopped.
        return isActive() && item != null && item.type.isStream();
    }

    public boolean hasTrack() {
        return getCurrentItem() != null;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The position in the track in ms, or -1 with nothing to play. */
    public int getPosition() {
        // Reported only while Playing or Paused; during preparation the position is -1 like when
        // stopped.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    /** The title of what plays. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Screens build their command intents from these names rather than from the constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
