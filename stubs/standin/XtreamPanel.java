/*
 * Answers the Xtream-style player API, playlists, artwork and streams from the shared catalog,
 * checking the username and password in the query or stream path. Unlike a real panel, every
 * stream it serves is the same generated WAV tone, whatever the kind or extension. Every poster is
 * a flat colour made from the image name.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the viewer's Xtream panel, on every host of stubs/hosts: player_api.php (login,
 * categories and streams of each kind, get_series_info, get_vod_info), get.php playlists, the
 * plain playlist in stubs/data, the items' artwork and their media streams (a generated tone in
 * WAV), each for the accounts in stubs/data alone.
 */
final class XtreamPanel {
    private static final Map<String, String> STREAM_KINDS = Map.of("live", "live", "movie", "vod", "series", "series");

    private XtreamPanel() {}

    static void handle(HttpExchange exchange, Map<String, String> query) throws Exception {
        String path = exchange.getRequestURI().getPath();
        // Artwork and stream URLs are built from the request's Host header, so they point back at
        // whichever host name the app used.
        String origin = "http://" + exchange.getRequestHeaders().getFirst("Host");
        JSONObject account = StandIns.account(query.get("username"), query.get("password"));
        if (path.equals("/player_api.php")) {
            StandIns.json(exchange, 200, account == null
                    ? new JSONObject().put("user_info", new JSONObject().put("auth", 0))
                    : api(query.getOrDefault("action", ""), query, origin));
        } else if (path.equals("/get.php")) {
            if (account == null) StandIns.send(exchange, 403, "text/plain", new byte[0]);
            else StandIns.send(exchange, 200, "audio/x-mpegurl", playlist(origin, query).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/lists/northwind.m3u")) {
            StandIns.send(exchange, 200, "audio/x-mpegurl", StandIns.read("playlist.m3u").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/art/") && path.endsWith(".png")) {
            StandIns.send(exchange, 200, "image/png", artwork(path.substring(5, path.length() - 4)));
        } else {
            stream(exchange, path.split("/"));
        }
    }

    private static Object api(String action, Map<String, String> query, String origin) throws JSONException {
        JSONObject catalog = StandIns.catalog();
        if (action.isEmpty()) {
            return new JSONObject().put("user_info", new JSONObject().put("username", query.get("username"))
                    .put("auth", 1).put("status", "Active")).put("server_info", new JSONObject().put("url", origin));
        }
        if (action.matches("get_(live|vod|series)_categories")) {
            JSONArray categories = catalog.getJSONObject(action.split("_")[1]).getJSONArray("categories");
            JSONArray answer = new JSONArray();
            for (int index = 0; index < categories.length(); index++) {
                JSONObject category = categories.getJSONObject(index);
                answer.put(new JSONObject().put("category_id", category.getString("id"))
                        .put("category_name", category.getString("name")).put("parent_id", 0));
            }
            return answer;
        }
        if (action.equals("get_live_streams") || action.equals("get_vod_streams") || action.equals("get_series")) {
            String kind = action.equals("get_series") ? "series" : action.split("_")[1];
            JSONArray items = catalog.getJSONObject(kind).getJSONArray("items");
            JSONArray answer = new JSONArray();
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                String art = item.has("image") ? origin + "/art/" + item.getString("image") + ".png" : "";
                JSONObject entry = new JSONObject().put("num", index + 1).put("name", item.getString("name"))
                        .put("category_id", item.getString("category"));
                if (kind.equals("series")) entry.put("series_id", item.getString("id")).put("cover", art);
                else entry.put("stream_id", item.getString("id")).put("stream_icon", art)
                        .put("container_extension", item.optString("extension", kind.equals("live") ? "ts" : "mp4"));
                answer.put(entry);
            }
            return answer;
        }
        if (action.equals("get_series_info") || action.equals("get_vod_info")) {
            boolean series = action.equals("get_series_info");
            JSONObject item = find(series ? "series" : "vod", query.get(series ? "series_id" : "vod_id"));
            if (item == null) return new JSONObject();
            JSONObject info = new JSONObject().put("name", item.getString("name")).put("plot", item.optString("plot"))
                    .put("genre", item.optString("genre")).put(series ? "releaseDate" : "releasedate", item.optString("year"));
            if (!series) return new JSONObject().put("info", info).put("movie_data", new JSONObject()
                    .put("stream_id", item.getString("id")).put("name", item.getString("name")));
            JSONArray seasons = new JSONArray();
            JSONObject episodes = new JSONObject();
            JSONArray source = item.getJSONArray("seasons");
            for (int index = 0; index < source.length(); index++) {
                JSONObject season = source.getJSONObject(index);
                int number = season.getInt("number");
                seasons.put(new JSONObject().put("season_number", number).put("name", "Temporada " + number));
                JSONArray list = new JSONArray();
                JSONArray sourceEpisodes = season.getJSONArray("episodes");
                for (int episode = 0; episode < sourceEpisodes.length(); episode++) {
                    JSONObject value = sourceEpisodes.getJSONObject(episode);
                    list.put(new JSONObject().put("id", value.getString("id")).put("episode_num", episode + 1)
                            .put("title", value.getString("title")).put("season", number)
                            .put("container_extension", value.optString("extension", "mp4")));
                }
                episodes.put(String.valueOf(number), list);
            }
            return new JSONObject().put("info", info).put("seasons", seasons).put("episodes", episodes);
        }
        return new JSONArray();
    }

    /** Every live channel, movie and episode of the catalog as an M3U playlist for the account. */
    private static String playlist(String origin, Map<String, String> query) throws JSONException {
        String account = query.get("username") + "/" + query.get("password");
        StringBuilder text = new StringBuilder("#EXTM3U\n");
        JSONObject catalog = StandIns.catalog();
        for (String kind : new String[]{"live", "vod", "series"}) {
            JSONObject section = catalog.getJSONObject(kind);
            JSONArray items = section.getJSONArray("items");
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                String group = categoryName(section, item.getString("category"));
                String logo = item.has("image") ? " tvg-logo=\"" + origin + "/art/" + item.getString("image") + ".png\"" : "";
                if (!kind.equals("series")) {
                    text.append("#EXTINF:-1 tvg-id=\"").append(item.getString("id")).append('"').append(logo)
                            .append(" group-title=\"").append(group).append("\",").append(item.getString("name")).append('\n')
                            .append(origin).append(kind.equals("live") ? "/live/" : "/movie/").append(account).append('/')
                            .append(item.getString("id")).append('.').append(item.optString("extension", kind.equals("live") ? "ts" : "mp4")).append('\n');
                    continue;
                }
                JSONArray seasons = item.getJSONArray("seasons");
                for (int season = 0; season < seasons.length(); season++) {
                    JSONArray episodes = seasons.getJSONObject(season).getJSONArray("episodes");
                    for (int episode = 0; episode < episodes.length(); episode++) {
                        JSONObject value = episodes.getJSONObject(episode);
                        text.append("#EXTINF:-1 tvg-id=\"").append(value.getString("id")).append('"').append(logo)
                                .append(" group-title=\"").append(group).append("\",").append(item.getString("name"))
                                .append(String.format(" S%02d E%02d", seasons.getJSONObject(season).getInt("number"), episode + 1))
                                .append('\n').append(origin).append("/series/").append(account).append('/')
                                .append(value.getString("id")).append('.').append(value.optString("extension", "mp4")).append('\n');
                    }
                }
            }
        }
        return text.toString();
    }

    /** /{live|movie|series}/{username}/{password}/{id}.{extension}: the account's stream, a tone. */
    private static void stream(HttpExchange exchange, String[] path) throws Exception {
        String kind = path.length == 5 ? STREAM_KINDS.get(path[1]) : null;
        if (kind == null) {
            StandIns.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        if (StandIns.account(path[2], path[3]) == null) {
            StandIns.send(exchange, 403, "text/plain", new byte[0]);
            return;
        }
        // Only the text before the last dot is used as the id; the extension is never compared
        // with the item's, so any extension gets the tone.
        String id = path[4].contains(".") ? path[4].substring(0, path[4].lastIndexOf('.')) : path[4];
        boolean known = kind.equals("series") ? episodeExists(id) : find(kind, id) != null;
        // refuseStreams is checked only after the path and account checks. While it is set, a bad
        // path still gets 404 and a bad account still gets 403.
        if (StandIns.refuseStreams || !known) {
            StandIns.send(exchange, StandIns.refuseStreams ? 503 : 404, "text/plain", new byte[0]);
            return;
        }
        StandIns.send(exchange, 200, "audio/wav", tone());
    }

    static String categoryName(JSONObject section, String id) throws JSONException {
        JSONArray categories = section.getJSONArray("categories");
        for (int index = 0; index < categories.length(); index++) {
            if (categories.getJSONObject(index).getString("id").equals(id)) return categories.getJSONObject(index).getString("name");
        }
        return "";
    }

    private static JSONObject find(String kind, String id) throws JSONException {
        JSONArray items = StandIns.catalog().getJSONObject(kind).getJSONArray("items");
        for (int index = 0; index < items.length(); index++) {
            if (items.getJSONObject(index).getString("id").equals(id)) return items.getJSONObject(index);
        }
        return null;
    }

    private static boolean episodeExists(String id) throws JSONException {
        JSONArray series = StandIns.catalog().getJSONObject("series").getJSONArray("items");
        for (int item = 0; item < series.length(); item++) {
            JSONArray seasons = series.getJSONObject(item).getJSONArray("seasons");
            for (int season = 0; season < seasons.length(); season++) {
                JSONArray episodes = seasons.getJSONObject(season).getJSONArray("episodes");
                for (int episode = 0; episode < episodes.length(); episode++) {
                    if (episodes.getJSONObject(episode).getString("id").equals(id)) return true;
                }
            }
        }
        return false;
    }

    private static byte[] tone;

    /**
     * A 440 Hz tone of 40 s: 8 kHz, 8-bit mono PCM in a WAV file, short enough that a player
     * loads it whole at once.
     */
    private static synchronized byte[] tone() {
        // The tone is built once and shared by every stream. At 8-bit mono, 40 s at 8000 samples a
        // second is 320000 data bytes after the 44-byte header.
        if (tone != null) return tone;
        int rate = 8000;
        int samples = rate * 40;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int index = 0; index < samples; index++) wav.put((byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * index / rate)));
        tone = wav.array();
        return tone;
    }

    /** A poster in a colour of its own, from the artwork's name. */
    private static byte[] artwork(String name) throws Exception {
        BufferedImage image = new BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        // The hue is the name's hash mod 360 over 360, so the same name always gives the same
        // colour.
        graphics.setColor(Color.getHSBColor(Math.floorMod(name.hashCode(), 360) / 360f, 0.6f, 0.7f));
        graphics.fillRect(0, 0, 120, 180);
        graphics.dispose();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }
}
