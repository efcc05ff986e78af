package com.seltetra.radios.de.elsalvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The reference station, opened from the start screen as a user opens it, with its services bound. */
@RunWith(RobolectricTestRunner.class)
public class Radio83064Test {

    private static final String STREAM = "http://localhost:8090/83064/stream";

    private Application app;
    private ServiceController<AudioService> audio;
    private AudioCacheService cache;
    private Radio83064 screen;

    @Before
    public void openTheStationFromTheStartScreen() throws Exception {
        StubStreamServer.ensureStarted();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ListView stations = (ListView) main.findViewById(android.R.id.list);
        int row = Arrays.asList(main.getResources().getStringArray(R.array.stations)).indexOf("83064");
        stations.performItemClick(stations.getAdapter().getView(row, null, stations), row, row);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Radio83064.class.getName(), started.getComponent().getClassName());
        screen = Robolectric.buildActivity(Radio83064.class, started).setup().visible().get();
        runStartedServices();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Hands the services the screen started to them: its playlist manager, and AudioService. */
    private void runStartedServices() {
        idle(200);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(200)) {
            String service = intent.getComponent().getClassName();
            if (service.equals(Radio83064_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Radio83064_PlaylistManager.class, intent).create().handleIntent();
            } else if (service.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        runStartedServices();
    }

    /** Long-presses a row, as a user opens its context menu, and returns the menu's entries. */
    private List<String> openContextMenu(int position) {
        row(position).performLongClick();
        idle(100);
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) entries.getItemAtPosition(i)).getTitle()));
        }
        return titles;
    }

    private void chooseFromContextMenu(String title) {
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) entries.getItemAtPosition(i)).getTitle()))) {
                entries.performItemClick(entries.getChildAt(i), i, i);
            }
        }
        idle(100);
    }

    private String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    @Test
    public void opensWithItsTitleAndListsItsExpandedPlaylist() {
        assertEquals("Station 83064", String.valueOf(screen.getSupportActionBar().getTitle()));
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Station 83064 live", text(row(0), R.id.audio_list_row_title));
        // The remote playlist's stream, as the stand-in server lists it
        assertEquals("Station 83064 Live", text(row(1), R.id.audio_list_row_title));
    }

    @Test
    public void playPauseAndStopDriveTheAudioServiceOnTheStationsStream() {
        row(0).performClick();
        runStartedServices();
        AudioService service = audio.get();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(STREAM, service.getCurrentItem().uri);
        assertEquals("Station 83064 live", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        tap(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeAndShow() {
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getPlaylist().repeatMode);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheStreamServersStatus() {
        openContextMenu(0);
        chooseFromContextMenu("Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String title = text(info.getWindow().getDecorView(), R.id.title_text);
        String status = text(info.getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(title, title.startsWith("Station 83064 live") && title.endsWith("Station 83064 Live"));
        assertTrue(status, status.startsWith("Status: online"));
        assertTrue(status, status.matches("(?s).*Listeners: \\d+ \\(\\d+ unique\\).*Max listeners: 100.*"));
        assertTrue(status, status.endsWith("Bitrate: 128 kbps"));
    }

    @Test
    public void shareSendsTheListeningToText() {
        row(0).performClick();
        runStartedServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Station 83064 live " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuOffersTrackInfoAndShareAndShareSendsTheTrack() {
        assertEquals(Arrays.asList("Track info", "Share"), openContextMenu(1));
        chooseFromContextMenu("Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Station 83064 Live " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cacheServiceIsBoundAndFollowsThePlayingTrack() {
        row(0).performClick();
        runStartedServices();
        assertEquals(CacheItem.CacheState.STREAMING, cache.getItem(STREAM).state);
        tap(R.id.pause);
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItem(STREAM).state);
    }

    @Test
    public void refreshMakesTheManagerExpandAndSaveThePlaylist() {
        File saved = new File(screen.getFilesDir(), "Radio83064_playlist.json");
        assertTrue(saved.delete());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals("com.seltetra.radios.de.elsalvador.Radio83064.PlaylistManager.action.EXPAND", expand.getAction());
        runStartedServices();
        assertEquals(PlaylistStatus.SAVED, Radio83064_PlaylistManager.readStatus(screen));
        assertTrue(saved.exists());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
