/*
 * Exercises AudioCacheService through its intent actions against a local StubStreamServer,
 * recording every local broadcast of its DOWNLOADED, ALREADY_IN_CACHE, ERROR and DELETED actions
 * in broadcasts. AsyncTasks run inline and runStartedServices runs each started IntentService in
 * turn, so a test sees a service's results as soon as the call that started it returns. Each test
 * first sets a cache file and runs the loader that starts, before downloading.
 */
package com.seltetra.radios.de.elsalvador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Downloads through AudioCacheService's DOWNLOAD action from the stand-in stream server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra key the service reads or writes; the key names are appended to it.
     */
    private static final String EXTRA = "com.seltetra.radios.de.elsalvador.extra.";

    private StubStreamServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StubStreamServer(0); // a free port: other builds may hold 8090
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.seltetra.radios.de.elsalvador.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.seltetra.radios.de.elsalvador.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.seltetra.radios.de.elsalvador.AudioCache.broadcast.ERROR");
        filter.addAction("com.seltetra.radios.de.elsalvador.AudioCache.broadcast.DELETED");
        // With the default category the filter also matches broadcasts that carry it; those
        // without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Background work of AsyncTasks then runs on the calling thread, and their results arrive
        // at the next main-looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the services that were started (loader, downloader, saver) the way the system would. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // Drains the queue of started services, including any that a service started while it ran.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                // Only IntentServices are run, by handleIntent on this thread; any other started
                // service is just taken off the queue.
                Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent();
            }
            // Delivers what the service posted to the main thread, broadcasts included, before the
            // next one runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void download(String uri) throws Exception {
        controller.withIntent(new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 1);
        runStartedServices();
    }

    private Intent lastBroadcast(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            // Newest first, matched on the action's last part, so a later broadcast of the same
            // kind wins.
            if (broadcasts.get(i).getAction().endsWith(action)) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + action + " broadcast");
    }

    @Test
    public void downloadedTrackIsCachedSavedFoundAgainAndDeleted() throws Exception {
        String uri = server.baseUrl() + "/files/track1.mp3";
        service.setCacheFile("Download_cache.dat");
        // Runs the loader that setCacheFile started, before any download.
        runStartedServices();

        download(uri);

        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        String path = service.getPath(uri);
        assertEquals(path, service.getFilePath(service.getItem(uri).fileName));
        // The same path comes from the service's lookups and from the DOWNLOADED broadcast.
        assertEquals(path, lastBroadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The track is fetched again straight from the server: read returning -1 after the file's
        // length of bytes shows the server sent exactly as many bytes as were cached, and they
        // must match.
        try (InputStream served = new URL(uri).openStream()) {
            byte[] expected = new byte[(int) new File(path).length()];
            new java.io.DataInputStream(served).readFully(expected);
            assertEquals(-1, served.read());
            assertArrayEquals(expected, Files.readAllBytes(new File(path).toPath()));
        }

        // Asked again, the track is served from the cache
        download(uri);
        assertEquals(path, lastBroadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // A cache hit puts up no foreground notification.
        assertNull(shadowOf(service).getLastForegroundNotification());

        // Saved to the cache file, and read back from it
        controller.withIntent(new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
        runStartedServices();
        // Read back through AudioCacheLoader directly, not through the service.
        AudioCacheMap loaded = AudioCacheLoader.load(app, "Download_cache.dat");
        assertTrue(loaded.isDownloaded(uri));
        assertEquals(path, loaded.getPath(uri));

        controller.withIntent(new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DELETE")
                .putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 3);
        // Only the main looper is idled for DELETE before its results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, lastBroadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void downloadEndingAfterAFileSwitchIsRecordedInItsOwnFile() throws Exception {
        String uri = server.baseUrl() + "/files/sample.mp3";
        service.setCacheFile("First_cache.dat");
        runStartedServices();
        controller.withIntent(new Intent("com.seltetra.radios.de.elsalvador.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 1);
        // The cache file is switched while the download is queued but not yet run, so it finishes
        // under Second_cache.dat.
        service.setCacheFile("Second_cache.dat");

        runStartedServices();

        // The finished download is not in the current map, yet First_cache.dat records it and the
        // file is at its default path.
        assertFalse(service.contains(uri));
        assertEquals(AudioCacheMap.createPath(uri), lastBroadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(AudioCacheLoader.load(app, "First_cache.dat").isDownloaded(uri));
        assertTrue(new File(AudioCacheMap.createPath(uri)).exists());
    }

    @Test
    public void sharedCacheFileIsMergedOnceIntoTheCurrentOne() throws Exception {
        String uri = server.baseUrl() + "/files/track3.mp3";
        AudioCacheMap shared = new AudioCacheMap(null);
        // A separate cache file marks the track downloaded at its default path.
        shared.setPath(uri, AudioCacheMap.createPath(uri));
        shared.setDownloaded(uri, true);
        AudioCacheSaver.save(app, "Shared_cache.dat", shared);
        service.setCacheFile("Merge_cache.dat");
        runStartedServices();
        // A state set before the merge, which the merged entry must keep.
        service.setState(uri, CacheItem.CacheState.PLAYING);

        service.mergeFrom("Shared_cache.dat");
        runStartedServices();

        assertTrue(service.isDownloaded(uri));
        assertEquals(AudioCacheMap.createPath(uri), service.getPath(uri));
        assertEquals(CacheItem.CacheState.PLAYING, service.getItem(uri).state);
        // Merging deletes the shared file, so a second merge starts no service.
        assertFalse(app.getFileStreamPath("Shared_cache.dat").exists());
        service.mergeFrom("Shared_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedDownloadIsReportedAsError() throws Exception {
        String uri = server.baseUrl() + "/files/no-such-track.mp3";
        service.setCacheFile("Failed_cache.dat");
        runStartedServices();

        download(uri);

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.isDownloaded(uri));
        // The server answers 404 for the unknown file and the message carries that code; FILE
        // carries the URI.
        assertTrue(lastBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(uri, lastBroadcast("ERROR").getStringExtra(EXTRA + "FILE"));
        assertFalse(new File(AudioCacheMap.createPath(uri)).exists());
        // Neither the file nor a .part from the failed download remains.
        assertFalse(new File(AudioCacheMap.createPath(uri) + ".part").exists());

        // A web page is not taken for audio
        String page = server.baseUrl() + "/83064/7.html";
        // The status page 7.html is served as HTML, and the error names the content type as the
        // reason.
        download(page);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertEquals("Unacceptable content-type.", lastBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(new File(AudioCacheMap.createPath(page)).exists());
    }
}
