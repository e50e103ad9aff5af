/*
 * Exercises SourceClient, SeriesClient and UriTools against the panel that StandIns.start() brings
 * up before each test, whose JSON catalog the tests read through StandIns.catalog() and edit in
 * place. Xtream credentials are checked by the panel and turned into a CatalogSnapshot plus a
 * playlist URI, M3U sources are read entry by entry, and series details are fetched per id. An
 * edit to the catalog shows in the next client call, so each test makes its change before the call
 * it means to affect.
 */
package app.aldario.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.aldario.android.domain.CatalogItem;
import app.aldario.android.domain.CatalogSnapshot;
import app.aldario.android.domain.SeriesDetails;
import app.aldario.android.domain.SourceCredentials;
import app.aldario.android.domain.SourceMethod;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** The rules of reading a viewer's source: Xtream accounts, M3U playlists and series details. */
@RunWith(RobolectricTestRunner.class)
public class SourceClientTest {
    private final SourceClient client = new SourceClient();

    @Before
    public void start() throws Exception { StandIns.start(); }

    /**
     * Builds Xtream credentials for the panel with user "demo", the given password and an empty
     * playlist URL; "demo123" is the password the panel accepts and "wrong" one it refuses.
     */
    private static SourceCredentials xtream(String password) {
        return new SourceCredentials(SourceMethod.XTREAM, "http://tv.northwind.example/", "demo", password.toCharArray(), "");
    }

    @Test
    public void anXtreamAccountIsRefusedUnlessThePanelAuthenticatesIt() {
        // A refused login surfaces as an IOException whose message is the user-facing Spanish
        // text, so changing that string breaks this assertion.
        IOException refused = assertThrows(IOException.class, () -> client.validate(xtream("wrong")));
        assertEquals("Usuario o contraseña incorrectos", refused.getMessage());
    }

    @Test
    public void anXtreamCatalogComesFromThePanelsListsAndSurvivesTheirFailure() throws Exception {
        SourceClient.Validation validation = client.validate(xtream("demo123"));
        CatalogSnapshot catalog = validation.catalog();
        // Five live items come from the panel's live list; the movie at index 1 shows that its id,
        // category name and container extension are carried over, while directStream stays null
        // for a panel movie.
        assertEquals(5, catalog.tv().size());
        CatalogItem movie = catalog.movies().get(1);
        assertEquals("2002", movie.id());
        assertEquals("Comedia", movie.category());
        assertEquals("mkv", movie.extension());
        assertNull(movie.directStream());
        // Series artwork comes back as an absolute URI on the panel host.
        assertEquals(URI.create("http://tv.northwind.example/art/rio.png"), catalog.series().get(0).image());
        // The playlist URI is the panel's get.php with username and password in the query and the
        // m3u_plus type with ts output.
        assertEquals(URI.create("http://tv.northwind.example/get.php?username=demo&password=demo123&type=m3u_plus&output=ts"),
                validation.playlist());

        // With the "vod" part removed the panel can no longer serve that list; validation still
        // returns, but with an empty catalog instead of throwing.
        StandIns.catalog().remove("vod");
        assertEquals(0, client.validate(xtream("demo123")).catalog().size());
    }

    @Test
    public void aPlaylistIsReadEntryByEntryWithItsTypeFromThePath() throws Exception {
        // The playlist holds four entries, and each item takes its id, name, category, logo and
        // stream from its entry.
        List<CatalogItem> items = client.loadPlaylist(URI.create("http://tv.northwind.example/lists/northwind.m3u")).catalog().all();
        assertEquals(4, items.size());
        CatalogItem news = items.get(0);
        assertEquals("noticias.north", news.id());
        assertEquals("Canal Noticias 24", news.name());
        assertEquals("Noticias", news.category());
        assertEquals(URI.create("http://tv.northwind.example/art/noticias.png"), news.image());
        assertEquals(URI.create("http://tv.northwind.example/live/demo/demo123/1001.ts"), news.directStream());
        // The type is read from the stream path: the live path gives TV, and the entries at index
        // 2 and 3 come out as MOVIE and SERIES.
        assertEquals(CatalogItem.Type.TV, news.type());
        CatalogItem movie = items.get(2);
        assertEquals(CatalogItem.Type.MOVIE, movie.type());
        // The movie entry lands in the category "Contenido" and gets its extension from its
        // stream.
        assertEquals("Contenido", movie.category());
        assertEquals("mp4", movie.extension());
        assertEquals(CatalogItem.Type.SERIES, items.get(3).type());
    }

    @Test
    public void aPlaylistWithoutEntriesFailsItsValidation() {
        // M3U credentials carry only a URL; this one points at the panel API rather than at a
        // playlist, so it yields no entries and validate throws.
        SourceCredentials empty = new SourceCredentials(SourceMethod.M3U, "", "", null,
                "http://tv.northwind.example/player_api.php?username=demo&password=demo123");
        assertThrows(IOException.class, () -> client.validate(empty));
    }

    @Test
    public void seriesSeasonsComeInNumberOrder() throws Exception {
        // Swaps the first series' two seasons in the panel JSON so the load below has to put them
        // back in order.
        JSONArray seasons = StandIns.catalog().getJSONObject("series").getJSONArray("items").getJSONObject(0).getJSONArray("seasons");
        StandIns.catalog().getJSONObject("series").getJSONArray("items").getJSONObject(0)
                .put("seasons", new JSONArray().put(seasons.get(1)).put(seasons.get(0)));

        // load takes a series id and Xtream credentials and returns the name, year and seasons
        // with their episodes.
        SeriesDetails details = new SeriesClient().load("3001", xtream("demo123"));

        assertEquals("Río Profundo", details.name());
        assertEquals("2021", details.year());
        // Seasons come out as 1 then 2 despite the reversed input, so they are ordered by number,
        // not by panel order.
        assertEquals(List.of(1, 2), details.seasons().stream().map(SeriesDetails.Season::number).toList());
        SeriesDetails.Episode second = details.seasons().get(1).episodes().get(1);
        assertEquals("40022", second.id());
        assertEquals(2, second.number());
        assertEquals("La crecida", second.title());
        // A movie loaded through loadMovie has no seasons.
        assertTrue(new SeriesClient().loadMovie("2001", xtream("demo123")).seasons().isEmpty());
        // Series details need Xtream credentials; M3U credentials are refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new SeriesClient().load("3001",
                new SourceCredentials(SourceMethod.M3U, "", "", null, "http://tv.northwind.example/lists/northwind.m3u")));
    }

    @Test
    public void anOriginKeepsSchemeHostAndPortAlone() {
        // requireOrigin lowercases scheme and host, keeps the port and drops path and query; a
        // non-http scheme and a string with no scheme are both refused.
        assertEquals(URI.create("http://tv.example:8080"), UriTools.requireOrigin("HTTP://TV.Example:8080/path/?q=1"));
        assertThrows(IllegalArgumentException.class, () -> UriTools.requireOrigin("ftp://tv.example"));
        assertThrows(IllegalArgumentException.class, () -> UriTools.requireOrigin("northwindstream"));
        // encode writes the space as %20 rather than "+", escapes "&", and writes "ñ" as its two
        // UTF-8 bytes.
        assertEquals("a%20b%26c%C3%B1", UriTools.encode("a b&cñ"));
    }
}
