/*
 * Turns the viewer's source credentials into a CatalogSnapshot along one of two paths. For an M3U
 * source, validate downloads the playlist through loadPlaylist, which sorts entries into TV, movie
 * and series lists by their stream path. For a panel source, validate checks the login through the
 * player API, then reads categories and streams for live, VOD and series, and returns the
 * account's own M3U address alongside. The api, playlistOf and account helpers build every request
 * URI from the credentials' origin and a short-lived copy of the password, which is zeroed once
 * the URI exists.
 */
package app.aldario.android.net;

import app.aldario.android.domain.CatalogItem;
import app.aldario.android.domain.CatalogSnapshot;
import app.aldario.android.domain.SourceCredentials;
import app.aldario.android.domain.SourceMethod;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Validates the viewer's own source and reads its catalog: an Xtream panel or an M3U playlist. */
public final class SourceClient {
    /**
     * Matches key="value" pairs in an #EXTINF line; keys are letters and hyphens only, such as
     * tvg-logo or group-title, and values cannot hold a double quote.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z-]+)=\"([^\"]*)\"");
    private final HttpClient http = new HttpClient();

    /** The catalog a source holds, and the playlist it can be read from again. */
    public record Validation(CatalogSnapshot catalog, URI playlist) {}

    public Validation validate(SourceCredentials credentials) throws Exception {
        if (credentials.method() == SourceMethod.M3U) {
            // The emptiness check lives here, so loadPlaylist itself returns an empty snapshot for
            // a playlist with no usable entries.
            final Validation playlist = loadPlaylist(URI.create(credentials.playlistUrl()));
            if (playlist.catalog().size() == 0) throw new IOException("La lista no tiene contenido");
            return playlist;
        }
        // An empty query gives the bare login URL; the answer must carry user_info with auth equal
        // to 1, or the account is refused.
        final JSONObject login = http.getJson(api(credentials, ""));
        final JSONObject user = login.optJSONObject("user_info");
        if (user == null || user.optInt("auth", 0) != 1) throw new IOException("Usuario o contraseña incorrectos");
        CatalogSnapshot catalog;
        try {
            // The three lists are fetched one after another, and a failure in any of them discards
            // all three.
            catalog = new CatalogSnapshot(
                    streams(credentials, "live", "get_live_streams", "stream_id", "stream_icon", CatalogItem.Type.TV),
                    streams(credentials, "vod", "get_vod_streams", "stream_id", "stream_icon", CatalogItem.Type.MOVIE),
                    streams(credentials, "series", "get_series", "series_id", "cover", CatalogItem.Type.SERIES),
                    null);
        } catch (IOException | JSONException exception) {
            // The account is valid even when its lists cannot be read.
            catalog = CatalogSnapshot.empty();
        }
        // The playlist URI is returned even when the catalog came back empty.
        return new Validation(catalog, playlistOf(credentials));
    }

    /** Downloads an M3U playlist and reads its #EXTINF entries as items with a direct stream. */
    public Validation loadPlaylist(URI playlist) throws IOException {
        final String text = new String(http.getBytes(playlist), StandardCharsets.UTF_8);
        final List<CatalogItem> tv = new ArrayList<>();
        final List<CatalogItem> movies = new ArrayList<>();
        final List<CatalogItem> series = new ArrayList<>();
        // Splits on both LF and CRLF line endings.
        final String[] lines = text.split("\\r?\\n");
        for (int index = 0; index < lines.length; index++) {
            final String line = lines[index].trim();
            if (!line.startsWith("#EXTINF")) continue;
            String url = "";
            // The stream URL is the next line not starting with #, so option lines between #EXTINF
            // and the URL are skipped; index moves past them, and the outer loop resumes after the
            // URL.
            while (index + 1 < lines.length && url.isEmpty()) {
                final String next = lines[++index].trim();
                if (!next.startsWith("#")) url = next;
            }
            final URI stream = CatalogClient.safeUri(url);
            // Entries whose URL is missing or for which safeUri gives null are dropped.
            if (stream == null) continue;
            final Map<String, String> attributes = new HashMap<>();
            // Text after the last comma is the display name; the attribute pattern reads only the
            // part before it.
            final int comma = line.lastIndexOf(',');
            final Matcher matcher = ATTRIBUTE.matcher(comma < 0 ? line : line.substring(0, comma));
            while (matcher.find()) attributes.put(matcher.group(1).toLowerCase(), matcher.group(2).trim());
            final String name = comma < 0 ? "" : line.substring(comma + 1).trim();
            final String group = attributes.getOrDefault("group-title", "");
            final String category = group.isBlank() ? "Contenido" : group;
            final String path = stream.getPath() == null ? "" : stream.getPath();
            // The stream path decides the type: /movie/ makes a movie, /series/ a series, anything
            // else TV.
            final CatalogItem.Type type = path.contains("/movie/") ? CatalogItem.Type.MOVIE
                    : path.contains("/series/") ? CatalogItem.Type.SERIES : CatalogItem.Type.TV;
            final String id = attributes.getOrDefault("tvg-id", "");
            final int dot = path.lastIndexOf('.');
            // Without tvg-id the id is the entry's 1-based position among kept entries, so the
            // third kept entry gets "3". The extension is what follows the last dot of the final
            // path segment, so /live/a/1.ts gives "ts", and a segment without a dot gives an empty
            // string. The category fills both category fields, and a blank name falls back to the
            // URL.
            final CatalogItem item = new CatalogItem(
                    id.isBlank() ? String.valueOf(tv.size() + movies.size() + series.size() + 1) : id,
                    name.isBlank() ? url : name, type, category, category,
                    CatalogClient.safeUri(attributes.getOrDefault("tvg-logo", "")),
                    dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "", stream, null);
            (type == CatalogItem.Type.MOVIE ? movies : type == CatalogItem.Type.SERIES ? series : tv).add(item);
        }
        return new Validation(new CatalogSnapshot(tv, movies, series, null), playlist);
    }

    /** player_api.php on the credentials' origin, with the account and the given query. */
    static URI api(SourceCredentials credentials, String query) {
        // A non-empty query is appended after the account parameters with a leading &.
        return account(credentials, "/player_api.php", query.isEmpty() ? "" : "&" + query);
    }

    private static URI playlistOf(SourceCredentials credentials) {
        return account(credentials, "/get.php", "&type=m3u_plus&output=ts");
    }

    private static URI account(SourceCredentials credentials, String path, String query) {
        // Only scheme, host and port of the access address are kept, so any path the viewer typed
        // is replaced by the given path.
        final URI origin = UriTools.requireOrigin(credentials.access());
        final char[] password = credentials.passwordCopy();
        try {
            return URI.create(origin + path + "?username=" + UriTools.encode(credentials.username())
                    + "&password=" + UriTools.encode(new String(password)) + query);
        } finally {
            // The password copy is cleared in finally, whether or not URI creation throws.
            Arrays.fill(password, '\0');
        }
    }

    private List<CatalogItem> streams(SourceCredentials credentials, String kind, String action,
            String idField, String imageField, CatalogItem.Type type) throws IOException, JSONException {
        // Maps category id to name for this kind; items whose id is not in the map, or maps to a
        // blank name, fall under "Contenido".
        final Map<String, String> categories = new HashMap<>();
        final JSONArray categoryArray = array(api(credentials, "action=get_" + kind + "_categories"));
        for (int index = 0; index < categoryArray.length(); index++) {
            final JSONObject category = categoryArray.optJSONObject(index);
            if (category != null) categories.put(category.optString("category_id"), category.optString("category_name"));
        }
        final JSONArray array = array(api(credentials, "action=" + action));
        final List<CatalogItem> items = new ArrayList<>(array.length());
        for (int index = 0; index < array.length(); index++) {
            final JSONObject object = array.optJSONObject(index);
            if (object == null) continue;
            final String id = object.optString(idField).trim();
            final String name = object.optString("name").trim();
            // Items without an id or a name are skipped.
            if (id.isEmpty() || name.isEmpty()) continue;
            final String categoryId = object.optString("category_id");
            final String category = categories.getOrDefault(categoryId, "");
            items.add(new CatalogItem(id, name, type, categoryId, category.isBlank() ? "Contenido" : category,
                    CatalogClient.safeUri(object.optString(imageField).trim()), object.optString("container_extension"), null, null));
        }
        return items;
    }

    private JSONArray array(URI uri) throws IOException, JSONException {
        // The body is decoded as UTF-8; a body that is not a JSON array throws JSONException,
        // which validate catches.
        return new JSONArray(new String(http.getBytes(uri), StandardCharsets.UTF_8));
    }
}
