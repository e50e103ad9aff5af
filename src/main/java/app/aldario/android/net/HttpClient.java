/*
 * Performs HTTP requests over `HttpURLConnection` and returns either a parsed JSON object or raw
 * bytes. `getJson`, `postJson` and `getBytes` all go through `request`, which sends an optional
 * JSON body and reads the response up to a byte limit. Any status outside 200–299 becomes an
 * `HttpException` carrying the code, so callers such as `PanelClient` can branch on specific
 * statuses.
 */
package app.aldario.android.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class HttpClient {
    /**
     * 64 * 1024 * 1024 is 67,108,864 bytes, a cap on the response body size.
     */
    private static final int MAX_JSON_BYTES = 64 * 1024 * 1024;
    private static final int MAX_PLAYLIST_BYTES = 64 * 1024 * 1024;

    JSONObject getJson(URI uri) throws IOException, JSONException {
        final Response response = request(uri, "GET", null, MAX_JSON_BYTES);
        // Status 300 and above, including a redirect that was not followed, throws here and
        // discards the body that was read.
        if (response.code() < 200 || response.code() >= 300) throw new HttpException(response.code());
        // The body is always decoded as UTF-8, whatever charset the response declares.
        return new JSONObject(new String(response.body(), StandardCharsets.UTF_8));
    }

    JSONObject postJson(URI uri, JSONObject body) throws IOException, JSONException {
        final Response response = request(uri, "POST", body.toString().getBytes(StandardCharsets.UTF_8), MAX_JSON_BYTES);
        if (response.code() < 200 || response.code() >= 300) throw new HttpException(response.code());
        return new JSONObject(new String(response.body(), StandardCharsets.UTF_8));
    }

    byte[] getBytes(URI uri) throws IOException {
        final Response response = request(uri, "GET", null, MAX_PLAYLIST_BYTES);
        if (response.code() < 200 || response.code() >= 300) throw new HttpException(response.code());
        return response.body();
    }

    private Response request(URI uri, String method, byte[] body, int limit) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        // Both timeouts are in milliseconds: 15 s to connect, and 35 s allowed between reads
        // rather than for the whole body.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(35_000);
        // `HttpURLConnection` does not follow redirects that switch between http and https, so
        // those arrive as 3xx codes.
        connection.setInstanceFollowRedirects(true);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json, application/x-mpegURL, */*");
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Streams the body with its exact byte length declared up front, so the body must not
            // change after this point.
            connection.setFixedLengthStreamingMode(body.length);
            try (var stream = connection.getOutputStream()) {
                stream.write(body);
            }
        }
        final int code = connection.getResponseCode();
        // For status 400 and above, `getInputStream` would throw, so the error stream is read
        // instead. It may be null, which yields an empty body.
        final InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        final byte[] bytes = stream == null ? new byte[0] : readLimited(stream, limit);
        connection.disconnect();
        return new Response(code, bytes);
    }

    private byte[] readLimited(InputStream rawStream, int limit) throws IOException {
        try (var stream = new BufferedInputStream(rawStream)) {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int total = 0;
            int read;
            while ((read = stream.read(buffer)) != -1) {
                total += read;
                // The running total is checked before each chunk is written. With the 64 MiB
                // limit, the chunk that crosses 67,108,864 bytes fails the read and nothing more
                // is buffered.
                if (total > limit) throw new IOException("Respuesta demasiado grande");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private record Response(int code, byte[] body) {}

    static final class HttpException extends IOException {
        /**
         * Kept so callers can tell, for example, 403 apart from 500 without parsing the message.
         */
        final int statusCode;

        HttpException(int statusCode) {
            super("HTTP " + statusCode);
            this.statusCode = statusCode;
        }
    }
}
