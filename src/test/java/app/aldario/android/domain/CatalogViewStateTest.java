/*
 * Checks how CatalogViewState groups one CatalogSnapshot into sections, categories and item lists,
 * and how CatalogSearchIndex matches queries over the same items. Every test works from the shared
 * snapshot of three TV items, no movies and one series, so the expected lists follow that
 * fixture's order.
 */
package app.aldario.android.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The library's tabs, categories and items, and the explore search, over one snapshot. */
public class CatalogViewStateTest {
    /**
     * Builds an item whose category string is passed in two constructor slots and whose other
     * fields are null or empty, since only id, name, type and category matter to these assertions.
     */
    private static CatalogItem item(String id, String name, CatalogItem.Type type, String category) {
        return new CatalogItem(id, name, type, category, category, null, "", null, null);
    }

    private final CatalogItem news = item("1", "Canal Noticias", CatalogItem.Type.TV, "Noticias");
    private final CatalogItem sport = item("2", "Fútbol Total", CatalogItem.Type.TV, "Deportes");
    private final CatalogItem late = item("3", "Noticias de la Noche", CatalogItem.Type.TV, "Noticias");
    private final CatalogItem series = item("4", "Río Profundo", CatalogItem.Type.SERIES, "Misterio");
    /**
     * The lists go in as TV, movies and series; the empty movie list is why no MOVIES tab appears
     * among the expected sections.
     */
    private final CatalogSnapshot snapshot = new CatalogSnapshot(List.of(news, sport, late), List.of(), List.of(series), 3);

    @Test
    public void tabsAreHomeTheExposedTypesAndFavorites() {
        CatalogViewState state = CatalogViewState.from(snapshot);
        assertEquals(List.of(CatalogViewState.Section.HOME, CatalogViewState.Section.TV,
                CatalogViewState.Section.SERIES, CatalogViewState.Section.FAVORITES), state.sections(false));
        // Passing true adds one more section to the four, giving five; which one it adds is not
        // checked here.
        assertEquals(5, state.sections(true).size());
    }

    @Test
    public void categoriesKeepTheirFirstSeenOrderWithTheirCounts() {
        CatalogViewState state = CatalogViewState.from(snapshot);
        // Categories follow first appearance in the TV list: Noticias comes from the first item,
        // Deportes from the second, and the third item raises the Noticias count to 2 instead of
        // adding an entry.
        assertEquals(List.of(new CatalogViewState.Category("Noticias", 2), new CatalogViewState.Category("Deportes", 1)),
                state.categories(CatalogViewState.Section.TV, item -> false));
        // HOME with a category name filters across every item, giving the two news channels in
        // snapshot order.
        assertEquals(List.of(news, late), state.items(CatalogViewState.Section.HOME, "Noticias", item -> false));
        // FAVORITES with a null category keeps whatever the predicate accepts, here one TV item
        // and the series, still in snapshot order.
        assertEquals(List.of(sport, series), state.items(CatalogViewState.Section.FAVORITES, null,
                item -> item == sport || item == series));
        assertEquals(List.of(new CatalogViewState.Category("Misterio", 1)),
                state.categories(CatalogViewState.Section.FAVORITES, item -> item == series));
    }

    @Test
    public void searchMatchesEveryWordIgnoringCaseAndAccents() {
        // The index is built from snapshot.all(), which lists the TV items before the series, and
        // results keep that order.
        CatalogSearchIndex index = new CatalogSearchIndex(snapshot.all());
        assertEquals(List.of(news, late), index.query("  NOTICIAS "));
        // Word order does not matter but every word must match: only the late-news title holds
        // both "noche" and "noticias".
        assertEquals(List.of(late), index.query("noche noticias"));
        // "futbol" and "RIO" find titles written with accents and in other case, so matching folds
        // both.
        assertEquals(List.of(sport), index.query("futbol"));
        assertEquals(List.of(series), index.query("RIO"));
        assertTrue(index.query("   ").isEmpty());
        // No title holds both words, so the result is empty rather than a union of the two.
        assertTrue(index.query("noticias deportes").isEmpty());
    }
}
