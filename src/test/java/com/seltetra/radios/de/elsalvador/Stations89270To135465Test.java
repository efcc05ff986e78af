package com.seltetra.radios.de.elsalvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Where a screen of stations 89270 to 135465 shows a tagged file's track info otherwise than Radio83064 does. */
@RunWith(RobolectricTestRunner.class)
public class Stations89270To135465Test {

    private static final String FILE = "http://localhost:8090/files/track1.mp3";

    private StationDriver station;

    @After
    public void leaveTheScreen() {
        station.close();
    }

    /** Opens the station from the start screen, has its manager hand it a list of one tagged file, and opens that file's track info. */
    private View fileTrackInfo(String id) throws Exception {
        station = new StationDriver(id);
        Playlist files = new Playlist.PlaylistExpander("Radio" + id + "/files", null).expand(new String[] {FILE}, new String[] {"File"}, new String[] {"A tagged file"}, new String[] {"FILE"}).build();
        Class.forName(getClass().getPackage().getName() + ".Radio" + id + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, files);
        LocalBroadcastManager.getInstance(station.app).sendBroadcast(
                new Intent("com.seltetra.radios.de.elsalvador.Radio" + id + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        station.idle(100);
        station.openContextMenu(0);
        station.chooseFromContextMenu("Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("File", StationDriver.text(info.getWindow().getDecorView(), R.id.title_text));
        return info.getWindow().getDecorView();
    }

    @Test
    public void station135463ShowsAFileWithoutItsTags() throws Exception {
        View info = fileTrackInfo("135463");
        assertNotEquals(View.VISIBLE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A tagged file", StationDriver.text(info, R.id.description_text));
    }
}
