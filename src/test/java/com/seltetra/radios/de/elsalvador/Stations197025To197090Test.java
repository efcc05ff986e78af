package com.seltetra.radios.de.elsalvador;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Rules of the stations 197025 to 197090 that differ from Radio83064: Radio197028 and Radio197031 name
 * their playlist by the screen's class (Radio83064 by its path), through the manager's expansion too.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Stations197025To197090Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[] {"197028"}, new Object[] {"197031"});
    }

    private final String id;
    private StationDriver station;

    public Stations197025To197090Test(String id) {
        this.id = id;
    }

    @After
    public void leaveTheScreen() {
        station.close();
    }

    @Test
    public void playlistIsNamedByTheScreensClassThroughARefresh() throws Exception {
        station = new StationDriver(id);
        station.row(0).performClick();
        station.runStartedServices();
        AudioService service = station.audio.get();
        assertEquals(station.screen.getClass().getName(), service.getPlaylist().id);

        shadowOf(station.screen).clickMenuItem(R.id.refresh);
        station.runStartedServices();
        assertEquals(station.screen.getClass().getName(), service.getPlaylist().id);
    }
}
