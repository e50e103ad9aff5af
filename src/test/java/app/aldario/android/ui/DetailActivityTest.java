/*
 * Drives DetailActivity under Robolectric for panel movies, series, live channels and playlist
 * items, after StandIns.start() and a sign-in through Screens. Each test finds an item in the
 * loaded catalog by name, opens the detail screen for it, taps a button by its Spanish label and
 * reads the Intent that starts PlayerActivity. The extras checked there, the stream URL list, the
 * start index, the episode titles and the resume position, carry the hand-over to playback.
 * Details and episodes arrive after the screen opens, so text from them is polled with await.
 */
package app.aldario.android.ui;

import static app.aldario.android.ui.Screens.await;
import static app.aldario.android.ui.Screens.root;
import static app.aldario.android.ui.Screens.shows;
import static app.aldario.android.ui.Screens.spanish;
import static app.aldario.android.ui.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import app.aldario.android.R;
import app.aldario.android.YdtApplication;
import app.aldario.android.domain.CatalogItem;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1500dp")
public class DetailActivityTest {
    /**
     * The panel base that every expected stream URL below starts with.
     */
    private static final String PANEL = "http://tv.northwind.example/";
    private YdtApplication app;
    private DetailActivity detail;

    @Before
    public void signIn() throws Exception {
        StandIns.start();
        app = Screens.signedInAsAna();
    }

    /**
     * Opens the detail screen for the item, keeps the activity for later Intent checks and returns
     * its root view.
     */
    private View open(CatalogItem item) {
        detail = Screens.open(DetailActivity.class, DetailActivity.intent(app, item)).get();
        return root(detail);
    }

    /**
     * Looks the item up by exact name in the current catalog and fails the test if none matches.
     */
    private CatalogItem find(String name) {
        return app.catalogStore().snapshot().all().stream().filter(item -> item.name().equals(name)).findFirst().orElseThrow();
    }

    /**
     * Taps the labelled button and returns the Intent it started for PlayerActivity.
     */
    private Intent play(View root, int label) {
        tap(root, spanish(label));
        return Screens.started(detail, PlayerActivity.class);
    }

    @Test
    public void aMovieShowsThePanelsDetailsPlaysAndTogglesFavorite() {
        View root = open(find("La Montaña Silenciosa"));
        assertTrue(shows(root, "Drama"));
        // The plot is loaded after opening, so it is polled; the genre and year then appear joined
        // by a spaced middle dot.
        await(() -> shows(root, "Una guía de montaña busca a su hermano perdido."));
        assertTrue(shows(root, "Drama  ·  2019"));

        // Adding a favorite relabels the button and stores the item for the active profile.
        tap(root, spanish(R.string.add_favorite));
        assertTrue(shows(root, spanish(R.string.in_favorites)));
        assertTrue(app.favoritesStore().contains(find("La Montaña Silenciosa")));

        Intent player = play(root, R.string.play);
        // A panel movie plays one URL built from the panel base, the movie path, username,
        // password, id and extension.
        assertEquals(List.of(PANEL + "movie/demo/demo123/2001.mp4"), player.getStringArrayListExtra("streams"));
    }

    @Test
    public void aSeriesListsItsEpisodesBySeasonAndPlaysThem() {
        View root = open(find("Río Profundo"));
        // Four episodes across seasons 1 and 2 appear once the series details load.
        await(() -> shows(root, spanish(R.string.episodes_count, 4)));
        assertTrue(shows(root, spanish(R.string.season_number, 1)));
        assertTrue(shows(root, spanish(R.string.season_number, 2)));
        assertTrue(shows(root, "Corriente abajo"));

        // Playing the first episode hands over every episode of every season in order as one list
        // starting at index 0.
        Intent first = play(root, R.string.play_first_episode);
        assertEquals(List.of(PANEL + "series/demo/demo123/40011.mp4", PANEL + "series/demo/demo123/40012.mp4",
                PANEL + "series/demo/demo123/40021.mp4", PANEL + "series/demo/demo123/40022.mp4"),
                first.getStringArrayListExtra("streams"));
        assertEquals(0, first.getIntExtra("index", -1));

        // Tapping an episode passes the same list with its position: the second episode of season
        // 2 is index 3 of four.
        Screens.click(Screens.text(root, "La crecida"));
        Intent episode = Screens.started(detail, PlayerActivity.class);
        assertEquals(3, episode.getIntExtra("index", -1));
        assertEquals(List.of("El hallazgo", "La orilla", "Corriente abajo", "La crecida"), episode.getStringArrayListExtra("titles"));
    }

    @Test
    @Config(qualifiers = "w960dp-h1600dp-television")
    public void onTelevisionDownAndUpMoveBetweenTheButtons() {
        View root = open(find("La Montaña Silenciosa"));
        View favorite = Screens.text(root, spanish(R.string.add_favorite));
        View play = Screens.text(root, spanish(R.string.play));
        // The first ScrollView in the detail layout, used for focus search.
        android.widget.ScrollView scroll = Screens.find(root, android.widget.ScrollView.class, view -> true);
        // Within the scroll view, down from the favorite button must reach play and up from play
        // must return to favorite.
        assertEquals(play, scroll.focusSearch(favorite, View.FOCUS_DOWN));
        assertEquals(favorite, scroll.focusSearch(play, View.FOCUS_UP));
    }

    @Test
    public void aSeriesWithoutEpisodesSaysSo() {
        // A series whose details hold no episodes replaces the loading text with the unavailable
        // message.
        View root = open(find("Faro Norte"));
        await(() -> shows(root, spanish(R.string.episodes_unavailable)));
        assertFalse(shows(root, spanish(R.string.loading_episodes)));
        View play = Screens.text(root, spanish(R.string.play));
        // With nothing to play, the play button is disabled and its tint for its current state is
        // not the brand accent.
        assertFalse(play.isEnabled());
        assertNotEquals(Ui.color(detail, R.color.brand_accent),
                play.getBackgroundTintList().getColorForState(play.getDrawableState(), 0));
    }

    @Test
    public void aLiveChannelPlaysItsStream() {
        // A live channel plays one URL under the live path with the ts extension.
        View root = open(find("Canal Noticias 24"));
        Intent player = play(root, R.string.play);
        assertEquals(List.of(PANEL + "live/demo/demo123/1001.ts"), player.getStringArrayListExtra("streams"));
    }

    @Test
    public void aPlaylistItemPlaysItsOwnStream() {
        // Clears the stored credentials under that key, then signs in with the playlist URL, so
        // the catalog now holds playlist entries.
        new app.aldario.android.security.SessionCredentialStore(app).clear("northwind-stream");
        LoginActivity login = Screens.open(LoginActivity.class);
        tap(root(login), spanish(R.string.m3u_playlist));
        Screens.type(root(login), spanish(R.string.playlist_url), PANEL + "lists/northwind.m3u");
        tap(root(login), spanish(R.string.continue_label));
        Screens.started(login, ProfileActivity.class);

        // A playlist entry plays the single URL written in its playlist.
        View root = open(find("Río Profundo S01 E01"));
        Intent player = play(root, R.string.play);
        assertEquals(List.of(PANEL + "series/demo/demo123/40011.mp4"), player.getStringArrayListExtra("streams"));
    }

    @Test
    public void savedProgressOffersToContinueThereAndFillsTheContinueRail() {
        CatalogItem movie = find("La Montaña Silenciosa");
        CatalogItem series = find("Río Profundo");
        // Saves 30 s of 40 s for the movie and 12 s of 40 s for the series; the last argument is
        // the episode index, here 2.
        app.resumeStore().save(movie.type().name(), movie.id(), 30_000L, 40_000L, 0);
        app.resumeStore().save(series.type().name(), series.id(), 12_000L, 40_000L, 2);

        View movieRoot = open(movie);
        // Continue watching on the movie passes the saved position in milliseconds.
        Intent player = play(movieRoot, R.string.continue_watching);
        assertEquals(30_000L, player.getLongExtra("position", 0L));

        View seriesRoot = open(series);
        await(() -> shows(seriesRoot, spanish(R.string.episodes_count, 4)));
        // For the series it starts at the saved episode index with its position; episodes must be
        // loaded first, hence the await.
        Intent episode = play(seriesRoot, R.string.continue_watching);
        assertEquals(2, episode.getIntExtra("index", -1));
        assertEquals(12_000L, episode.getLongExtra("position", 0L));

        // The two saved entries make the catalog screen show a continue rail counting two items.
        ExperienceActivity screen = Screens.open(ExperienceActivity.class);
        await(() -> shows(root(screen), spanish(R.string.continue_section)) && shows(root(screen), spanish(R.string.items_count, 2)));
    }
}
