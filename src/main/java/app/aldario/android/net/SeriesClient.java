/*
 * Fetches one series or one movie from the panel's player API and turns the JSON into
 * SeriesDetails. Both loads go through info, which accepts only XTREAM credentials and builds the
 * request with SourceClient.api. Both then read name, plot, genre and a four-digit year from the
 * info object. For a series, each key of the episodes object is a season number whose array
 * becomes that season's episodes; the season name comes from the separate seasons array, and
 * episodes and seasons are each sorted by number.
 */
package app.aldario.android.net;

import app.aldario.android.domain.SeriesDetails;
import app.aldario.android.domain.SourceCredentials;
import app.aldario.android.domain.SourceMethod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Series seasons and movie details from an Xtream panel. */
public final class SeriesClient {
    private final HttpClient http = new HttpClient();

    public SeriesDetails load(String seriesId, SourceCredentials credentials) throws Exception {
        // The id is percent-encoded so characters such as & or spaces cannot split the query.
        final JSONObject root = info(credentials, "action=get_series_info&series_id=" + UriTools.encode(seriesId));
        // A missing info or episodes object becomes an empty one, giving blank fields and no
        // seasons instead of an exception.
        final JSONObject info = root.optJSONObject("info") == null ? new JSONObject() : root.optJSONObject("info");
        final JSONObject episodes = root.optJSONObject("episodes") == null ? new JSONObject() : root.optJSONObject("episodes");
        final JSONArray seasonArray = root.optJSONArray("seasons");
        final List<SeriesDetails.Season> seasons = new ArrayList<>();
        for (Iterator<String> keys = episodes.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            // Keys are trimmed and parsed as integers; a key that is not a number throws
            // NumberFormatException out of load.
            final int number = Integer.parseInt(key.trim());
            final JSONArray array = episodes.optJSONArray(key);
            final List<SeriesDetails.Episode> list = new ArrayList<>();
            for (int index = 0; array != null && index < array.length(); index++) {
                final JSONObject episode = array.getJSONObject(index);
                // An episode without season or episode_num takes the key's season number and its
                // 1-based position in the array.
                list.add(new SeriesDetails.Episode(episode.optString("id"), episode.optInt("season", number),
                        episode.optInt("episode_num", index + 1), episode.optString("title"),
                        episode.optString("container_extension")));
            }
            list.sort(Comparator.comparingInt(SeriesDetails.Episode::number));
            String name = null;
            // Scans the whole seasons array: if several entries share the number, the last one's
            // name is kept, and with none the name stays null.
            for (int index = 0; seasonArray != null && index < seasonArray.length(); index++) {
                final JSONObject season = seasonArray.optJSONObject(index);
                if (season != null && season.optInt("season_number", -1) == number) name = season.optString("name");
            }
            seasons.add(new SeriesDetails.Season(number, name, list));
        }
        seasons.sort(Comparator.comparingInt(SeriesDetails.Season::number));
        return new SeriesDetails(info.optString("name"), info.optString("plot"), info.optString("genre"),
                year(info), seasons);
    }

    public SeriesDetails loadMovie(String vodId, SourceCredentials credentials) throws Exception {
        final JSONObject root = info(credentials, "action=get_vod_info&vod_id=" + UriTools.encode(vodId));
        final JSONObject info = root.optJSONObject("info") == null ? new JSONObject() : root.optJSONObject("info");
        final JSONObject movie = root.optJSONObject("movie_data");
        // The info name is used when info has that key; otherwise movie_data's name, or an empty
        // string when movie_data is absent.
        final String name = info.optString("name", movie == null ? "" : movie.optString("name"));
        return new SeriesDetails(name, info.optString("plot"), info.optString("genre"), year(info), List.of());
    }

    private JSONObject info(SourceCredentials credentials, String query) throws Exception {
        if (credentials == null || credentials.method() != SourceMethod.XTREAM) {
            throw new IllegalArgumentException("Disponible solo para cuentas Xtream");
        }
        return http.getJson(SourceClient.api(credentials, query));
    }

    /** The year leads the release date ("2019-04-05" gives "2019"). */
    private String year(JSONObject info) {
        // Fields are tried in this order and the first trimmed value starting with four digits
        // decides, so a release date is preferred over year; with none the result is an empty
        // string.
        for (String field : new String[]{"releaseDate", "release_date", "releasedate", "year"}) {
            final String value = info.optString(field).trim();
            if (value.matches("\\d{4}.*")) return value.substring(0, 4);
        }
        return "";
    }
}
