/*
 * Tests the three background tasks that fetch track info: StreamInfoTask reads a stream's status
 * page, AssetInfoTask reads ID3 tags from a local file descriptor, and RemoteInfoTask reads them
 * from a URL. Each test gets its own StubStreamServer on a free port, started before the test and
 * stopped after it. Both listeners append what they receive to the shared results list. finish()
 * waits for a task's background work and then idles the main looper, so the callbacks have run
 * before any assertion reads the list.
 */
package com.seltetra.radios.de.elsalvador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubStreamServer server;
    /**
     * onLoaded adds one entry and onError adds two; the tag callback adds one entry, which may be
     * null.
     */
    private final List<Object> results = new ArrayList<>();

    private final StreamInfoTask.AudioLoadListener statusListener = new StreamInfoTask.AudioLoadListener() {
        @Override
        public void onLoaded(TrackInfo2 info) {
            results.add(info);
        }

        @Override
        public void onError(String html, int reason) {
            // The reason goes in before the page, and the index checks below depend on that order.
            results.add(reason);
            results.add(html);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = new StubStreamServer(0); // a free port: other builds may hold 8090
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits for the executed task's background work, then runs its result on the main thread. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Waits at most 30 seconds and throws a TimeoutException past that. Idling the looper runs
        // the callbacks posted to the main thread; without it the list stays empty.
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusComesFromItsServer() throws Exception {
        // Reading from the stream keeps one listener connected while the status is asked, so
        // current, peak and unique listeners all come out as 1.
        try (InputStream listening = new URL(server.streamUrl("83064")).openStream()) {
            listening.read(new byte[1024]);
            finish(new StreamInfoTask(statusListener).execute(server.streamUrl("83064")));
        }
        assertEquals(1, results.size());
        TrackInfo2 info = (TrackInfo2) results.get(0);
        // The fields are listed in the order the status page writes them: current, status, peak,
        // max, unique, bitrate, and the title last.
        assertArrayEquals(new int[] {1, 1, 1, 100, 1, 128}, new int[] {info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
        assertEquals("Station 83064 Live", info.getSongTitle());
    }

    @Test
    public void pageThatIsNoStatusPageIsAnErrorWithItsReason() throws Exception {
        String noBody = "ICY 404 Resource Not Found";
        String noStatusLine = "<html><body><h1>Welcome</h1></body></html>";
        HttpServer pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pages.createContext("/a/7.html", exchange -> reply(exchange, noBody));
        pages.createContext("/b/7.html", exchange -> reply(exchange, noStatusLine));
        pages.start();
        try {
            String root = "http://localhost:" + pages.getAddress().getPort();
            // The status address replaces the last path segment with 7.html, so "/a/;stream.mp3"
            // asks /a/7.html, and /c/7.html has no handler and gets a 404.
            finish(new StreamInfoTask(statusListener).execute(root + "/a/;stream.mp3"));
            finish(new StreamInfoTask(statusListener).execute(root + "/b/stream"));
            finish(new StreamInfoTask(statusListener).execute(root + "/c/stream"));
        } finally {
            pages.stop(0);
        }
        // Each failed task yields three entries: the reason, the page, and then a loaded result
        // with the shared empty TrackInfo2.
        assertEquals(9, results.size());
        assertEquals(StreamInfoTask.ERROR_NOT_STATUS_PAGE, results.get(0));
        assertEquals(noBody, results.get(1));
        assertEquals(StreamInfoTask.ERROR_BAD_STATUS_LINE, results.get(3));
        assertEquals(noStatusLine, results.get(4));
        assertEquals(StreamInfoTask.ERROR_UNREACHABLE, results.get(6));
        for (int i = 2; i < 9; i += 3)
            assertSame(TrackInfo2.empty(), results.get(i));
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String page) throws java.io.IOException {
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private final TrackInfoCallback tagCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            results.add(info);
        }
    };

    /**
     * Each call removes the result it added, which leaves the list empty for the next read.
     */
    private TrackInfo readAsset(byte[] mp3) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), mp3);
        finish(new AssetInfoTask(tagCallback).execute(new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())));
        return (TrackInfo) results.remove(0);
    }

    @Test
    public void assetTagsAreReadFromId3v2AndElseId3v1() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // The TDRC date "2019-05-01" must come out as the year "2019" alone.
        String[][] tags = {{"TIT2", "Canción"}, {"TPE1", "Banda"}, {"TALB", "Álbum"}, {"TDRC", "2019-05-01"}, {"TCON", "Cumbia"}};
        for (String[] tag : tags) {
            byte[] text = tag[1].getBytes(StandardCharsets.UTF_8);
            frames.write(tag[0].getBytes(StandardCharsets.ISO_8859_1));
            // The size counts the text plus the one byte written just before it.
            frames.write(new byte[] {0, 0, 0, (byte) (text.length + 1), 0, 0, 3});
            frames.write(text);
        }
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        // The tag size is split into 7-bit groups across two bytes, which assumes fewer than 16384
        // bytes; here the frames take 19+16+17+21+17 = 90 bytes, giving 0 and 90.
        mp3.write(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, (byte) (frames.size() >> 7), (byte) (frames.size() & 0x7F)});
        frames.writeTo(mp3);
        mp3.write(new byte[2000]);
        TrackInfo info = readAsset(mp3.toByteArray());
        assertArrayEquals(new String[] {"Canción", "Banda", "Álbum", "2019", "Cumbia"},
                new String[] {info.title, info.artist, info.album, info.year, info.genre});

        // 2128 = 2000 + 128, so the old-style tag fills the last 128 bytes: "TAG", then title at
        // offset 3, artist at 33, album at 63 (left empty) and year at 93.
        byte[] v1 = new byte[2128];
        String[] fields = {"TAG", "Old Song", "Old Band", "", "1987"};
        int[] offsets = {0, 3, 33, 63, 93};
        for (int i = 0; i < fields.length; i++)
            System.arraycopy(fields[i].getBytes(StandardCharsets.ISO_8859_1), 0, v1, 2000 + offsets[i], fields[i].length());
        info = readAsset(v1);
        assertArrayEquals(new String[] {"Old Song", "Old Band", "", "1987"}, new String[] {info.title, info.artist, info.album, info.year});

        // Zero bytes with no tag at either end make the callback receive null.
        assertNull(readAsset(new byte[2000]));
    }

    @Test
    public void remoteTagsAreReadFromTheFilesUrl() throws Exception {
        finish(new RemoteInfoTask(tagCallback).execute(server.baseUrl() + "/files/sample.mp3"));
        // unknown is not among the server's files, so the 404 leads to a null result.
        finish(new RemoteInfoTask(tagCallback).execute(server.baseUrl() + "/files/unknown.mp3"));
        TrackInfo info = (TrackInfo) results.get(0);
        assertArrayEquals(new String[] {"sample", "Stand-in Server", "Stand-in Files", "2024"},
                new String[] {info.title, info.artist, info.album, info.year});
        assertNull(results.get(1));
    }
}
