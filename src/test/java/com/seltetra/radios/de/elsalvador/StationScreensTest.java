/*
 * Runs once per station id found in the stations resource file and drives that station's screen
 * through a StationDriver, the way a user would. The main test follows a fixed path: the title and
 * the three list rows, then the context menu's track info and share, then playback, the options
 * menu and the shuffle and repeat indicators, then a refresh that expands and saves the playlist
 * again, and finally reopening the screen from the notification. Two shorter tests check that
 * service bindings are released when the screen stops early and that a downloaded file stays
 * cached. Each test puts its driver in the field that the @After method closes.
 */
package com.seltetra.radios.de.elsalvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every station on the start screen, opened from it as a user opens it, through the jobs of its screen: each lists
 * a live stream, a remote playlist (expanded into the stream it lists) and a tagged file on the stand-in server.
 * While a track plays, the now-playing notification opens the station's screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreensTest {

    /** The ids of R.array.stations, read from its resource file. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
    public static List<Object[]> stations() throws Exception {
        // The path is relative, so the tests must run with the module directory as the working
        // directory.
        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/stations.xml")), StandardCharsets.UTF_8);
        List<Object[]> ids = new ArrayList<Object[]>();
        // Only items made of digits alone count; for example, <item>83064</item> yields "83064",
        // which the runner names Radio83064.
        for (Matcher m = Pattern.compile("<item>(\\d+)</item>").matcher(xml); m.find(); ) {
            // Each parameter array holds one String, which matches the constructor's single String
            // parameter.
            ids.add(new Object[] {m.group(1)});
        }
        return ids;
    }

    private final String id;
    private StationDriver station;

    public StationScreensTest(String id) {
        this.id = id;
    }

    @After
    public void leaveTheScreen() {
        // This runs after every test, including a failed one, so the screen and its services are
        // closed before the next instance starts.
        station.close();
    }

    @Test
    public void opensListsPlaysSharesShowsTrackInfoAndRefreshes() throws Exception {
        station = new StationDriver(id);
        AndromoActivity screen = station.screen;
        String name = "Station " + id;

        // Its title, and its playlist with the remote playlist expanded into the stream it lists
        assertEquals(name, String.valueOf(screen.getSupportActionBar().getTitle()));
        // There are three rows: the live stream, the stream that the remote playlist lists, and
        // the file on the server.
        assertEquals(3, station.list().getAdapter().getItemCount());
        assertEquals(name + " live", StationDriver.text(station.row(0), R.id.audio_list_row_title));
        // The capital "Live" comes from the remote playlist's own title for the stream, not from
        // the station's list.
        assertEquals(name + " Live", StationDriver.text(station.row(1), R.id.audio_list_row_title));
        assertEquals(name + " file", StationDriver.text(station.row(2), R.id.audio_list_row_title));

        // The context menu: track info from the stream server's status page, and share
        assertEquals(Arrays.asList("Track info", "Share"), station.openContextMenu(0));
        station.chooseFromContextMenu("Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String title = StationDriver.text(info.getWindow().getDecorView(), R.id.title_text);
        String status = StationDriver.text(info.getWindow().getDecorView(), R.id.shoutcast_text);
        // The dialog title starts with the row's title and ends with the title from the stream
        // server's status page.
        assertTrue(title, title.startsWith(name + " live") && title.endsWith(name + " Live"));
        assertTrue(status, status.startsWith("Status: online"));
        // (?s) lets .* run across line breaks, so the listener figures may sit on separate lines
        // of the dialog text.
        assertTrue(status, status.matches("(?s).*Listeners: \\d+ \\(\\d+ unique\\).*Max listeners: 100.*"));
        assertTrue(status, status.endsWith("Bitrate: 128 kbps"));
        info.dismiss();
        // The dialog is removed so the next Track info request builds a new dialog with the file's
        // fields.
        station.screen.removeDialog(2);
        // A file's track info: its tags, as the stand-in server wrote them (Radio135463 shows a file without them)
        assertEquals(Arrays.asList("Track info", "Share"), station.openContextMenu(2));
        station.chooseFromContextMenu("Track info");
        View file = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Station 135463 lists a file without tags, so its artist, album and year fields must be
        // empty strings.
        boolean tagged = !id.equals("135463");
        assertEquals(name + " file", StationDriver.text(file, R.id.title_text));
        assertEquals(tagged ? "Stand-in Server" : "", StationDriver.text(file, R.id.artist_text));
        assertEquals(tagged ? "Stand-in Files" : "", StationDriver.text(file, R.id.album_text));
        assertEquals(tagged ? "2024" : "", StationDriver.text(file, R.id.year_text));
        assertEquals("A file on the station's server", StationDriver.text(file, R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();
        // Row 1 is the expanded playlist entry, so the share text carries its "Live" title and the
        // same stream address.
        station.openContextMenu(1);
        station.chooseFromContextMenu("Share");
        assertEquals("Listening to " + name + " Live " + station.stream,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Play, share what plays, pause, play and stop, with the cache following the track
        station.row(0).performClick();
        // This runs the services the click started, so the audio service has handled the play
        // request before its state is read.
        station.runStartedServices();
        AudioService service = station.audio.get();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(station.stream, service.getCurrentItem().uri);
        assertEquals(name + " live", StationDriver.text(screen.getWindow().getDecorView(), R.id.track_title));
        // While the live stream plays, the cache lists it as STREAMING.
        assertEquals(CacheItem.CacheState.STREAMING, station.cache.getItem(station.stream).state);
        // The now-playing notification's intent must point back at this screen's class.
        assertEquals(screen.getClass().getName(), station.notificationIntent().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + name + " live " + station.stream, share.getStringExtra(Intent.EXTRA_TEXT));
        station.tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // After a pause, the play button is visible again so playback can resume.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        station.tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        station.tap(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // The options menu's track, shuffle and repeat items, then the shuffle and repeat indicators
        for (int option : new int[] {R.id.goto_current_track, R.id.shuffle_mode_on, R.id.shuffle_mode_off,
                R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off}) {
            // All six options stay visible after playback stops.
            assertTrue(station.optionsMenu().findItem(option).isVisible());
        }
        station.chooseOption(R.id.goto_current_track);
        // With playback stopped, going to the current track only shows a toast.
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        station.chooseOption(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        station.chooseOption(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        station.chooseOption(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        station.chooseOption(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        station.chooseOption(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        // Each tap on the shuffle indicator toggles the mode, here SEQUENTIAL to SHUFFLE and back,
        // and a toast reports the new mode.
        station.tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        station.tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // Starting from OFF, the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to
        // OFF.
        station.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        station.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        station.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // Refresh: the manager expands the playlist again and saves it, keeping the chosen repeat mode
        station.chooseOption(R.id.repeat_mode_all);
        File saved = new File(screen.getFilesDir(), "Radio" + id + "_playlist.json");
        // The saved file must exist before it is deleted; if it exists again after refresh, the
        // refresh saved it.
        assertTrue(saved.delete());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // peek leaves the EXPAND service request queued, so runStartedServices can still run it.
        assertTrue(shadowOf(station.app).peekNextStartedService().getAction().endsWith("EXPAND"));
        station.runStartedServices();
        assertEquals(PlaylistStatus.SAVED, station.managerStatus());
        assertTrue(saved.exists());
        assertEquals(3, station.list().getAdapter().getItemCount());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

        // Played again, the notification opens the station's screen, which loads the saved playlist; paused
        // there, the notification still opens it
        station.row(0).performClick();
        station.runStartedServices();
        // The notification's intent is opened as a new activity, and it must resolve to the same
        // screen class.
        AndromoActivity reopened = station.open(station.notificationIntent());
        assertEquals(screen.getClass(), reopened.getClass());
        reopened.findViewById(R.id.pause).performClick();
        // Without running the started services, the pause would not reach the audio service.
        station.runStartedServices();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals(screen.getClass().getName(), station.notificationIntent().getComponent().getClassName());
    }

    @Test
    public void leftBeforeItsServicesConnectTheScreenKeepsNoBindingAndBindsAgain() throws Exception {
        station = new StationDriver(id);
        // This is the baseline count, taken after the driver's own screen has bound its services.
        int bound = shadowOf(station.app).getBoundServiceConnections().size();

        // The second screen stops before its services connect, so the count must equal the
        // baseline; no binding may be left behind.
        ActivityController<AndromoActivity> again = station.build(station.screen.getIntent()).create().start().stop();
        assertEquals(bound, shadowOf(station.app).getBoundServiceConnections().size());
        again.restart();
        // After a restart, the screen binds two services, adding two connections.
        assertEquals(bound + 2, shadowOf(station.app).getBoundServiceConnections().size());
        again.stop().destroy();
    }

    @Test
    public void aDownloadedTrackStaysCachedOnMobileData() throws Exception {
        // Robolectric's device is on mobile data, not on Wi-Fi; its storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        station = new StationDriver(id);
        // Row 2 is the file, so its uri is the one the cache downloads.
        String file = ((AudioListAdapter) station.list().getAdapter()).getItem(2).uri;
        station.cache.download(file);
        // This runs the download service so the file is in the cache before the check.
        station.runStartedServices();
        assertTrue(station.cache.isDownloaded(file));

        // Playing brings the screen's cache states up to date
        station.row(0).performClick();
        station.runStartedServices();
        assertTrue(station.cache.isDownloaded(file));
    }
}
