/*
 * Stand-in for the app's servers (update check and news-flash publish/edit/photos), for tests and
 * local runs only. It is NOT the real servers and not part of the app. JDK only.
 *
 * Run: java stubs/server/standin/StandInServer.java PORT DATA_DIR [VERSIONS_FILE]
 * (VERSIONS_FILE defaults to stubs/server/standin/versions.properties, relative to the repo root.)
 * The app reaches it as an HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=PORT); the host of
 * the absolute request URI is ignored, only its path counts:
 *   POST /api/v1/index.aspx       JSON-RPC CheckAppVersion, answered from the versions file
 *   POST /api/kxaction.aspx       multipart: store a new news flash with its photos
 *   POST /api/kxudateaction.aspx  multipart: replace a flash's title, content and photos
 *   GET  /warp/kx/<file>          a stored photo
 * Stored data: DATA_DIR/flash-<id>.properties (id, title, content, name, photos) and DATA_DIR/kx/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    public static final String DEFAULT_VERSIONS_FILE = "stubs/server/standin/versions.properties";
    private static final String RPC = "/api/v1/index.aspx";
    private static final String ADD = "/api/kxaction.aspx";
    private static final String UPDATE = "/api/kxudateaction.aspx";
    private static final String PHOTOS = "/warp/kx/";
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    private static final Pattern PARAM = Pattern.compile("(?i)\\b(name|filename)\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))");
    private static final Pattern FLASH_FILE = Pattern.compile("flash-(\\d+)\\.properties");
    private static final Map<String, String> TYPES = Map.of("png", "image/png", "gif", "image/gif",
            "webp", "image/webp", "bmp", "image/bmp");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final File dataDir;
    private final File photoDir;
    private final File versionsFile;

    private record Part(String name, String filename, byte[] data) { }

    private StandInServer(int port, File dataDir, File versionsFile) throws IOException {
        this.dataDir = dataDir;
        this.photoDir = new File(dataDir, "kx");
        this.versionsFile = versionsFile;
        Files.createDirectories(photoDir.toPath());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static StandInServer start(int port, File dataDir) throws IOException {
        return start(port, dataDir, new File(DEFAULT_VERSIONS_FILE));
    }

    public static StandInServer start(int port, File dataDir, File versionsFile) throws IOException {
        StandInServer s = new StandInServer(port, dataDir, versionsFile);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java StandInServer.java PORT DATA_DIR [VERSIONS_FILE]");
            System.exit(2);
        }
        File versions = new File(args.length > 2 ? args[2] : DEFAULT_VERSIONS_FILE);
        StandInServer s = start(Integer.parseInt(args[0]), new File(args[1]), versions);
        System.out.println("StandInServer on 127.0.0.1:" + s.port() + ", data in " + s.dataDir);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String filenameHeader = ex.getRequestHeaders().getFirst("filename");
            if (path.startsWith(PHOTOS) && ex.getRequestMethod().equals("GET")) {
                servePhoto(ex, path.substring(PHOTOS.length()));
            } else if (!ex.getRequestMethod().equals("POST") || !List.of(RPC, ADD, UPDATE).contains(path)) {
                send(ex, 404, "text/plain", "not found");
            } else if (path.equals(RPC)) {
                send(ex, 200, "application/json", rpc(new String(body, StandardCharsets.UTF_8)));
            } else {
                List<Part> parts = parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
                send(ex, 200, "text/plain", path.equals(ADD)
                        ? addFlash(parts, filenameHeader) : updateFlash(parts, filenameHeader));
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", "error: " + e);
            } catch (IOException | RuntimeException ignored) {
                // the answer was already under way
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    // ---- update check: JSON-RPC read with a tolerant key extractor, answered from the versions file ----

    private String rpc(String body) throws IOException {
        String id = rawValue(body, "id");
        String method = decode(rawValue(body, "method"));
        String key = decode(rawValue(body, "appKey"));
        Properties v = versionsFile.isFile() ? load(versionsFile) : new Properties();
        String result = !"CheckAppVersion".equals(method) ? failed("unknown method: " + method)
                : key == null || v.getProperty(key + ".versionCode") == null ? failed("unknown appKey: " + key)
                : "{\"status\":\"success\",\"result\":{"
                        + "\"versionCode\":" + Integer.parseInt(v.getProperty(key + ".versionCode").trim())
                        + ",\"updateTime\":" + quote(v.getProperty(key + ".updateTime", ""))
                        + ",\"changeLog\":" + quote(v.getProperty(key + ".changeLog", ""))
                        + ",\"appStatus\":" + Integer.parseInt(v.getProperty(key + ".appStatus", "1").trim())
                        + ",\"appUrl\":" + quote(v.getProperty(key + ".appUrl", "")) + "}}";
        return "{\"id\":" + (id == null ? "null" : id) + ",\"result\":" + result + "}";
    }

    private static String failed(String message) {
        return "{\"status\":\"failed\",\"result\":{\"message\":" + quote(message) + "}}";
    }

    /** The raw JSON token after the first "key": (a string with its quotes, or a bare literal), or null. */
    static String rawValue(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s,}\\]]+)")
                .matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** A JSON string token decoded to its text; a bare literal or null as is. */
    static String decode(String token) {
        if (token == null || !token.startsWith("\"")) {
            return token;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < token.length() - 1; i++) {
            char c = token.charAt(i);
            char e = c == '\\' ? token.charAt(++i) : 0;
            if (e == 'u') {
                sb.append((char) Integer.parseInt(token.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                int k = "bfnrt".indexOf(e);
                sb.append(c != '\\' ? c : k >= 0 ? "\b\f\n\r\t".charAt(k) : e);
            }
        }
        return sb.toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            int k = "\"\\\b\f\n\r\t".indexOf(c);
            sb.append(k >= 0 ? "\\" + "\"\\bfnrt".charAt(k) : c < 0x20 ? String.format("\\u%04x", (int) c)
                    : String.valueOf(c));
        }
        return sb.append('"').toString();
    }

    // ---- news flashes: multipart upload and edit ----

    /** Splits a multipart body; the ISO-8859-1 view maps each byte to one char, so offsets are byte offsets. */
    static List<Part> parseMultipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        Matcher m = BOUNDARY.matcher(contentType == null ? "" : contentType);
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        String delim = m.find() ? "--" + (m.group(1) != null ? m.group(1) : m.group(2)) : null;
        for (int pos = delim == null ? -1 : raw.indexOf(delim); pos >= 0; ) {
            int start = pos + delim.length();
            int headerEnd = raw.indexOf("\r\n\r\n", start);
            int next = headerEnd < 0 ? -1 : raw.indexOf("\r\n" + delim, headerEnd);
            if (next < 0 || raw.startsWith("--", start)) {
                break;
            }
            String name = null;
            String filename = null;
            for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                Matcher p = PARAM.matcher(line);
                while (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:") && p.find()) {
                    String value = p.group(2) != null ? p.group(2) : p.group(3);
                    name = p.group(1).equalsIgnoreCase("name") ? value : name;
                    filename = p.group(1).equalsIgnoreCase("filename") ? value : filename;
                }
            }
            parts.add(new Part(name, filename, Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next))));
            pos = next + 2;
        }
        return parts;
    }

    /** The text of the first plain (not file) part of that name, blank-checked by the callers. */
    private static String field(List<Part> parts, String name) {
        return parts.stream().filter(p -> name.equals(p.name()) && p.filename() == null)
                .map(p -> new String(p.data(), StandardCharsets.UTF_8)).findFirst().orElse(null);
    }

    /** Parts carrying a filename; an empty file input (empty filename, no bytes) is not a photo. */
    private static List<Part> photos(List<Part> parts) {
        return parts.stream().filter(p -> p.filename() != null && (!p.filename().isEmpty() || p.data().length > 0))
                .toList();
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private synchronized String addFlash(List<Part> parts, String filenameHeader) throws IOException {
        String title = field(parts, "title");
        String content = field(parts, "content");
        String name = field(parts, "name");
        if (blank(title) || blank(content) || blank(name)) {
            return "failed: title, content and name are required";
        } else if (photos(parts).isEmpty()) {
            return "failed: no photo";
        }
        int id = highest(dataDir, FLASH_FILE) + 1;
        saveFlash(id, title, content, name, storePhotos(id, photos(parts), filenameHeader));
        return "success";
    }

    private synchronized String updateFlash(List<Part> parts, String filenameHeader) throws IOException {
        String idText = String.valueOf(field(parts, "id")).trim();
        String title = field(parts, "title");
        String content = field(parts, "content");
        String name = field(parts, "name");
        int id = idText.matches("\\d{1,9}") ? Integer.parseInt(idText) : -1;
        File file = new File(dataDir, "flash-" + id + ".properties");
        Properties old = file.isFile() ? load(file) : null;
        if (old == null) {
            return "failed: no such news flash";
        } else if (name == null || !name.equals(old.getProperty("name"))) {
            return "failed: not the author of this news flash";
        } else if (blank(title) || blank(content)) {
            return "failed: title and content are required";
        } else if (photos(parts).isEmpty()) {
            return "failed: no photo";
        }
        saveFlash(id, title, content, name, storePhotos(id, photos(parts), filenameHeader));
        for (String oldPhoto : old.getProperty("photos", "").split(",")) {
            if (!oldPhoto.isEmpty()) {
                Files.deleteIfExists(new File(photoDir, oldPhoto).toPath());
            }
        }
        return "success";
    }

    /** The highest number caught by group 1 of the pattern among the file names in dir, or 0. */
    private static int highest(File dir, Pattern pattern) {
        int max = 0;
        for (String f : dir.list()) {
            Matcher m = pattern.matcher(f);
            max = m.matches() ? Math.max(max, Integer.parseInt(m.group(1))) : max;
        }
        return max;
    }

    /** Stores photos as kx/<id>_<n>.<ext>, n counting on from the highest n in kx/ for that id. */
    private String storePhotos(int id, List<Part> photos, String filenameHeader) throws IOException {
        int n = highest(photoDir, Pattern.compile(id + "_(\\d{1,9})(\\..*)?"));
        List<String> names = new ArrayList<>();
        for (Part p : photos) {
            String ext = extension(p.filename()).isEmpty() ? extension(filenameHeader) : extension(p.filename());
            String stored = id + "_" + (++n) + "." + (ext.isEmpty() ? "jpg" : ext);
            Files.write(new File(photoDir, stored).toPath(), p.data(), StandardOpenOption.CREATE_NEW);
            names.add(stored);
        }
        return String.join(",", names);
    }

    private static String extension(String filename) {
        int dot = filename == null ? -1 : filename.lastIndexOf('.');
        String ext = dot < 0 ? "" : filename.substring(dot + 1).toLowerCase(Locale.ROOT);
        return ext.matches("[a-z0-9]{1,8}") ? ext : "";
    }

    private static Properties load(File file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    private void saveFlash(int id, String title, String content, String name, String photos) throws IOException {
        Properties p = new Properties();
        p.putAll(Map.of("id", String.valueOf(id), "title", title, "content", content, "name", name, "photos", photos));
        try (Writer w = Files.newBufferedWriter(new File(dataDir, "flash-" + id + ".properties").toPath(),
                StandardCharsets.UTF_8)) {
            p.store(w, "news flash stored by the stand-in server");
        }
    }

    private void servePhoto(HttpExchange ex, String name) throws IOException {
        File f = new File(photoDir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
            send(ex, 400, "text/plain", "bad photo name");
        } else if (!f.isFile()) {
            send(ex, 404, "text/plain", "not found");
        } else {
            send(ex, 200, TYPES.getOrDefault(extension(name), "image/jpeg"), Files.readAllBytes(f.toPath()));
        }
    }
}
