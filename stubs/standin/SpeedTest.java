package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

import org.json.JSONObject;

/** Stand-in for the speed test's download and upload endpoints: N bytes down, a drained body up. */
final class SpeedTest {
    private SpeedTest() {}

    static void download(HttpExchange exchange, Map<String, String> query) throws Exception {
        int bytes = Math.max(0, Math.min(50_000_000, Integer.parseInt(query.getOrDefault("bytes", "0"))));
        StandIns.send(exchange, 200, "application/octet-stream", new byte[bytes]);
    }

    static void upload(HttpExchange exchange, Map<String, String> query) throws Exception {
        StandIns.json(exchange, 200, new JSONObject().put("received", StandIns.body(exchange).length));
    }
}
