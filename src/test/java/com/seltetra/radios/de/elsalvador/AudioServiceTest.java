/*
 * Drives AudioService with intents as a screen would and checks its state, position, notification
 * and broadcasts. Each of the three URIs is registered with ShadowMediaPlayer as 10000 ms long
 * with 100 ms to prepare, so idle advances playback by a known amount, and the receiver records
 * STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED broadcasts in order. The second test plays a track of
 * a playlist the service does not hold: it starts the manager's load and waits until
 * AudioService.onPlaylistLoaded hands over the playlist with that id.
 */
package com.seltetra.radios.de.elsalvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The service as a screen drives it: actions in, state and broadcasts out. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ACTION = "com.seltetra.radios.de.elsalvador.audio.action.";
    private static final String EXTRA = "com.seltetra.radios.de.elsalvador.extra.";

    private Context context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private final List<String> states = new ArrayList<String>();
    private final List<String> titles = new ArrayList<String>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        for (String name : new String[] {"a", "b", "c"}) {
            // MediaInfo takes the duration, 10000 ms, and the preparation delay, 100 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(name)), new ShadowMediaPlayer.MediaInfo(10000, 100));
        }
        IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.broadcast.STATE_CHANGED");
        filter.addAction("com.seltetra.radios.de.elsalvador.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // A broadcast with a STATE extra is a state change; any other is a now-playing
                // text.
                if (intent.hasExtra(EXTRA + "STATE")) {
                    states.add(intent.getStringExtra(EXTRA + "STATE"));
                } else {
                    titles.add(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
                }
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    private static String uri(String name) {
        // These URIs are only keys for the shadow media player.
        return "http://localhost:8090/files/" + name + ".mp3";
    }

    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(id, id);
        // The notification's content intent opens this class, as checked after the first PLAY.
        b.ownerClassName = "com.seltetra.radios.de.elsalvador.Radio83064";
        b.expand(new String[] {uri("a"), uri("b"), uri("c")}, new String[] {"A", "B", "C"}, new String[0], new String[] {"FILE", "FILE", "FILE"});
        return b.build();
    }

    private void send(String action, int track) {
        Intent intent = new Intent(ACTION + action, null, context, AudioService.class);
        // -1 sends no TRACK_INDEX, so PLAY resumes and NEXT or STOP act on the current track.
        if (track != -1) {
            intent.putExtra(EXTRA + "TRACK_INDEX", track);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playPauseResumeNextStopAndTheEndOfTheList() {
        Playlist list = playlist("p1");
        service.setPlaylist(list);
        send("PLAY", 1);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        // 200 ms is past the 100 ms preparation.
        idle(200);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("B", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(context.getString(R.string.audio_manager_notification_channel), n.getChannelId());
        assertEquals("com.seltetra.radios.de.elsalvador.Radio83064", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        idle(2000);
        send("PAUSE", -1);
        int position = service.getPosition();
        assertEquals(true, service.isPaused());
        idle(3000);
        // The position stays put while paused, and resuming starts from it.
        assertEquals(position, service.getPosition());
        send("PLAY", -1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(position, service.getPosition());

        send("NEXT", -1);
        idle(200);
        assertEquals("C", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        send("STOP", -1);
        assertEquals(true, service.isStopped());
        assertEquals(-1, service.getPosition());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // The last track plays to its end: with repeat off, playback stops there.
        send("PLAY", 2);
        // 100 ms of preparation plus 10000 ms of play: at 11000 ms C has ended.
        idle(11000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(2, list.getCurrentIndex());
        // Under ALL_TRACKS it goes on with the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        // 100 ms preparing C, 10000 ms playing it, 100 ms preparing A: at 10200 ms A is playing.
        idle(10200);
        assertEquals("A", service.getCurrentItem().title);
        assertEquals(true, service.isPlaying());
        // Each PLAY of a track and each NEXT pass through Preparing before Playing; STOP and the
        // end of C with repeat off each give Stopped.
        assertEquals("[Preparing, Playing, Paused, Playing, Preparing, Playing, Stopped, Preparing, Playing, Stopped, "
                + "Preparing, Playing, Preparing, Playing]", states.toString());
        // One text per track started: B, C after NEXT, C for each PLAY of track 2, then A after
        // the wrap.
        assertEquals("[B, C, C, C, A]", titles.toString());
    }

    @Test
    public void trackOfAnotherPlaylistPlaysOnceItsManagerHasLoadedIt() {
        service.setPlaylist(playlist("p1"));
        Intent load = Radio83064_PlaylistManager.createLoadIntent(context, "Radio83064_playlist.json");
        Intent play = new Intent(ACTION + "PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", "p2").putExtra(EXTRA + "TITLE", "Saved C")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        // The service asked the manager to load the playlist, and waits.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals(true, service.isStopped());

        // A playlist whose id is not the awaited one is ignored.
        AudioService.onPlaylistLoaded(playlist("p3"));
        idle(200);
        assertEquals("p1", service.getPlaylist().id);
        AudioService.onPlaylistLoaded(playlist("p2"));
        idle(200);
        assertEquals("p2", service.getPlaylist().id);
        assertEquals("C", service.getCurrentItem().title);
        // The TITLE extra becomes the now-playing text, in place of the track's own title.
        assertEquals("Saved C", service.getNowPlayingText());
        assertEquals(true, service.isPlaying());

        // A screen that takes over playback cancels a waiting track.
        send("STOP", -1);
        controller.withIntent(play.putExtra(EXTRA + "PLAYLIST_ID", "p4")).startCommand(0, 2);
        // Auto-play is turned off before the awaited playlist arrives, and p2 stays in place.
        service.setAutoPlay(false);
        AudioService.onPlaylistLoaded(playlist("p4"));
        idle(200);
        assertEquals("p2", service.getPlaylist().id);
    }
}
