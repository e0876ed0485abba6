/*
 * Reads the whole MP3 into memory once, takes the bitrate from its first layer III frame header
 * and the title from its ID3v2 tag, falling back to the file name without its extension, then
 * starts a loopback HTTP server with three handlers on a cached thread pool. The streaming and
 * statistics handlers share the listener count, peak and address set under the object's lock. stop
 * sets the flag that ends every streaming loop, then stops the server and interrupts the workers.
 * A bitrate of 0 still streams, paced as if it were 32 kbit/s.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stub server, not part of the app: stands in on this machine for the track host and the radio
 * station that the shipped track list points at. It serves one MP3 file as the remote track
 * (/tracks/remote.mp3), streams the same file in a loop as the live station (/live) and answers
 * the station's Shoutcast statistics (/7.html) with figures it computes from its listeners.
 * Start it with stubs/run-server.sh [port [mp3 file [listener limit]]].
 */
public class TrackServer {
    public static final int DEFAULT_PORT = 8931;
    public static final String DEFAULT_FILE = "src/main/assets/track1.mp3";
    public static final int DEFAULT_LIMIT = 32;
    // kbit/s of MPEG-1 and MPEG-2/2.5 layer III frames, by the header's bitrate index
    private static final int[] MPEG1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    /** What the station reports besides its listeners: its limit, and the bitrate and title it streams. */
    public final int limit;
    public final int bitrate;
    public final String title;

    private final byte[] audio;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> addresses = new HashSet<>();
    private int listeners;
    private int peak;
    private volatile boolean stopped;

    /** Serves the file on the loopback address; port 0 takes a free port. */
    public TrackServer(int port, File file, int limit) throws IOException {
        this.audio = Files.readAllBytes(file.toPath());
        this.limit = limit;
        this.bitrate = bitrate(audio);
        final String tag = id3Title(audio);
        this.title = tag != null ? tag : file.getName().replaceFirst("\\.[^.]*$", "");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tracks/remote.mp3", this::serveFile);
        server.createContext("/live", this::stream);
        server.createContext("/7.html", this::statistics);
        server.setExecutor(executor);
        server.start();
    }

    /** Serves the default file with the default limit. */
    public static TrackServer start(int port) throws IOException {
        return new TrackServer(port, new File(DEFAULT_FILE), DEFAULT_LIMIT);
    }

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final File file = new File(args.length > 1 ? args[1] : DEFAULT_FILE);
        final TrackServer server = new TrackServer(port, file, args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_LIMIT);
        System.out.println("Serving " + file + " at http://localhost:" + server.getPort() + "/tracks/remote.mp3, /live and /7.html");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, audio.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(audio);
        }
    }

    /** Streams the file in a loop at its bitrate for as long as the listener stays, up to the limit. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (listeners >= limit) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            peak = Math.max(peak, ++listeners);
            addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            final int chunk = Math.max(bitrate, 32) * 1000 / 8 / 10; // a tenth of a second
            for (int pos = 0; !stopped; Thread.sleep(100)) {
                final int n = Math.min(chunk, audio.length - pos);
                out.write(audio, pos, n);
                out.flush();
                pos = (pos + n) % audio.length;
            }
        } catch (IOException | InterruptedException e) {
            // the listener left, or the server stopped
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    /** current listeners, status, peak, limit, unique listeners (client addresses), bitrate, title */
    private void statistics(HttpExchange exchange) throws IOException {
        final String body;
        synchronized (this) {
            // The second field, the stream status, is always 1 here, unlike a Shoutcast server,
            // which reports 0 while no source is connected.
            body = listeners + ",1," + peak + "," + limit + "," + addresses.size() + "," + bitrate + "," + title;
        }
        final byte[] page = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    /** The bitrate in kbit/s of the first layer III frame header after any ID3v2 tag, 0 when none. */
    static int bitrate(byte[] d) {
        for (int i = id3Size(d); i + 3 < d.length; i++) {
            final int h = number(d, i, 4, 8);
            final int version = (h >>> 19) & 3, layer = (h >>> 17) & 3, index = (h >>> 12) & 15;
            if ((h >>> 21) == 0x7ff && version != 1 && layer == 1 && index != 0 && index != 15 && ((h >>> 10) & 3) != 3) {
                return (version == 3 ? MPEG1 : MPEG2)[index];
            }
        }
        return 0;
    }

    /** The title (TIT2, TT2 in ID3v2.2) of the ID3v2 tag, null when there is none. */
    static String id3Title(byte[] d) {
        final int end = id3Size(d), major = end > 0 ? d[3] : 0;
        final int idLength = major == 2 ? 3 : 4, headerLength = major == 2 ? 6 : 10;
        for (int i = 10; i + headerLength <= end && d[i] != 0; ) {
            final String id = new String(d, i, idLength, StandardCharsets.ISO_8859_1);
            final int size = major == 2 ? number(d, i + 3, 3, 8) : number(d, i + 4, 4, major == 4 ? 7 : 8);
            final int start = i + headerLength;
            if (size < 1 || start + size > end) {
                break;
            }
            if (id.equals("TIT2") || id.equals("TT2")) {
                final Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
                final String text = new String(d, start + 1, size - 1, charsets[d[start] & 3]);
                final int nul = text.indexOf('\0');
                final String title = (nul >= 0 ? text.substring(0, nul) : text).trim();
                return title.length() > 0 ? title : null;
            }
            i = start + size;
        }
        return null;
    }

    // the size of the ID3v2 tag at the start, with header and footer, 0 when there is none
    private static int id3Size(byte[] d) {
        return d.length >= 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3' ? 10 + number(d, 6, 4, 7) + ((d[5] & 0x10) != 0 ? 10 : 0) : 0;
    }

    // a big-endian number of n bytes, of 7 bits each when synchsafe
    private static int number(byte[] d, int i, int n, int bits) {
        int value = 0;
        for (int k = 0; k < n; k++) {
            value = (value << bits) | (d[i + k] & ((1 << bits) - 1));
        }
        return value;
    }
}
