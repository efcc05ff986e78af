/*
 * Runs the IntentServices Radio83064_PlaylistManager and Radio197022_PlaylistManager synchronously
 * and records their local broadcasts under both action prefixes. Each manager keeps its playlist
 * in a static slot: expandIntent and otherExpandIntent put a skeleton there before EXPAND, which
 * fills it from the station's resource arrays, fetching remote entries from StubStreamServer, and
 * can save it to a file; LOAD reads that file back within a maximum age. tearDown empties both
 * slots so no test sees another's playlist. CANCEL goes through onStartCommand before
 * onHandleIntent runs the work, and the last two tests hand the result to an AudioService waiting
 * for that playlist.
 */
package com.seltetra.radios.de.elsalvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** The reference station's manager (and Radio197022's) loading, expanding, saving and cancelling its playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the reference manager's actions and broadcasts; lastAction strips it.
     */
    private static final String PREFIX = "com.seltetra.radios.de.elsalvador.Radio83064.PlaylistManager.";
    /**
     * Extra keys carry this prefix for both managers.
     */
    private static final String EXTRA = "com.seltetra.radios.de.elsalvador.PlaylistManager.extra.";
    /**
     * File name in the app's files directory that EXPAND saves to and LOAD reads.
     */
    private static final String FILE = "Radio83064_playlist.json";
    /** A station of another group, whose manager is written differently. */
    private static final String OTHER = "com.seltetra.radios.de.elsalvador.Radio197022.PlaylistManager.";

    private Context context;
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private StubStreamServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Every broadcast of both managers is kept in arrival order; tests look at the first or
        // the last one.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter("broadcast.PLAYLIST_LOADED", "broadcast.PLAYLIST_NOT_LOADED", "broadcast.PLAYLIST_SAVED",
                "broadcast.PLAYLIST_EXPANDED", "broadcast.ERROR"));
        // The station's remote playlist, where its resources point: the stand-in stream server.
        server = StubStreamServer.ensureStarted();
    }

    @After
    public void tearDown() {
        // The slots are static, so they outlive each test unless emptied here.
        Radio83064_PlaylistManager.setCurrentPlaylist(null);
        Radio197022_PlaylistManager.setCurrentPlaylist(null);
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter f = new IntentFilter();
        for (String a : actions) {
            f.addAction(PREFIX + a);
            // Each action under both prefixes, so one receiver hears both managers.
            f.addAction(OTHER + a);
        }
        f.addCategory(Intent.CATEGORY_DEFAULT);
        return f;
    }

    private Intent expandIntent() {
        // As Radio83064.expandPlaylist sends it, with the skeleton playlist in the static slot.
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(context);
        skeleton.name = "Radio83064/radio_playlist_416339_432666_83064";
        // The skeleton carries only a name; EXPAND fills its tracks from the arrays given by the
        // extras.
        Radio83064_PlaylistManager.setCurrentPlaylist(skeleton.build());
        // SAVE_AFTER_EXPANDING with FILENAME makes the manager write FILE once expanded.
        return new Intent(PREFIX + "action.EXPAND", null, context, Radio83064_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio83064_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio83064_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio83064_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio83064_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent otherExpandIntent() {
        // As Radio197022.expandPlaylist sends it, without saving.
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(context);
        skeleton.name = "Radio197022/radio_playlist_416339_432666_197022";
        Radio197022_PlaylistManager.setCurrentPlaylist(skeleton.build());
        // No FILENAME or SAVE_AFTER_EXPANDING is given, so nothing is written.
        return new Intent(OTHER + "action.EXPAND", null, context, Radio197022_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio197022_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio197022_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio197022_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio197022_track_types);
    }

    private Intent loadIntent(long maxAge) {
        // MAX_AGE_MILLISECS bounds how old FILE may be; 0 lifts the bound.
        return new Intent(PREFIX + "action.LOAD", null, context, Radio83064_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private void run(Intent intent) {
        // handleIntent runs onHandleIntent on this thread; idling then delivers the broadcasts
        // posted to the main thread.
        Robolectric.buildIntentService(Radio83064_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastAction() {
        // Only Radio83064 broadcasts give a clean suffix here, as OTHER is one character longer.
        return broadcasts.get(broadcasts.size() - 1).getAction().substring(PREFIX.length());
    }

    @Test
    public void expandSavesAndLoadReadsItBack() {
        run(expandIntent());
        // Expanding is reported before saving.
        assertEquals("broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(PREFIX.length()));
        assertEquals("broadcast.PLAYLIST_SAVED", lastAction());
        // The status is also kept where readStatus finds it from the application context.
        assertEquals(PlaylistStatus.SAVED, Radio83064_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        // The expanded playlist is taken from the manager's static slot, where EXPAND left it.
        Playlist expanded = Radio83064_PlaylistManager.getCurrentPlaylist();
        // The live stream and the file stay; the .pls gives way to the stream it lists.
        assertEquals(3, expanded.size());
        assertEquals("http://localhost:8090/83064/stream", expanded.getUri(0));
        // Item 1, from the .pls, takes the URI of the stream it lists and the LIVE_STREAM type.
        assertEquals("Station 83064 Live", expanded.getItem(1).title);
        assertEquals("http://localhost:8090/83064/stream", expanded.getUri(1));
        assertEquals(AudioItem.Type.LIVE_STREAM, expanded.getItem(1).type);
        assertEquals(AudioItem.Type.FILE, expanded.getItem(2).type);

        // Emptied so that LOAD has to read FILE.
        Radio83064_PlaylistManager.setCurrentPlaylist(null);
        run(loadIntent(Radio83064_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS));
        assertEquals("broadcast.PLAYLIST_LOADED", lastAction());
        Playlist loaded = Radio83064_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.id, loaded.id);
        // Same id and same contents; the id also travels in the PLAYLIST_LOADED broadcast.
        assertEquals(true, loaded.matches(expanded));
        assertEquals(expanded.id, broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void staleMissingAndBrokenFilesAreNotLoaded() throws Exception {
        run(loadIntent(Radio83064_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS));
        // No file exists yet, so the status is NOT_FOUND.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("NOT_FOUND", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));

        run(expandIntent());
        File file = new File(context.getFilesDir(), FILE);
        // setLastModified back-dates FILE to twice the default maximum age, so LOAD rejects it as
        // STALE and broadcasts PLAYLIST_NOT_LOADED.
        file.setLastModified(System.currentTimeMillis() - 2 * Radio83064_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
        Radio83064_PlaylistManager.setCurrentPlaylist(null);
        run(loadIntent(Radio83064_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("STALE", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
        // A maximum age of 0 takes the file however old it is.
        run(loadIntent(0));
        assertEquals("broadcast.PLAYLIST_LOADED", lastAction());

        OutputStream out = new FileOutputStream(file);
        // A JSON array that never closes.
        out.write("{\"tracks\": [".getBytes("UTF-8"));
        out.close();
        Radio83064_PlaylistManager.setCurrentPlaylist(null);
        run(loadIntent(0));
        // A file that holds no playlist fails without throwing: the status is ERROR_LOADING.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("ERROR_LOADING", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
        // A failed load leaves the slot empty.
        assertNull(Radio83064_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsExpandingAndUnreachablePlaylistIsLeftOut() {
        Intent expand = expandIntent();
        IntentServiceController<Radio83064_PlaylistManager> controller =
                Robolectric.buildIntentService(Radio83064_PlaylistManager.class, expand).create();
        // CANCEL reaches the manager before the EXPAND is handled, and the EXPAND is then handed
        // straight to onHandleIntent, so the expansion ends as CANCELLED_EXPANDING.
        controller.get().onStartCommand(new Intent(PREFIX + "action.CANCEL", null, context, Radio83064_PlaylistManager.class), 0, 1);
        controller.get().onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("broadcast.ERROR", broadcasts.get(0).getAction().substring(PREFIX.length()));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // A cancelled expansion writes no file.
        assertEquals(false, new File(context.getFilesDir(), FILE).exists());

        // With the server down the .pls can't be fetched: it is dropped and two items remain, the
        // live stream and the file.
        server.stop();
        run(expandIntent());
        Playlist expanded = Radio83064_PlaylistManager.getCurrentPlaylist();
        assertNotNull(expanded);
        assertEquals(2, expanded.size());
        assertEquals(AudioItem.Type.LIVE_STREAM, expanded.getItem(0).type);
        assertEquals(AudioItem.Type.FILE, expanded.getItem(1).type);
    }

    @Test
    public void cancelBeforeExpandingIsReportedOnceAndStays() {
        Intent expand = otherExpandIntent();
        // The same cancel-first order as above, for the manager written differently.
        Radio197022_PlaylistManager manager = Robolectric.buildIntentService(Radio197022_PlaylistManager.class, expand).create().get();
        manager.onStartCommand(new Intent(OTHER + "action.CANCEL", null, context, Radio197022_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();
        // The one broadcast is the cancellation; nothing else follows it.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The cancellation is kept as the manager's status as well.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio197022_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aTrackWaitingForItsPlaylistPlaysFromTheExpandedOne() {
        // Created before the PLAY so it can wait for the playlist the expansion produces.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        Intent expand = otherExpandIntent();
        // The load the service would start; only EXPAND is run below, so the playlist reaches the
        // service from the expansion.
        Intent load = Radio197022_PlaylistManager.createLoadIntent(context, "Radio197022_playlist.json");
        // A track of the playlist, here the .pls, waits until the manager hands that playlist over.
        audio.withIntent(new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, context, AudioService.class)
                .putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", 1)
                .putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", Radio197022_PlaylistManager.getCurrentPlaylist().id)
                .putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE))).startCommand(0, 1);
        // Expansion keeps the skeleton's id, which is the id the waiting PLAY named.
        Robolectric.buildIntentService(Radio197022_PlaylistManager.class, expand).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // The service takes the very object in the manager's slot.
        assertSame(Radio197022_PlaylistManager.getCurrentPlaylist(), audio.get().getPlaylist());
        // Track 1, the .pls, plays as the stream it lists.
        assertEquals("http://localhost:8090/197022/stream", audio.get().getCurrentItem().uri);
        audio.destroy();
    }

    @Test
    public void aTrackWaitingForItsPlaylistDoesNotPlayFromACancelledLoad() {
        // Expanding saves FILE; its id is kept and the slot emptied, so only a LOAD could bring
        // the playlist back.
        run(expandIntent());
        String id = Radio83064_PlaylistManager.getCurrentPlaylist().id;
        Radio83064_PlaylistManager.setCurrentPlaylist(null);
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // A maximum age of 0, so the file's age can't be why the load fails.
        Intent load = loadIntent(0);
        audio.withIntent(new Intent("com.seltetra.radios.de.elsalvador.audio.action.PLAY", null, context, AudioService.class)
                .putExtra("com.seltetra.radios.de.elsalvador.extra.TRACK_INDEX", 0)
                .putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_ID", id)
                .putExtra("com.seltetra.radios.de.elsalvador.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE))).startCommand(0, 1);
        // The load is cancelled while it runs: the service hears of no playlist and plays nothing.
        Radio83064_PlaylistManager manager = Robolectric.buildIntentService(Radio83064_PlaylistManager.class, load).create().get();
        // CANCEL comes in before the LOAD is handled.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, context, Radio83064_PlaylistManager.class), 0, 1);
        // The LOAD is then handled, already cancelled.
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        // The load ends as CANCELLED_LOADING.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Radio83064_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        // The waiting PLAY got no playlist, so the service holds none.
        assertNull(audio.get().getPlaylist());
        audio.destroy();
    }
}
