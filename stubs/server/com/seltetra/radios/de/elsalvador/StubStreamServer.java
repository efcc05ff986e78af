/*
 * STAND-IN for the stations' stream server (a classic SHOUTCAST-style server), which can't be had here.
 * Written from the app's callers; it runs on this machine only, on localhost, and does the server's work
 * with its own state (no canned answers):
 *   GET /<id>/stream         station <id>'s live stream: generated silent MP3 frames (128 kbit/s, 44.1 kHz),
 *                            paced in real time for stubs.streamSeconds seconds (default 300), or until the
 *                            client leaves; the client counts as a listener while it is connected.
 *   GET /<id>/7.html         the status page that StreamInfoTask reads (the stream address with "7.html" in
 *                            place of its last path segment): "current,status,peak,max,unique,bitrate,title"
 *                            in the body; status 1 (online), max from stubs.maxListeners (default 100).
 *   GET /<id>/playlist.pls   remote playlists of expandable stations, listing http://localhost:<port>/<id>/stream
 *   GET /<id>/playlist.m3u
 *   GET /files/<name>.mp3    a small generated MP3 with ID3v2.3 tags (title <name>) for each name in stubs.files
 *                            (comma-separated, default "sample,track1,track2,track3"); other names get a 404.
 * Port: 8090, or the system property stubs.port.
 * Tests: StubStreamServer.ensureStarted() (starts it once on stubs.port, returns it), then stop(); or, where no
 * station resource is read, new StubStreamServer(0) on a free port (other builds on the machine may hold 8090),
 * with baseUrl() and streamUrl(id) for its addresses.
 * Alone: mvn -B -q test-compile && java -cp target/test-classes com.seltetra.radios.de.elsalvador.StubStreamServer
 */
package com.seltetra.radios.de.elsalvador;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubStreamServer {
    static final int BITRATE = 128;
    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLES_PER_FRAME = 1152;
    /** One MPEG-1 layer III frame, 128 kbit/s, 44.1 kHz, mono, all side info zero: it decodes to silence. */
    private static final byte[] FRAME = new byte[144 * BITRATE * 1000 / SAMPLE_RATE];
    static {
        FRAME[0] = (byte) 0xFF; FRAME[1] = (byte) 0xFB; FRAME[2] = (byte) 0x90; FRAME[3] = (byte) 0xC0;
    }
    private static final Pattern STATION = Pattern.compile("/(\\d+)/(stream|7\\.html|playlist\\.pls|playlist\\.m3u)");
    private static final Pattern FILE = Pattern.compile("/files/([^/]+)\\.mp3");
    private static StubStreamServer running;

    /** Listener figures of one station. */
    static final class Station {
        final String id;
        int current;
        int peak;
        final Map<InetAddress, Integer> addresses = new HashMap<>();

        Station(String id) { this.id = id; }

        String title() { return "Station " + id + " Live"; }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "stub-stream-server");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Station> stations = new HashMap<>();
    private final int maxListeners = Integer.getInteger("stubs.maxListeners", 100);
    private final int streamSeconds = Integer.getInteger("stubs.streamSeconds", 300);
    private final List<String> files = Arrays.asList(System.getProperty("stubs.files", "sample,track1,track2,track3").split(","));

    StubStreamServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the server on stubs.port (8090) unless it runs already, and returns it. */
    public static synchronized StubStreamServer ensureStarted() throws IOException {
        if (running == null)
            running = new StubStreamServer(Integer.getInteger("stubs.port", 8090));
        return running;
    }

    public synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
        synchronized (StubStreamServer.class) {
            if (running == this)
                running = null;
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://localhost:" + port(); }

    /** Station <id>'s live stream address. */
    public String streamUrl(String id) { return baseUrl() + "/" + id + "/stream"; }

    private synchronized Station station(String id) {
        Station station = stations.get(id);
        if (station == null)
            stations.put(id, station = new Station(id));
        return station;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher station = STATION.matcher(path);
            Matcher file = FILE.matcher(path);
            if (station.matches()) {
                Station s = station(station.group(1));
                switch (station.group(2)) {
                    case "stream": stream(exchange, s); break;
                    case "7.html": send(exchange, 200, "text/html", statusPage(s)); break;
                    case "playlist.pls":
                        send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + streamUrl(s.id)
                                + "\nTitle1=" + s.title() + "\nLength1=-1\nVersion=2\n");
                        break;
                    default:
                        send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + s.title() + "\n" + streamUrl(s.id) + "\n");
                }
            } else if (file.matches() && files.contains(file.group(1))) {
                send(exchange, 200, "audio/mpeg", mp3(file.group(1)));
            } else {
                send(exchange, 404, "text/html", "<html><body>404 Not Found</body></html>");
            }
        } finally {
            exchange.close();
        }
    }

    private String statusPage(Station s) {
        synchronized (this) {
            return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + s.current + ",1," + s.peak + ","
                    + maxListeners + "," + s.addresses.size() + "," + BITRATE + "," + s.title() + "</body></html>";
        }
    }

    private void stream(HttpExchange exchange, Station s) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", s.title());
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            s.current++;
            s.peak = Math.max(s.peak, s.current);
            s.addresses.merge(address, 1, Integer::sum);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            long frames = (long) streamSeconds * SAMPLE_RATE / SAMPLES_PER_FRAME;
            long start = System.nanoTime();
            for (long i = 0; i < frames; i++) {
                out.write(FRAME);
                out.flush();
                // real time, after a first second sent at once
                long ahead = i * SAMPLES_PER_FRAME * 1000L / SAMPLE_RATE - 1000 - (System.nanoTime() - start) / 1000000;
                if (ahead > 0)
                    Thread.sleep(ahead);
            }
        } catch (IOException | InterruptedException clientLeftOrStopped) {
            // the listener is gone
        } finally {
            synchronized (this) {
                s.current--;
                if (s.addresses.merge(address, -1, Integer::sum) == 0)
                    s.addresses.remove(address);
            }
        }
    }

    /** ID3v2.3 tag (title, artist, album, year) and two seconds of silent frames. */
    static byte[] mp3(String name) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[][] tags = {{"TIT2", name}, {"TPE1", "Stand-in Server"}, {"TALB", "Stand-in Files"}, {"TYER", "2024"}};
        for (String[] tag : tags) {
            byte[] text = tag[1].getBytes(StandardCharsets.ISO_8859_1);
            frames.write(tag[0].getBytes(StandardCharsets.ISO_8859_1), 0, 4);
            int size = text.length + 1;
            frames.write(new byte[] {(byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8), (byte) size, 0, 0, 0}, 0, 7);
            frames.write(text, 0, text.length);
        }
        int size = frames.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (size >>> 21 & 0x7F), (byte) (size >>> 14 & 0x7F),
                (byte) (size >>> 7 & 0x7F), (byte) (size & 0x7F)}, 0, 10);
        out.write(frames.toByteArray(), 0, size);
        for (int i = 0; i < 2 * SAMPLE_RATE / SAMPLES_PER_FRAME; i++)
            out.write(FRAME, 0, FRAME.length);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head)
            exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws IOException {
        StubStreamServer server = args.length > 0 ? new StubStreamServer(Integer.parseInt(args[0])) : ensureStarted();
        System.out.println("Stand-in stream server on " + server.baseUrl());
    }
}
