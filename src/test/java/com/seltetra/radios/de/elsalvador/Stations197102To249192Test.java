package com.seltetra.radios.de.elsalvador;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Rules of stations 197102 to 249192 that differ from the reference station's. */
@RunWith(RobolectricTestRunner.class)
public class Stations197102To249192Test {

    private StationDriver station;

    @After
    public void leaveTheScreen() throws Exception {
        station.close();
        StubStreamServer.ensureStarted();
    }

    private String trackInfoTitle() {
        station.openContextMenu(0);
        station.chooseFromContextMenu("Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        String title = StationDriver.text(info.getWindow().getDecorView(), R.id.title_text);
        // Robolectric prepares a dialog only when it is created: remove it, so the next one shows anew
        station.screen.removeDialog(2);
        return title;
    }

    @Test
    public void station249189DoesNotAskAStreamAgainWhoseStatusFailed() throws Exception {
        station = new StationDriver("249189");
        StubStreamServer.ensureStarted().stop();
        assertEquals("Station 249189 live", trackInfoTitle());

        // The server is back, but the screen shows the stream's own title without asking it
        StubStreamServer.ensureStarted();
        assertEquals("Station 249189 live", trackInfoTitle());
    }
}
