// Stand-in for the app builder's server (http://builder.example): answers its endpoints
// (shared/notes/data-layer.md §2) and plain files, computed from stubs/server/data/.
package com.bralavik.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {

    private static final File DATA_DIR = new File("stubs/server/data");
    private static final File FILES_DIR = new File(DATA_DIR, "files");
    private static final String SECRET = "SECRET_PLACEHOLDER";
    /** How long a live stream (.aac) takes to answer. */
    public static final int STREAM_CONNECT_MS = 300;
    private static final Map<String, String> CONTENT_TYPES = Map.of("png", "image/png", "jpg", "image/jpeg",
            "jpeg", "image/jpeg", "gif", "image/gif", "pdf", "application/pdf", "mp3", "audio/mpeg",
            "aac", "audio/aac", "xml", "text/xml", "html", "text/html", "json", "application/json");

    private final JSONObject mData;
    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    /** ratingid -> {count, sum of ratings} */
    private final Map<String, double[]> mRatings = new HashMap<>();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> mCookies = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile boolean mFailing;

    private StandInServer(int port) throws IOException, JSONException {
        mData = new JSONObject(new String(Files.readAllBytes(new File(DATA_DIR, "builder.json").toPath()), UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StandInServer");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Port 0 picks a free port; binds 127.0.0.1. */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("StandInServer could not start: " + e.getMessage(), e);
        }
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Test hook: the live data (builder.json); every answer is computed from it when asked. */
    public JSONObject data() {
        return mData;
    }

    /** Test hook: while set, every request gets HTTP 500. */
    public void setFailing(boolean failing) {
        mFailing = failing;
    }

    /** Test hook: path?query of every request received so far, in order. */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    /** Test hook: the Cookie header of the last request for path, or null when it sent none. */
    public String cookieSent(String path) {
        return mCookies.get(path);
    }

    /** Routes http://builder.example/... (and https) of this JVM to the server. */
    public static void useAsProxy(StandInServer server) {
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.port()));
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("StandInServer on 127.0.0.1:" + server.port() + ", data " + DATA_DIR.getAbsolutePath());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Proxy requests carry absolute URIs; only path and query matter.
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            mRequests.add(path + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null)
                mCookies.put(path, cookie);
            else
                mCookies.remove(path);
            Map<String, String> q = query(uri.getRawQuery());
            if (mFailing) {
                send(ex, 500, "text/plain", new byte[0]);
                return;
            }
            switch (path) {
                case "/android_empty.cfm":
                    send(ex, 200, "text/html", "<html><head></head><body></body></html>".getBytes(UTF_8));
                    break;
                case "/simulator/get_app_ver.cfm":
                    appVersion(ex, q.get("app_id"));
                    break;
                case "/en/mobile_view/":
                    startPage(ex, q.get("AppId"));
                    break;
                case "/device.cfm":
                    device(ex, q);
                    break;
                case "/getImage.cfm":
                    image(ex, q);
                    break;
                default:
                    plainFile(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    // E2
    private void appVersion(HttpExchange ex, String appId) throws IOException, JSONException {
        JSONObject app = app(appId);
        JSONObject result = new JSONObject().put("errorMsg", app == null ? "Unknown app " + appId : "");
        if (app != null) {
            JSONObject versions = app.getJSONObject("versions");
            for (String key : keys(versions))
                result.put(key, versions.get(key));
        }
        // The app puts this body into a single-quoted JS string: one line, no backslashes.
        sendJson(ex, new JSONObject().put("SUCCESS", app != null).put("result", result).toString().replace("\\/", "/"));
    }

    // E3: the page embeds its data for the WebView host stand-in (stubs/host).
    private void startPage(HttpExchange ex, String appId) throws IOException, JSONException {
        JSONObject app = app(appId);
        if (app == null) {
            send(ex, 404, "text/html", new byte[0]);
            return;
        }
        JSONArray top = app.getJSONArray("screens");
        JSONArray screens = new JSONArray();
        for (int i = 0; i < top.length(); i++)
            screens.put(screen(top.getString(i)).getJSONObject("screen"));
        JSONObject options = new JSONObject();
        JSONObject children = new JSONObject();
        addScreenOptions(top, options, children);
        JSONObject page = new JSONObject().put("appId", app.getJSONObject("row").getInt("a_id"))
                .put("firstScreenId", app.getInt("firstScreenId")).put("screens", screens)
                .put("tags", app.getJSONArray("tags")).put("screenOptions", options).put("children", children);
        send(ex, 200, "text/html; charset=utf-8", ("<html><head><script>var GlobalScope = {};</script>"
                + "<script id=\"abData\" type=\"application/json\">" + page + "</script></head><body></body></html>").getBytes(UTF_8));
    }

    private void addScreenOptions(JSONArray ids, JSONObject options, JSONObject children) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            JSONObject screen = screen(ids.getString(i));
            options.put(ids.getString(i), new JSONObject().put("type", screen.getString("type")).put("options", screen.getJSONObject("options")));
            JSONArray kids = screen.optJSONArray("children");
            if (kids != null) {
                children.put(ids.getString(i), kids);
                addScreenOptions(kids, options, children);
            }
        }
    }

    // E4, E5, E7
    private void device(HttpExchange ex, Map<String, String> q) throws Exception {
        String action = q.get("cAction");
        if ("GET_APP_DETAILS".equals(action)) {
            JSONArray rows = new JSONArray();
            String error = "";
            for (String id : q.getOrDefault("app_article_id", "").split(",")) {
                JSONObject app = app(id);
                if (app == null) {
                    error = "Unknown app " + id;
                    rows = new JSONArray();
                    break;
                }
                JSONObject row = new JSONObject(app.getJSONObject("row").toString());
                row.put("app_components", row.getJSONArray("app_components").toString());
                rows.put(row);
            }
            sendJson(ex, new JSONObject().put("errorMsg", error).put("result", dataOf(rows)).toString());
        } else if ("GET_SCREEN_CONTENT".equals(action)) {
            // The app id gives the top-level screens, a screen's main_screen_id its children.
            String id = q.get("screen_article_id");
            JSONArray ids = app(id) != null ? app(id).getJSONArray("screens") : childIds(id);
            if (ids == null) {
                sendJson(ex, failure("Unknown screen " + id));
                return;
            }
            JSONArray rows = new JSONArray();
            for (int i = 0; i < ids.length(); i++)
                rows.put(screen(ids.getString(i)).getJSONObject("screen"));
            ex.getResponseHeaders().set("NqExpires-Sec", String.valueOf(mData.getInt("screenExpiresSec")));
            sendJson(ex, new JSONObject().put("success", true).put("errorMsg", "").put("errorCode", "").put("result", dataOf(rows)).toString());
        } else if ("RATING".equals(action)) {
            String ratingId = q.get("ratingid");
            String rating = q.get("rating");
            String cd = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                    .digest((SECRET + "-" + ratingId + rating + q.get("udid") + "-" + SECRET).getBytes(UTF_8)));
            if (!cd.equals(q.get("cd"))) {
                sendJson(ex, failure("Invalid vote signature"));
                return;
            }
            String closed = mData.has("closedRatings") ? mData.getJSONObject("closedRatings").optString(ratingId) : "";
            if (!closed.isEmpty()) { // data: "closedRatings": {"<ratingid>": "<errorMsg>"}
                sendJson(ex, failure(closed));
                return;
            }
            JSONObject vote = new JSONObject().put("ratingid", ratingId);
            synchronized (mRatings) {
                double[] total = mRatings.computeIfAbsent(ratingId, k -> new double[2]);
                total[0]++;
                total[1] += Double.parseDouble(rating);
                vote.put("count", (int) total[0]).put("average", total[1] / total[0]);
            }
            sendJson(ex, new JSONObject().put("success", true).put("errorMsg", "").put("result", dataOf(new JSONArray().put(vote))).toString());
        } else {
            sendJson(ex, failure("Unknown action " + action));
        }
    }

    // E6: fits the source image into iWidth x iHeight keeping its aspect; a size <= 0 keeps the original.
    private void image(HttpExchange ex, Map<String, String> q) throws IOException {
        File file = file(q.get("image"));
        BufferedImage src = file != null ? ImageIO.read(file) : null;
        if (src == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        int width = Integer.parseInt(q.getOrDefault("iWidth", "0"));
        int height = Integer.parseInt(q.getOrDefault("iHeight", "0"));
        double scale = Math.min((width > 0 ? width : src.getWidth()) / (double) src.getWidth(),
                (height > 0 ? height : src.getHeight()) / (double) src.getHeight());
        BufferedImage out = new BufferedImage(Math.max(1, (int) Math.round(src.getWidth() * scale)),
                Math.max(1, (int) Math.round(src.getHeight() * scale)), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bytes);
        send(ex, 200, "image/png", bytes.toByteArray());
    }

    private void plainFile(HttpExchange ex, String path) throws IOException, JSONException {
        File file = file(path);
        if (file == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        int maxAge = mData.getJSONObject("cache").optInt(path, -1);
        if (maxAge >= 0)
            ex.getResponseHeaders().set("Cache-Control", "max-age=" + maxAge);
        int expiresSec = mData.has("expires") ? mData.getJSONObject("expires").optInt(path, -1) : -1;
        if (expiresSec >= 0) // data: "expires": {"<path>": <seconds from now>}
            ex.getResponseHeaders().set("Expires", java.time.format.DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US)
                    .format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).plusSeconds(expiresSec)));
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (ext.equals("aac")) {
            stream(ex, file);
            return;
        }
        send(ex, 200, CONTENT_TYPES.getOrDefault(ext, "application/octet-stream"), Files.readAllBytes(file.toPath()));
    }

    /**
     * An .aac file is a live stream, as an AAC radio is: the answer comes after the stream's
     * connect time (STREAM_CONNECT_MS), then the file's bytes repeat until the client goes away.
     */
    private static void stream(HttpExchange ex, File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        try {
            Thread.sleep(STREAM_CONNECT_MS);
            ex.getResponseHeaders().set("Content-Type", "audio/aac");
            ex.sendResponseHeaders(200, 0);
            while (true) {
                ex.getResponseBody().write(bytes);
                ex.getResponseBody().flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException ended) {
            // the listener hung up, or the server stops
        }
    }

    private JSONObject app(String appId) throws JSONException {
        return appId == null ? null : mData.getJSONObject("apps").optJSONObject(appId);
    }

    private JSONObject screen(String screenId) throws JSONException {
        return mData.getJSONObject("screens").getJSONObject(screenId);
    }

    /** The children of the screen whose main_screen_id is given (none: empty), or null for an unknown id. */
    private JSONArray childIds(String mainScreenId) throws JSONException {
        JSONObject screens = mData.getJSONObject("screens");
        for (String id : keys(screens)) {
            JSONObject screen = screens.getJSONObject(id);
            if (screen.getJSONObject("screen").optString("main_screen_id").equals(mainScreenId))
                return screen.has("children") ? screen.getJSONArray("children") : new JSONArray();
        }
        return null;
    }

    /** A path under data/files, or an absolute URL whose path is; null when there is no such file. */
    private static File file(String path) {
        if (path == null)
            return null;
        if (path.startsWith("http://") || path.startsWith("https://"))
            path = URI.create(path).getPath();
        File file = new File(FILES_DIR, path);
        return file.isFile() ? file : null;
    }

    private static List<String> keys(JSONObject json) {
        List<String> keys = new ArrayList<>();
        json.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static JSONObject dataOf(JSONArray rows) throws JSONException {
        return new JSONObject().put("data", rows);
    }

    private static String failure(String errorMsg) throws JSONException {
        return new JSONObject().put("success", false).put("errorMsg", errorMsg).toString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return q;
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            ex.getResponseBody().write(body);
    }
}
