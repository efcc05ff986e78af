package com.seltetra.radios.de.elsalvador;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** Rules of stations 83062 to 89269 that differ from the reference station's. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Stations83062To89269Test {

    /** The screens that remember a stream whose status page could not be had. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[] {"83066"}, new Object[] {"89266"}, new Object[] {"89268"});
    }

    private final String id;
    private StationDriver station;

    public Stations83062To89269Test(String id) {
        this.id = id;
    }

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
    public void aStreamWhoseStatusFailedIsNotAskedAgain() throws Exception {
        station = new StationDriver(id);
        StubStreamServer.ensureStarted().stop();
        assertEquals("Station " + id + " live", trackInfoTitle());

        // The server is back, but the screen shows the stream's own title without asking it
        StubStreamServer.ensureStarted();
        assertEquals("Station " + id + " live", trackInfoTitle());
    }
}
