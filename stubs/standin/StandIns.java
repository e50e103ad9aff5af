package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-ins for the servers the app calls, which cannot be had here: the panel gateway, the
 * catalog service and the speed test over HTTPS on 127.0.0.1:443, and the viewer's Xtream panel
 * over HTTP on 127.0.0.1:80. They run inside the JVM that runs the app; the test JVM's hosts file
 * (stubs/hosts) and trust store (build/android.sh makes it) send the app's own addresses here.
 * Every answer is computed from the files in stubs/data and the request.
 */
public final class StandIns {
    static final Path DATA = Path.of("stubs", "data");
    private static boolean started;
    private static JSONObject brand;
    private static JSONObject catalog;
    private static JSONArray accounts;
    /** While set, the panel refuses every media stream, as a failing server does. */
    public static volatile boolean refuseStreams;

    private StandIns() {}

    /** Starts the servers once per JVM and reloads the data files. */
    public static synchronized void start() throws Exception {
        reset();
        if (started) return;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/api/brands/resolve", route(PanelGateway::resolve));
        https.createContext("/api/access/validate", route(PanelGateway::validate));
        https.createContext("/api/catalog/", route(CatalogService::handle));
        https.createContext("/__down", route(SpeedTest::download));
        https.createContext("/__up", route(SpeedTest::upload));
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        http.createContext("/", route(XtreamPanel::handle));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        started = true;
    }

    /** Reloads the data files, undoing whatever a test changed. */
    public static synchronized void reset() throws Exception {
        brand = new JSONObject(read("brand.json"));
        catalog = new JSONObject(read("catalog.json"));
        accounts = new JSONArray(read("accounts.json"));
        refuseStreams = false;
    }

    /** The brand the gateway serves; a test may change it, e.g. its accessMode. */
    public static synchronized JSONObject brand() { return brand; }

    /** The panel's catalog, which the catalog service serves too. */
    public static synchronized JSONObject catalog() { return catalog; }

    static synchronized JSONObject account(String username, String password) throws JSONException {
        for (int index = 0; index < accounts.length(); index++) {
            JSONObject account = accounts.getJSONObject(index);
            if (account.getString("username").equals(username)
                    && (password == null || account.getString("password").equals(password))) return account;
        }
        return null;
    }

    /** The brand's origin entry whose address is the given origin, or null. */
    static JSONObject origin(String origin) throws JSONException {
        JSONArray origins = brand().getJSONArray("origins");
        String wanted = origin == null ? "" : origin.toLowerCase().replaceAll("/+$", "");
        for (int index = 0; index < origins.length(); index++) {
            if (origins.getJSONObject(index).getString("origin").equals(wanted)) return origins.getJSONObject(index);
        }
        return null;
    }

    static String read(String name) throws IOException {
        return Files.readString(DATA.resolve(name), StandardCharsets.UTF_8);
    }

    interface Handler { void handle(HttpExchange exchange, Map<String, String> query) throws Exception; }

    private static HttpHandler route(Handler handler) {
        return exchange -> {
            try {
                handler.handle(exchange, query(exchange.getRequestURI().getRawQuery()));
            } catch (Exception exception) {
                send(exchange, 500, "text/plain", String.valueOf(exception).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        };
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream input = exchange.getRequestBody()) { return input.readAllBytes(); }
    }

    static void json(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "standins".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
