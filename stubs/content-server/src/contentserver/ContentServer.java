// Stand-in for the remote content services the player reaches (player config, MRSS feed, mediagen, HLS
// playlists, overlay images) and for the mediagen beacon and MegaBeacon collectors. Written from this
// project's requests and parsers; every answer is built from catalogue.properties and the request.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * The content stand-in. {@link #start(int)} listens on localhost (8089 is what {@code pmt_service_url} names),
 * {@link #baseUrl()} is derived from the bound address, {@link #requests()} lists every request received, in order,
 * and {@link #stop()} ends it. {@code main} runs it standalone and prints each request.
 */
public final class ContentServer {
    public static final int DEFAULT_PORT = 8089;
    public static final String CATALOGUE = "stubs/content-server/catalogue.properties";
    private static final String[] OVERLAY_KEYS = {"startTime", "duration", "width", "height", "xPercent", "yPercent"};
    private static final int SEGMENT_SECS = 2;

    /** One request as received: method, the request target (absolute in proxy form), headers and body. */
    public static final class Recorded {
        public final long timeMillis = System.currentTimeMillis();
        public final String method;
        public final URI uri;
        public final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final String body;

        Recorded(String method, URI uri, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.uri = uri;
            this.headers.putAll(headers);
            this.body = body;
        }

        /** The first value of a header, or null. */
        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        @Override
        public String toString() {
            String cookie = header("Cookie");
            return method + " " + uri + (cookie == null ? "" : "  Cookie: " + cookie) + (body.isEmpty() ? "" : "\n  " + body);
        }
    }

    record Beacon(String kind, String time, String method, String path) {}

    record Entry(String id, String title, String artist, int duration, boolean auth, List<Beacon> beacons,
                 Map<String, Integer> overlay) {}

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final String site;
    private final Map<String, Entry> catalogue = new TreeMap<>();
    private final List<Recorded> requests = Collections.synchronizedList(new ArrayList<>());
    private final PrintStream log;

    private ContentServer(int port, Path cataloguePath, PrintStream log) throws IOException {
        this.log = log;
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(cataloguePath, StandardCharsets.UTF_8)) {
            p.load(in);
        }
        site = p.getProperty("site");
        for (String key : p.stringPropertyNames()) {
            if (key.endsWith(".title")) {
                String id = key.substring(0, key.indexOf('.'));
                catalogue.put(id, entry(p, id));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        InetSocketAddress address = server.getAddress();
        baseUrl = "http://" + address.getHostName() + ":" + address.getPort();
        server.start();
    }

    private static Entry entry(Properties p, String id) {
        List<Beacon> beacons = new ArrayList<>();
        for (String key : new TreeSet<>(p.stringPropertyNames())) {
            if (key.startsWith(id + ".beacon.")) {
                String[] f = p.getProperty(key).trim().split("\\s+");
                String[] kind = f[0].split("=", 2);
                beacons.add(new Beacon(kind[0], kind[1], f.length > 2 ? f[1] : null, f[f.length - 1]));
            }
        }
        Map<String, Integer> overlay = null;
        if (p.getProperty(id + ".overlay") != null) {
            Map<String, String> pairs = new HashMap<>();
            for (String pair : p.getProperty(id + ".overlay").trim().split("\\s+")) {
                String[] kv = pair.split("=", 2);
                pairs.put(kv[0], kv[1]);
            }
            overlay = new LinkedHashMap<>();
            for (String k : OVERLAY_KEYS) {
                overlay.put(k, Integer.valueOf(pairs.get(k)));
            }
        }
        return new Entry(id, p.getProperty(id + ".title"), p.getProperty(id + ".artist"),
                Integer.parseInt(p.getProperty(id + ".duration").trim()),
                Boolean.parseBoolean(p.getProperty(id + ".auth", "false").trim()), beacons, overlay);
    }

    /** Starts on localhost:port (0 picks a free port), silently. */
    public static ContentServer start(int port) throws IOException {
        return start(port, null);
    }

    /** Starts on localhost:port, printing each request it records to log when log is not null. */
    public static ContentServer start(int port, PrintStream log) throws IOException {
        return new ContentServer(port, cataloguePath(), log);
    }

    /** The catalogue: the system property contentserver.catalogue, else CATALOGUE from the working folder or the build's. */
    static Path cataloguePath() {
        Path path = Paths.get(System.getProperty("contentserver.catalogue", CATALOGUE));
        if (!Files.exists(path) && !path.isAbsolute()) {
            try { // target/test-classes -> the repository root
                Path classes = Paths.get(ContentServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                path = classes.getParent().getParent().resolve(path);
            } catch (Exception e) {
                // keep the working-folder path; loading it reports the failure
            }
        }
        return path;
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** Every request received so far, in arrival order. */
    public List<Recorded> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            Recorded r = new Recorded(ex.getRequestMethod(), uri, ex.getRequestHeaders(),
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(r);
            if (log != null) {
                log.println("[content-server] " + r);
            }
            if (uri.getHost() != null && !baseUrl.equals(uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort())) {
                send(ex, 200, "text/plain", new byte[0]); // proxy form: a collector on another host (MegaBeacon)
                return;
            }
            String path = uri.getPath();
            Map<String, String> query = query(uri.getRawQuery());
            if (path.equals("/pmt")) {
                pmt(ex, query.get("uri"));
            } else if (path.equals("/feed")) {
                feed(ex, query.get("uri"), r);
            } else if (path.equals("/mediagen")) {
                mediagen(ex, query.get("uri"), r);
            } else if (path.startsWith("/hls/")) {
                hls(ex, path.split("/"));
            } else if (path.startsWith("/overlay/") && path.endsWith(".png")) {
                overlay(ex, path.substring("/overlay/".length(), path.length() - ".png".length()));
            } else if (path.startsWith("/beacon")) {
                send(ex, 200, "text/plain", new byte[0]);
            } else {
                send(ex, 404, "text/plain", bytes("no such resource: " + path));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", bytes(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void pmt(HttpExchange ex, String mgid) throws IOException {
        String[] parts = mgid.split(":");
        String config;
        if (parts.length == 5 && parts[3].equals(site)) {
            config = "{\"feed\":\"" + baseUrl + "/feed?uri={uri}&device={device}\","
                    + "\"mediaGen\":\"" + baseUrl + "/mediagen?uri={uri}&device={device}\"}";
        } else { // the config service's refusal; its errorUrl names the kind ("site"), so no host that reads "loc"
            config = "{\"errorMsg\":\"No player config for site " + (parts.length == 5 ? parts[3] : mgid)
                    + "\",\"errorUrl\":\"/error/site\"}";
        }
        send(ex, 200, "application/json; charset=UTF-8", bytes("{\"config\":" + config + "}"));
    }

    /** The entry for an mgid (its last ':' part), or null. */
    private Entry entryFor(String mgid) {
        return catalogue.get(mgid.substring(mgid.lastIndexOf(':') + 1));
    }

    /** An auth-required entry asked for without a non-empty tvemediatoken cookie. */
    private static boolean refused(Entry e, Recorded r) {
        return e != null && e.auth() && !hasToken(r.header("Cookie"));
    }

    private static boolean hasToken(String cookie) {
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                if (c.trim().startsWith("tvemediatoken=") && c.trim().length() > "tvemediatoken=".length()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void feed(HttpExchange ex, String mgid, Recorded r) throws IOException {
        Entry e = entryFor(mgid);
        if (refused(e, r)) {
            send(ex, 403, "text/plain", bytes("tvemediatoken required"));
            return;
        }
        if (e == null) {
            send(ex, 404, "text/plain", bytes("no video " + mgid));
            return;
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n"
                + "<channel>\n"
                + "<title>" + esc(e.artist() + " - " + e.title()) + "</title>\n"
                + "<item>\n"
                + "<title>" + esc(e.title()) + "</title>\n"
                + "<guid isPermaLink=\"false\">" + esc(mgid) + "</guid>\n"
                + "<media:group>\n"
                + "<media:content duration=\"" + e.duration() + "\" medium=\"video\"/>\n"
                + "<media:category scheme=\"urn:mtvn:video_title\">" + esc(e.title()) + "</media:category>\n"
                + "<media:category scheme=\"urn:mtvn:artist\">" + esc(e.artist()) + "</media:category>\n"
                + "</media:group>\n"
                + "</item>\n"
                + "</channel>\n"
                + "</rss>\n";
        send(ex, 200, "text/xml; charset=UTF-8", bytes(xml));
    }

    // Whitespace must follow every </item>: the project's parser steps one event past each item.
    private void mediagen(HttpExchange ex, String mgid, Recorded r) throws IOException {
        Entry e = entryFor(mgid);
        if (refused(e, r)) {
            send(ex, 403, "text/plain", bytes("tvemediatoken required"));
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package version=\"1.0\">\n<video>\n");
        if (e == null) {
            xml.append("<item code=\"not_found\">No video for ").append(esc(mgid)).append("</item>\n");
        } else {
            xml.append("<item>\n<rendition cdn=\"akamai\" duration=\"").append(e.duration())
                    .append("\" type=\"application/x-mpegURL\"><src>").append(baseUrl).append("/hls/").append(e.id())
                    .append("/master.m3u8</src></rendition>\n");
            if (!e.beacons().isEmpty()) {
                xml.append("<beacons>\n");
                for (Beacon b : e.beacons()) {
                    xml.append("<beacon url=\"").append(esc(baseUrl + b.path())).append("\" ").append(b.kind())
                            .append("=\"").append(esc(b.time())).append('"')
                            .append(b.method() == null ? "" : " method=\"" + b.method() + "\"").append("/>\n");
                }
                xml.append("</beacons>\n");
            }
            xml.append("</item>\n");
            if (e.overlay() != null) {
                xml.append("<item placement=\"overlay\" format=\"png\"");
                e.overlay().forEach((k, v) -> xml.append(' ').append(k).append("=\"").append(v).append('"'));
                xml.append("><src>").append(baseUrl).append("/overlay/").append(e.id()).append(".png</src></item>\n");
            }
        }
        xml.append("</video>\n</package>\n");
        send(ex, 200, "text/xml; charset=UTF-8", bytes(xml.toString()));
    }

    // /hls/ID/master.m3u8, /hls/ID/media.m3u8 and /hls/ID/segN.ts
    private void hls(HttpExchange ex, String[] parts) throws IOException {
        Entry e = parts.length == 4 ? catalogue.get(parts[2]) : null;
        int segments = e == null ? 0 : (e.duration() + SEGMENT_SECS - 1) / SEGMENT_SECS;
        String file = parts.length == 4 ? parts[3] : "";
        if (e != null && file.equals("master.m3u8")) {
            send(ex, 200, "application/vnd.apple.mpegurl",
                    bytes("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nmedia.m3u8\n"));
        } else if (e != null && file.equals("media.m3u8")) {
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECS
                    + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < segments; i++) {
                int secs = Math.min(SEGMENT_SECS, e.duration() - i * SEGMENT_SECS);
                m3u8.append("#EXTINF:").append(secs).append(".0,\nseg").append(i).append(".ts\n");
            }
            send(ex, 200, "application/vnd.apple.mpegurl", bytes(m3u8.append("#EXT-X-ENDLIST\n").toString()));
        } else if (e != null && file.matches("seg\\d+\\.ts") && Integer.parseInt(file.replaceAll("\\D", "")) < segments) {
            byte[] nullPacket = new byte[188]; // one MPEG-TS null packet: no audio, no video
            Arrays.fill(nullPacket, (byte) 0xFF);
            nullPacket[0] = 0x47;
            nullPacket[1] = 0x1F;
            nullPacket[3] = 0x10;
            send(ex, 200, "video/mp2t", nullPacket);
        } else {
            send(ex, 404, "text/plain", bytes("no stream " + String.join("/", parts)));
        }
    }

    private void overlay(HttpExchange ex, String id) throws IOException {
        Entry e = catalogue.get(id);
        if (e == null || e.overlay() == null) {
            send(ex, 404, "text/plain", bytes("no overlay " + id));
            return;
        }
        BufferedImage image = new BufferedImage(e.overlay().get("width"), e.overlay().get("height"), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics(); // one solid amber block, so the overlay shows over the video
        g.setColor(new Color(0xFFB300));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> out = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return out;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    /** Runs standalone on the port given (default 8089) until stopped, printing each request. */
    public static void main(String[] args) throws Exception {
        ContentServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, System.out);
        System.out.println("[content-server] serving " + s.catalogue.keySet() + " at " + s.baseUrl() + " from " + cataloguePath());
        Thread.currentThread().join();
    }
}
