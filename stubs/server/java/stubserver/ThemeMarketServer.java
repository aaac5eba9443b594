// Stand-in for the theme market server: answers the app's /tms/ requests from data.json. It is the app's HTTPS proxy:
// each CONNECT becomes a TLS connection, with the key that the tests trust (javax.net.ssl.trustStore, made by
// build/android.py), to the server on this side.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class ThemeMarketServer {
    private static final String BASE = "https://api.example/tms/";
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final JsonObject data;
    private final List<JsonObject> themes = new ArrayList<>();
    private final Map<Integer, JsonObject> paid = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;
    private final SSLContext tls;
    private final ServerSocket tunnel;

    private ThemeMarketServer() throws IOException {
        try (Reader r = new InputStreamReader(getClass().getResourceAsStream("data.json"), StandardCharsets.UTF_8)) {
            data = gson.fromJson(r, JsonObject.class);
        }
        JsonObject update = data.getAsJsonObject("update");
        update.addProperty("downloadUrl", BASE + "apk/" + update.get("downloadUrl").getAsString());
        for (JsonElement e : data.getAsJsonArray("themes")) {
            JsonObject t = e.getAsJsonObject();
            t.addProperty("uuid", UUID.nameUUIDFromBytes(("theme" + t.get("id")).getBytes()).toString());
            for (String p : new String[]{"thumbnailPath1", "thumbnailPath2", "thumbnailPath3", "qrCodePath1"}) {
                if (t.has(p)) {
                    String url = BASE + "images/" + t.get(p).getAsString();
                    t.addProperty(p + "OriginalUrl", url);
                    if (p.startsWith("thumbnail")) t.addProperty(p + "ThumbnailUrl", url);
                }
            }
            t.addProperty("apkPathUrl", BASE + "apk/" + t.get("apkPath").getAsString());
            themes.add(t);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        tls = tls();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        executor.execute(this::accept);
    }

    private static SSLContext tls() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void accept() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                executor.execute(() -> connect(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void connect(Socket client) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int c = in.read();
                if (c < 0) throw new EOFException();
                head.append((char) c);
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, null, client.getPort(), true);
            secure.setUseClientMode(false);
            Socket origin = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
            executor.execute(() -> pipe(secure, origin));
            pipe(origin, secure);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException closed) {
                // already gone
            }
        }
    }

    /** Copies until either side ends, then closes both. */
    private static void pipe(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // the other side went away
        }
    }

    public static ThemeMarketServer start() {
        try {
            return new ThemeMarketServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return tunnel.getLocalPort();
    }

    public void stop() {
        try {
            tunnel.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.stop(0);
        executor.shutdownNow();
    }

    public void markPaid(int themeId) {
        JsonObject t = theme(themeId), o = new JsonObject();
        o.addProperty("id", themeId);
        o.addProperty("orderId", UUID.randomUUID().toString().replace("-", ""));
        o.addProperty("themeId", themeId);
        o.addProperty("totalAmount", t == null ? 0 : t.get("price").getAsFloat() * t.get("discount").getAsFloat());
        o.addProperty("payStatus", 1);
        o.addProperty("status", 1);
        o.addProperty("payDatetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        paid.put(themeId, o);
    }

    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getRawPath(), query = x.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        try {
            Map<String, String> q = new HashMap<>();
            if (query != null) {
                for (String kv : query.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
            route(x, path.startsWith("/tms/") ? path.substring(5) : path, q);
        } catch (IllegalArgumentException e) {
            send(x, 10001, "参数无效", null);
        } finally {
            x.close();
        }
    }

    private void route(HttpExchange x, String p, Map<String, String> q) throws IOException {
        if (p.matches("apk/[\\w.-]+\\.apk")) {
            file(x, "theme.apk", "application/vnd.android.package-archive");
            return;
        }
        if (p.matches("images/[\\w-]+\\.png")) {
            file(x, p.substring(7), "image/png");
            return;
        }
        switch (p) {
            case "style/listByTypeId": {
                JsonElement styles = data.getAsJsonObject("styles").get(String.valueOf(num(q, "typeId")));
                ok(x, styles == null ? new JsonArray() : styles);
                break;
            }
            case "theme/listByDate": {
                int type = num(q, "typeId"), style = num(q, "styleId");
                page(x, q, themes.stream().filter(t -> num(t, "typeId") == type && (style == 0 || num(t, "styleId") == style))
                        .sorted(Comparator.comparing((JsonObject t) -> t.get("createDatetime").getAsString()).reversed()));
                break;
            }
            case "theme/listByPayedCount": {
                int type = num(q, "typeId");
                String free = need(q, "isFree");
                if (!free.equals("true") && !free.equals("false")) throw new IllegalArgumentException();
                page(x, q, themes.stream().filter(t -> num(t, "typeId") == type && (free.equals("false") || discounted(t)))
                        .sorted(Comparator.comparingInt((JsonObject t) -> num(t, "payedCount")).reversed()));
                break;
            }
            case "theme/listByBuyerId":
                need(q, "userId");
                page(x, q, themes.stream().filter(t -> paid.containsKey(num(t, "id"))));
                break;
            case "theme/getById":
                ok(x, theme(num(q, "id")));
                break;
            case "theme/getPackageTheme":
                ok(x, themes.stream().filter(t -> t.has("package")).findFirst().orElse(null));
                break;
            case "order/check":
                need(q, "userId");
                ok(x, paid.get(num(q, "themeId")));
                break;
            case "order/getOrderUUID":
                ok(x, UUID.randomUUID().toString().replace("-", ""));
                break;
            case "order/addRecord":
                need(q, "userId");
                num(q, "themeId");
                num(q, "appVersionCode");
                ok(x, "ok");
                break;
            case "pay/qrcodeByOrderUUID":
                if (need(q, "orderUUID").isEmpty()) throw new IllegalArgumentException();
                file(x, "qr.png", "image/png");
                break;
            case "pay/getImage": {
                JsonElement image = data.getAsJsonObject("images").get(need(q, "type"));
                ok(x, image == null ? null : BASE + "images/" + image.getAsString());
                break;
            }
            case "version/checkNewAndUpdate": {
                JsonObject update = data.getAsJsonObject("update");
                ok(x, num(update, "versionCode") > num(q, "version.oldVersionCode") ? update : null);
                break;
            }
            case "cdk/activate":
                need(q, "userId");
                num(q, "themeId");
                need(q, "cdk");
                send(x, 60001, "激活码不存在", null);
                break;
            default:
                x.sendResponseHeaders(404, -1);
        }
    }

    private JsonObject theme(int id) {
        return themes.stream().filter(t -> num(t, "id") == id).findFirst().orElse(null);
    }

    private static boolean discounted(JsonObject t) {
        float d = t.get("discount").getAsFloat();
        return d > 0 && d < 1;
    }

    private static int num(JsonObject o, String k) {
        return o.get(k).getAsInt();
    }

    private static int num(Map<String, String> q, String k) {
        return Integer.parseInt(need(q, k));
    }

    private static String need(Map<String, String> q, String k) {
        String v = q.get(k);
        if (v == null) throw new IllegalArgumentException(k);
        return v;
    }

    private void page(HttpExchange x, Map<String, String> q, Stream<JsonObject> s) throws IOException {
        int n = num(q, "pageNum");
        if (n < 1) throw new IllegalArgumentException();
        JsonArray a = new JsonArray();
        s.skip((n - 1) * 10L).limit(10).forEach(a::add);
        ok(x, a);
    }

    private void ok(HttpExchange x, Object d) throws IOException {
        if (d == null) send(x, 50001, "数据未找到", null);
        else send(x, 1, "成功", d);
    }

    private void send(HttpExchange x, int code, String message, Object d) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.add("data", gson.toJsonTree(d));
        write(x, gson.toJson(o).getBytes(StandardCharsets.UTF_8), "application/json;charset=utf-8");
    }

    private void file(HttpExchange x, String name, String type) throws IOException {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            x.sendResponseHeaders(404, -1);
            return;
        }
        try (in) {
            write(x, in.readAllBytes(), type);
        }
    }

    private void write(HttpExchange x, byte[] b, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, b.length);
        x.getResponseBody().write(b);
    }
}
