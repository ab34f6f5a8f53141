/*
 * A stand-in replacement server for the YouTube Data API v3, used by the tests and the start
 * command. It also answers the old gdata v2 JSON feeds, www.youtube.com/get_video_info, a fake
 * stream URL and the thumbnail images. Everything it returns is computed from the request over
 * stubs/data/youtube.json; the images come from stubs/img/.
 *
 * HTTPS on 127.0.0.1:443 (key store stubs/keystore.p12, password "changeit") and HTTP on
 * 127.0.0.1:80. Clients map the API host names to 127.0.0.1 with -Djdk.net.hosts.file=stubs/hosts
 * and trust the key store with -Djavax.net.ssl.trustStore=stubs/keystore.p12.
 * The stubs folder defaults to "stubs" under the working directory; -Dapistub.dir=DIR overrides it.
 *
 * Manual run:  javac -d /tmp/apistub stubs/server/apistub/YouTubeApiServer.java
 *              java -cp /tmp/apistub apistub.YouTubeApiServer
 * Only the JDK is needed.
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class YouTubeApiServer {

    private static final String PASSWORD = "changeit";
    private static final String JSON = "application/json; charset=UTF-8";

    private static boolean started;
    private static Path imgDir;
    private static final Map<String, AtomicInteger> COUNTS = new ConcurrentHashMap<>();

    // The data, loaded once by start().
    private static final List<Channel> channels = new ArrayList<>();
    private static final List<Video> videos = new ArrayList<>();
    private static final List<Playlist> playlists = new ArrayList<>();
    private static final Set<String> imagePaths = new HashSet<>();

    record Channel(String id, String title, String description, String user, long subscribers,
                   long views, Long declaredVideos, String logo, String uploads) {}

    record Video(String id, String channel, String title, String description, String published,
                 String duration, String thumb) {}

    record Playlist(String id, String channel, String title, String description, String published,
                    List<String> videoIds) {}

    /** A bad request; answered with status 400 and a JSON error body. */
    static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    record Reply(int status, String type, byte[] body) {
        static Reply json(int status, Object value) {
            return new Reply(status, JSON, Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    private YouTubeApiServer() {
    }

    // ---------------------------------------------------------------- start-up

    public static synchronized void start() {
        if (started) {
            return;
        }
        Path dir = Paths.get(System.getProperty("apistub.dir", "stubs"));
        try {
            loadData(dir.resolve("data/youtube.json"));
            imgDir = dir.resolve("img");
            SSLContext ssl = sslContext(dir.resolve("keystore.p12"));
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "apistub-worker");
                t.setDaemon(true);
                return t;
            });

            HttpsServer https = null;
            try {
                https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            } catch (BindException e) {
                portInUse(443);
            }
            HttpServer http = null;
            try {
                http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            } catch (BindException e) {
                portInUse(80);
            }
            for (HttpServer server : Arrays.asList(https, http)) {
                if (server != null) {
                    server.createContext("/", YouTubeApiServer::handle);
                    server.setExecutor(executor);
                    startAsDaemon(server);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("API stub server could not start: " + e, e);
        }
        started = true;
    }

    /** A taken port is reported and skipped: another stub server (e.g. another test JVM) may hold it. */
    private static void portInUse(int port) {
        System.err.println("apistub: port " + port + " is in use; assuming another stub server answers there");
    }

    /** The dispatcher thread inherits the daemon flag of the thread that starts the server. */
    private static void startAsDaemon(HttpServer server) throws InterruptedException {
        Thread starter = new Thread(server::start, "apistub-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private static SSLContext sslContext(Path keyStoreFile) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("API stub server on https://127.0.0.1:443 and http://127.0.0.1:80 ("
                + channels.size() + " channels, " + videos.size() + " videos, " + playlists.size() + " playlists)");
        Thread.currentThread().join();
    }

    /** Number of requests so far whose path starts with the given prefix. */
    public static int requests(String pathPrefix) {
        int n = 0;
        for (Map.Entry<String, AtomicInteger> e : COUNTS.entrySet()) {
            if (e.getKey().startsWith(pathPrefix)) {
                n += e.getValue().get();
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- data

    @SuppressWarnings("unchecked")
    private static void loadData(Path file) throws IOException {
        Map<String, Object> root = (Map<String, Object>) Json.parse(Files.readString(file));
        channels.clear(); // in case an earlier start() failed half way
        videos.clear();
        playlists.clear();
        imagePaths.clear();
        for (Object o : (List<Object>) root.get("channels")) {
            Map<String, Object> m = (Map<String, Object>) o;
            String id = (String) m.get("id");
            channels.add(new Channel(id, (String) m.get("title"), (String) m.get("description"),
                    (String) m.get("user"), num(m.get("subscribers")), num(m.get("views")), null,
                    (String) m.get("logo"), (String) m.get("uploads")));
        }
        // Compact form: [id, title, subscribers, views, videoCount, logo]
        for (Object o : (List<Object>) root.get("bulkChannels")) {
            List<Object> a = (List<Object>) o;
            String id = (String) a.get(0);
            channels.add(new Channel(id, (String) a.get(1), "", null, num(a.get(2)), num(a.get(3)),
                    num(a.get(4)), (String) a.get(5), "UU" + id.substring(2)));
        }
        for (Object o : (List<Object>) root.get("videos")) {
            Map<String, Object> m = (Map<String, Object>) o;
            videos.add(new Video((String) m.get("id"), (String) m.get("channel"), (String) m.get("title"),
                    (String) m.get("description"), (String) m.get("published"), (String) m.get("duration"),
                    (String) m.get("thumb")));
        }
        for (Object o : (List<Object>) root.get("playlists")) {
            Map<String, Object> m = (Map<String, Object>) o;
            List<String> ids = new ArrayList<>();
            for (Object v : (List<Object>) m.get("videos")) {
                ids.add((String) v);
            }
            playlists.add(new Playlist((String) m.get("id"), (String) m.get("channel"), (String) m.get("title"),
                    (String) m.get("description"), (String) m.get("published"), ids));
        }
        for (Channel c : channels) {
            imagePaths.add(pathOf(c.logo()));
        }
        for (Video v : videos) {
            imagePaths.add(pathOf(v.thumb()));
        }
    }

    private static long num(Object o) {
        return ((Number) o).longValue();
    }

    private static String pathOf(String url) {
        return java.net.URI.create(url).getPath();
    }

    private static Channel channel(String id) {
        return channels.stream().filter(c -> c.id().equals(id)).findFirst().orElse(null);
    }

    private static Video video(String id) {
        return videos.stream().filter(v -> v.id().equals(id)).findFirst().orElse(null);
    }

    private static List<Video> videosOf(String channelId) {
        List<Video> list = new ArrayList<>();
        for (Video v : videos) {
            if (v.channel().equals(channelId)) {
                list.add(v);
            }
        }
        list.sort(NEWEST_FIRST);
        return list;
    }

    private static final Comparator<Video> NEWEST_FIRST =
            Comparator.comparing((Video v) -> Instant.parse(v.published())).reversed();

    private static long videoCount(Channel c) {
        return c.declaredVideos() != null ? c.declaredVideos() : videosOf(c.id()).size();
    }

    // ---------------------------------------------------------------- dispatch

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            COUNTS.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            Reply reply;
            try {
                // Only GET and HEAD are answered, and any other method gets 405. The real Data API
                // also takes POST, PUT and DELETE for its insert, update and delete calls.
                if (!"GET".equals(ex.getRequestMethod()) && !"HEAD".equals(ex.getRequestMethod())) {
                    reply = error(405, "Method not allowed");
                } else {
                    reply = route(path, query(ex.getRequestURI().getRawQuery()));
                }
            } catch (BadRequest | IllegalArgumentException e) {
                reply = error(400, e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = error(500, "Internal error: " + e);
            }
            send(ex, reply);
        } finally {
            ex.close();
        }
    }

    /**
     * No API key or OAuth token is checked, so a request without the key parameter is answered.
     * The real Data API refuses such requests with an error.
     */
    private static Reply route(String path, Map<String, String> q) throws IOException {
        switch (path) {
            case "/youtube/v3/search":
                return Reply.json(200, search(q));
            case "/youtube/v3/channels":
                return Reply.json(200, channelsList(q));
            case "/youtube/v3/playlists":
                return Reply.json(200, playlistsList(q));
            case "/youtube/v3/playlistItems":
                return Reply.json(200, playlistItems(q));
            case "/youtube/v3/videos":
                return Reply.json(200, videosList(q));
            case "/feeds/api/channels":
                return Reply.json(200, gdataChannel(q));
            case "/feeds/api/videos":
                return Reply.json(200, gdataVideoCount(q));
            case "/get_video_info":
                return videoInfo(q);
            default:
                if (path.startsWith("/videoplayback/")) {
                    return stream(path);
                }
                return image(path);
        }
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        byte[] body = reply.body();
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.toLowerCase(Locale.ROOT).contains("gzip") && reply.type().startsWith("application/json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
                gz.write(body);
            }
            body = bytes.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status(), head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Reply error(int code, String message) {
        // The error object here carries only code and message. The real API's error object also
        // holds an errors array with a reason and a domain for each problem.
        return Reply.json(code, obj("error", obj("code", code, "message", message)));
    }

    // ---------------------------------------------------------------- request helpers

    /** Decodes a raw query; repeated names keep the last value. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(decode(name), decode(value));
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String required(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isBlank()) {
            throw new BadRequest("Required parameter: " + name);
        }
        return v;
    }

    /** Comma-separated list parameter, e.g. part=snippet,contentDetails or id=a,b. */
    private static List<String> list(String value) {
        List<String> out = new ArrayList<>();
        for (String s : value.split(",")) {
            if (!s.isBlank()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    private static int maxResults(Map<String, String> q) {
        String v = q.get("maxResults");
        if (v == null || v.isEmpty()) {
            return 5;
        }
        try {
            return Math.max(0, Math.min(50, Integer.parseInt(v.trim())));
        } catch (NumberFormatException e) {
            throw new BadRequest("Invalid value for maxResults: " + v);
        }
    }

    /** Page tokens are "P" followed by the offset of the page's first item. */
    private static int offset(Map<String, String> q) {
        // Real page tokens are opaque strings, while these are plain offsets that a client can
        // build by hand, such as "P10" to start at item 10.
        String token = q.get("pageToken");
        if (token == null || token.isEmpty()) {
            return 0;
        }
        try {
            if (token.startsWith("P")) {
                int offset = Integer.parseInt(token.substring(1));
                if (offset >= 0) {
                    return offset;
                }
            }
        } catch (NumberFormatException e) {
            // falls through to the error below
        }
        throw new BadRequest("Invalid page token: " + token);
    }

    /** One page of a list response, with tokens and pageInfo computed from the request. */
    private static <T> Map<String, Object> page(String kind, List<T> all, Map<String, String> q,
                                                Function<T, Object> toItem) {
        int max = maxResults(q);
        int start = offset(q);
        int n = all.size();
        List<Object> items = new ArrayList<>();
        for (int i = start; i < Math.min(n, start + max); i++) {
            items.add(toItem.apply(all.get(i)));
        }
        Map<String, Object> res = obj("kind", kind);
        if (max > 0 && start + max < n) {
            res.put("nextPageToken", "P" + (start + max));
        }
        if (start > 0 && max > 0) {
            res.put("prevPageToken", "P" + Math.max(0, start - max));
        }
        res.put("pageInfo", obj("totalResults", n, "resultsPerPage", max));
        res.put("items", items);
        return res;
    }

    /** Plain list response without paging (channels, videos). */
    private static Map<String, Object> plainList(String kind, List<Object> items) {
        return obj("kind", kind, "pageInfo", obj("totalResults", items.size(), "resultsPerPage", items.size()),
                "items", items);
    }

    // ---------------------------------------------------------------- /youtube/v3

    private static Map<String, Object> search(Map<String, String> q) {
        required(q, "part");
        String type = q.getOrDefault("type", "video");
        if (type.equals("channel")) {
            String text = required(q, "q").toLowerCase(Locale.ROOT);
            List<Channel> found = new ArrayList<>();
            for (Channel c : channels) {
                if (c.title().toLowerCase(Locale.ROOT).contains(text)) {
                    found.add(c);
                }
            }
            return page("youtube#searchListResponse", found, q, c -> obj(
                    "kind", "youtube#searchResult",
                    "id", obj("kind", "youtube#channel", "channelId", c.id()),
                    "snippet", obj("channelId", c.id(), "title", c.title(),
                            "description", c.description(), "thumbnails", thumbnails(c.logo()),
                            "channelTitle", c.title())));
        }
        if (!type.equals("video")) {
            throw new BadRequest("Unsupported type: " + type);
        }
        String channelId = q.get("channelId");
        List<String> terms = terms(q.getOrDefault("q", ""));
        List<Video> found = new ArrayList<>();
        for (Video v : videos) {
            if ((channelId == null || v.channel().equals(channelId)) && matches(v, terms)) {
                found.add(v);
            }
        }
        if ("title".equals(q.get("order"))) {
            found.sort(Comparator.comparing(v -> v.title().toLowerCase(Locale.ROOT)));
        } else {
            found.sort(NEWEST_FIRST); // "date", and what this stub uses for relevance too
        }
        return page("youtube#searchListResponse", found, q, v -> obj(
                "kind", "youtube#searchResult",
                "id", obj("kind", "youtube#video", "videoId", v.id()),
                "snippet", videoSnippet(v)));
    }

    /** Search terms: the app joins words with commas, so split on commas and white space. */
    private static List<String> terms(String text) {
        // A query that arrives percent-encoded twice still holds %2C or %20 after one decoding.
        if (text.matches(".*%[0-9A-Fa-f]{2}.*")) {
            text = decode(text);
        }
        List<String> terms = new ArrayList<>();
        for (String t : text.toLowerCase(Locale.ROOT).split("[,\\s]+")) {
            if (!t.isEmpty()) {
                terms.add(t);
            }
        }
        return terms;
    }

    private static boolean matches(Video v, List<String> terms) {
        if (terms.isEmpty()) {
            return true;
        }
        String text = (v.title() + " " + v.description()).toLowerCase(Locale.ROOT);
        for (String t : terms) {
            if (text.contains(t)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> channelsList(Map<String, String> q) {
        // Part names that are not recognised are ignored here, and the item just lacks that
        // section. The real API answers 400 for an unknown part.
        List<String> parts = list(required(q, "part"));
        List<Channel> found = new ArrayList<>();
        if (q.get("id") != null) {
            for (String id : list(q.get("id"))) {
                Channel c = channel(id);
                if (c != null) {
                    found.add(c);
                }
            }
        } else if (q.get("forUsername") != null) {
            String user = q.get("forUsername").trim();
            for (Channel c : channels) {
                if (c.user() != null && c.user().equalsIgnoreCase(user)) {
                    found.add(c);
                }
            }
        } else {
            // Only id and forUsername are supported. The real channels call also takes filters
            // such as mine=true with an OAuth token, which get 400 here.
            throw new BadRequest("Required parameter: id or forUsername");
        }
        List<Object> items = new ArrayList<>();
        for (Channel c : found) {
            Map<String, Object> item = obj("kind", "youtube#channel", "id", c.id());
            if (parts.contains("snippet")) {
                item.put("snippet", obj("title", c.title(), "description", c.description(),
                        "thumbnails", thumbnails(c.logo())));
            }
            if (parts.contains("contentDetails")) {
                item.put("contentDetails", obj("relatedPlaylists", obj("likes", "", "uploads", c.uploads())));
            }
            if (parts.contains("statistics")) {
                item.put("statistics", obj("viewCount", String.valueOf(c.views()), "commentCount", "0",
                        "subscriberCount", String.valueOf(c.subscribers()), "hiddenSubscriberCount", false,
                        "videoCount", String.valueOf(videoCount(c))));
            }
            items.add(item);
        }
        return plainList("youtube#channelListResponse", items);
    }

    private static Map<String, Object> playlistsList(Map<String, String> q) {
        List<String> parts = list(required(q, "part"));
        List<Playlist> found = new ArrayList<>();
        if (q.get("id") != null) {
            for (String id : list(q.get("id"))) {
                playlists.stream().filter(p -> p.id().equals(id)).findFirst().ifPresent(found::add);
            }
        } else {
            String channelId = required(q, "channelId");
            for (Playlist p : playlists) {
                if (p.channel().equals(channelId)) {
                    found.add(p);
                }
            }
        }
        return page("youtube#playlistListResponse", found, q, p -> {
            Map<String, Object> item = obj("kind", "youtube#playlist", "id", p.id());
            if (parts.contains("snippet")) {
                Video first = p.videoIds().isEmpty() ? null : video(p.videoIds().get(0));
                Channel c = channel(p.channel());
                item.put("snippet", obj("publishedAt", p.published(), "channelId", p.channel(), "title", p.title(),
                        "description", p.description(), "thumbnails", first == null ? obj() : thumbnails(first.thumb()),
                        "channelTitle", c == null ? "" : c.title()));
            }
            if (parts.contains("contentDetails")) {
                item.put("contentDetails", obj("itemCount", p.videoIds().size()));
            }
            return item;
        });
    }

    private static Map<String, Object> playlistItems(Map<String, String> q) {
        required(q, "part");
        String playlistId = required(q, "playlistId");
        List<Video> found = new ArrayList<>();
        Channel owner = channels.stream().filter(c -> playlistId.equals(c.uploads())).findFirst().orElse(null);
        if (owner != null) {
            found.addAll(videosOf(owner.id()));
        } else {
            for (Playlist p : playlists) {
                if (p.id().equals(playlistId)) {
                    for (String id : p.videoIds()) {
                        Video v = video(id);
                        if (v != null) {
                            found.add(v);
                        }
                    }
                }
            }
        }
        AtomicInteger position = new AtomicInteger(offset(q));
        return page("youtube#playlistItemListResponse", found, q, v -> {
            Map<String, Object> snippet = videoSnippet(v);
            snippet.put("playlistId", playlistId);
            snippet.put("position", position.getAndIncrement());
            snippet.put("resourceId", obj("kind", "youtube#video", "videoId", v.id()));
            // Item ids are built as playlistId + "." + videoId, so they can be predicted. The real
            // API gives each playlist item an opaque id of its own.
            return obj("kind", "youtube#playlistItem", "id", playlistId + "." + v.id(), "snippet", snippet,
                    "contentDetails", obj("videoId", v.id(), "videoPublishedAt", v.published()));
        });
    }

    private static Map<String, Object> videosList(Map<String, String> q) {
        List<String> parts = list(required(q, "part"));
        List<Object> items = new ArrayList<>();
        for (String id : list(required(q, "id"))) {
            Video v = video(id);
            if (v == null) {
                continue;
            }
            Map<String, Object> item = obj("kind", "youtube#video", "id", v.id());
            if (parts.contains("snippet")) {
                item.put("snippet", videoSnippet(v));
            }
            if (parts.contains("contentDetails")) {
                // Every video reports 2d, hd and no captions, whatever the data file holds. The
                // real API gives each video's own dimension, definition and caption values.
                item.put("contentDetails", obj("duration", v.duration(), "dimension", "2d", "definition", "hd",
                        "caption", "false"));
            }
            items.add(item);
        }
        return plainList("youtube#videoListResponse", items);
    }

    private static Map<String, Object> videoSnippet(Video v) {
        Channel c = channel(v.channel());
        return obj("publishedAt", v.published(), "channelId", v.channel(), "title", v.title(),
                "description", v.description(), "thumbnails", thumbnails(v.thumb()),
                "channelTitle", c == null ? "" : c.title());
    }

    private static Map<String, Object> thumbnails(String url) {
        // All three sizes point to the same URL and carry no width or height. The real API gives a
        // different image URL for each size, with its width and height.
        return obj("default", obj("url", url), "medium", obj("url", url), "high", obj("url", url));
    }

    // ---------------------------------------------------------------- gdata v2 feeds

    private static Map<String, Object> gdataChannel(Map<String, String> q) {
        Channel c = channel(required(q, "q").trim());
        if (c == null) {
            return obj("feed", obj());
        }
        Map<String, Object> entry = obj(
                "title", obj("$t", c.title()),
                "summary", obj("$t", c.description()),
                "yt$channelId", obj("$t", c.id()),
                "yt$channelStatistics", obj("subscriberCount", String.valueOf(c.subscribers()),
                        "viewCount", String.valueOf(c.views())),
                "author", List.of(obj("name", obj("$t", c.title()),
                        "uri", obj("$t", "https://gdata.youtube.com/feeds/api/users/" + c.id()))),
                "media$thumbnail", obj("url", c.logo()),
                "gd$feedLink", List.of(obj("countHint", videoCount(c))));
        return obj("feed", obj("entry", List.of(entry)));
    }

    private static Map<String, Object> gdataVideoCount(Map<String, String> q) {
        Channel c = channel(required(q, "author").trim());
        return obj("feed", obj("openSearch$totalResults", obj("$t", c == null ? 0 : videoCount(c))));
    }

    // ---------------------------------------------------------------- www.youtube.com

    /**
     * A URL-encoded query string. The stream map is one more level of URL encoding; each stream
     * starts with itag so that, once the whole answer is decoded twice, "url=..." begins a
     * parameter of its own.
     */
    private static Reply videoInfo(Map<String, String> q) {
        String id = q.get("video_id");
        Video v = id == null ? null : video(id);
        String body;
        if (id == null || id.isBlank()) {
            body = "status=fail&errorcode=2&reason=" + encode("Invalid parameters.");
        } else if (v == null) {
            body = "status=fail&errorcode=150&reason=" + encode("This video is unavailable.");
        } else {
            Channel c = channel(v.channel());
            StringBuilder streams = new StringBuilder();
            for (String[] s : new String[][] {{"22", "hd720"}, {"18", "medium"}}) {
                if (streams.length() > 0) {
                    streams.append(',');
                }
                streams.append("itag=").append(s[0])
                        .append("&url=").append(encode(streamUrl(v.id(), s[0])))
                        .append("&type=").append(encode("video/mp4"))
                        .append("&quality=").append(s[1]);
            }
            body = "status=ok&video_id=" + encode(v.id())
                    + "&title=" + encode(v.title())
                    + "&author=" + encode(c == null ? "" : c.title())
                    + "&length_seconds=" + Duration.parse(v.duration()).getSeconds()
                    + "&thumbnail_url=" + encode(v.thumb())
                    + "&url_encoded_fmt_stream_map=" + encode(streams.toString());
        }
        return new Reply(200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String streamUrl(String videoId, String itag) {
        return "https://www.youtube.com/videoplayback/" + videoId + "/" + itag + ".mp4";
    }

    /** /videoplayback/ID/ITAG.mp4: a tiny placeholder body (just an MP4 "ftyp" box). */
    private static Reply stream(String path) {
        String[] p = path.split("/");
        if (p.length == 4 && video(p[2]) != null && (p[3].equals("22.mp4") || p[3].equals("18.mp4"))) {
            byte[] ftyp = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};
            return new Reply(200, "video/mp4", ftyp);
        }
        return error(404, "Not Found");
    }

    // ---------------------------------------------------------------- i.ytimg.com

    /** Image URLs of the data; the last path segment names the PNG file in stubs/img/. */
    private static Reply image(String path) throws IOException {
        if (imagePaths.contains(path)) {
            Path file = imgDir.resolve(path.substring(path.lastIndexOf('/') + 1));
            if (Files.isRegularFile(file)) {
                return new Reply(200, "image/png", Files.readAllBytes(file));
            }
        }
        return error(404, "Not Found");
    }

    // ---------------------------------------------------------------- JSON

    /** An ordered JSON object from name/value pairs. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Minimal JSON: objects as Map, arrays as List, strings, numbers (Long/Double), booleans, null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.skipSpace();
            if (p.i != text.length()) {
                throw p.fail("trailing text");
            }
            return v;
        }

        private Object value() {
            skipSpace();
            if (i >= s.length()) {
                throw fail("unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skipSpace();
                if (peek('}')) {
                    return m;
                }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    m.put(key, value());
                    skipSpace();
                } while (peek(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skipSpace();
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            if (n.isEmpty()) {
                throw fail("unexpected character '" + c + "'");
            }
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return b.toString();
                }
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e); // \" \\ \/
                }
            }
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw fail("expected '" + c + "'");
            }
        }

        private IllegalStateException fail(String why) {
            return new IllegalStateException("JSON data: " + why + " at offset " + i);
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null || v instanceof Boolean || v instanceof Number) {
                b.append(v);
            } else if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    writeString(b, (String) e.getKey());
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object o : (List<?>) v) {
                    b.append(sep);
                    write(b, o);
                    sep = ",";
                }
                b.append(']');
            } else {
                writeString(b, v.toString());
            }
        }

        /** Non-ASCII characters are written as \\uXXXX, so the body is plain ASCII. */
        private static void writeString(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20 || c > 0x7e) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        }
    }
}
