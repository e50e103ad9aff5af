/*
 * Drives ExperienceActivity under Robolectric: the center page with its spotlight carousel and
 * rails, the library tabs and category filter, the explore search, and the system page with
 * language, diagnostics, parental control, content refresh, profiles, disconnect and links.
 * StandIns.start() runs before each test and most tests open the screen through
 * Screens.catalogScreen(); a test that needs other catalog data edits StandIns.catalog() before
 * that call. Views are found by Spanish text or content description, background work is polled
 * with await, and Screens.pass moves time on for the carousel and the search delay.
 */
package app.aldario.android.ui;

import static app.aldario.android.ui.Screens.await;
import static app.aldario.android.ui.Screens.described;
import static app.aldario.android.ui.Screens.root;
import static app.aldario.android.ui.Screens.shows;
import static app.aldario.android.ui.Screens.spanish;
import static app.aldario.android.ui.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.aldario.android.R;
import app.aldario.android.YdtApplication;
import app.aldario.android.brand.BrandConfig;
import app.aldario.android.domain.CatalogItem;
import app.aldario.android.security.SessionCredentialStore;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1500dp")
public class ExperienceActivityTest {
    /**
     * The application object, whose stores the tests read to confirm what a tap changed.
     */
    private YdtApplication app;
    /**
     * The screen under test; reassigned when a test reopens the activity, so root() always reads
     * the latest one.
     */
    private ExperienceActivity screen;

    @Before
    public void signIn() throws Exception {
        StandIns.start();
        app = (YdtApplication) RuntimeEnvironment.getApplication();
    }

    private View root() { return Screens.root(screen); }

    private void dock(int label) { tap(root(), spanish(label)); }

    /** The poster tile that shows the title, on a rail or in a grid. */
    private ViewGroup tile(String name) {
        // A tile is found through its title label whose parent's first child is a FrameLayout;
        // that frame holds the poster at index 0 and the favorite toggle at index 1, which the
        // tests below reach by index.
        TextView label = Screens.find(root(), TextView.class, view -> name.contentEquals(view.getText())
                && ((ViewGroup) view.getParent()).getChildAt(0) instanceof android.widget.FrameLayout);
        assertNotNull("no tile " + name, label);
        return (ViewGroup) label.getParent();
    }

    /**
     * The latest PopupWindow shown in the application, used for the long-press menu and the
     * category filter.
     */
    private PopupWindow popup() { return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow(); }

    private Dialog dialog() {
        // A one-cell array lets the polling lambda keep the dialog it finds, since a lambda cannot
        // assign a local variable.
        Dialog[] shown = new Dialog[1];
        // Waits until the newest dialog exists and is showing, because it may open after the tap
        // returns.
        await(() -> (shown[0] = ShadowDialog.getLatestDialog()) != null && shown[0].isShowing());
        return shown[0];
    }

    @Test
    public void theCenterShowsSpotlightCountsRailsAndArtwork() {
        screen = Screens.catalogScreen();
        // The spotlight label is shown in upper case, so the resource text is uppercased before
        // the lookup.
        assertTrue(shows(root(), spanish(R.string.for_explore).toUpperCase()));
        // Nine dots, with the filled one marking the current slide.
        assertEquals("● ○ ○ ○ ○ ○ ○ ○ ○", Screens.text(root(), "● ").getText().toString());
        for (String rail : new String[]{spanish(R.string.new_movies), spanish(R.string.new_series), spanish(R.string.live_tv)}) {
            assertTrue(rail, shows(root(), rail));
        }
        assertTrue(shows(root(), spanish(R.string.items_count, 3)));
        // The counts are looked up only under the parent of the matrix heading's parent, so
        // numbers elsewhere on the page cannot match.
        View overview = (View) Screens.text(root(), spanish(R.string.content_matrix)).getParent().getParent();
        for (String count : new String[]{"5", "3", "2"}) assertTrue(count, shows(overview, count));
        // The tile's frame holds the poster first; its drawable turns into a BitmapDrawable once
        // the artwork loads.
        ImageView poster = (ImageView) ((ViewGroup) tile("La Montaña Silenciosa").getChildAt(0)).getChildAt(0);
        await(() -> poster.getDrawable() instanceof BitmapDrawable);

        // View more leads to the library: categories appear and the live channel disappears.
        tap(root(), spanish(R.string.view_more));
        await(() -> shows(root(), "Comedia") && shows(root(), spanish(R.string.all_categories)) && !shows(root(), "Canal Noticias 24"));
    }

    @Test
    public void theCarouselMovesPausesShufflesAndOpens() {
        screen = Screens.catalogScreen();
        TextView dots = Screens.text(root(), "● ");
        // Next and previous move the filled dot one place either way.
        Screens.click(described(root(), spanish(R.string.next)));
        assertEquals("○ ● ○ ○ ○ ○ ○ ○ ○", dots.getText().toString());
        Screens.click(described(root(), spanish(R.string.previous)));
        assertEquals("● ○ ○ ○ ○ ○ ○ ○ ○", dots.getText().toString());

        // After 7 seconds the carousel moves one slide by itself; once paused, 15 more seconds
        // leave it in place and the button offers resume.
        Screens.pass(Duration.ofSeconds(7));
        assertEquals("the 7 s advance", "○ ● ○ ○ ○ ○ ○ ○ ○", dots.getText().toString());
        Screens.click(described(root(), spanish(R.string.pause_carousel)));
        Screens.pass(Duration.ofSeconds(15));
        assertEquals("○ ● ○ ○ ○ ○ ○ ○ ○", dots.getText().toString());
        assertNotNull(described(root(), spanish(R.string.resume_carousel)));

        // Another selection resets the dots to the first slide.
        Screens.click(described(root(), spanish(R.string.another_selection)));
        assertEquals("● ○ ○ ○ ○ ○ ○ ○ ○", dots.getText().toString());

        String title = heroTitle();
        // Open starts DetailActivity with the spotlight title as the item_name extra.
        Screens.click(Screens.text(root(), spanish(R.string.open)));
        Intent detail = Screens.started(screen, DetailActivity.class);
        assertEquals(title, detail.getStringExtra("item_name"));
    }

    private String heroTitle() {
        // The title is the third child of the container that holds the spotlight label.
        ViewGroup content = (ViewGroup) Screens.text(root(), spanish(R.string.for_explore).toUpperCase()).getParent();
        return ((TextView) content.getChildAt(2)).getText().toString();
    }

    @Test
    public void aLongPressOnTheSpotlightMarksItFavorite() {
        screen = Screens.catalogScreen();
        String title = heroTitle();
        // The long press goes to the view two levels above the label and shows a popup menu with
        // the add-favorite entry.
        View frame = (View) Screens.text(root(), spanish(R.string.for_explore).toUpperCase()).getParent().getParent();
        frame.performLongClick();
        View menu = popup().getContentView();
        tap(menu, spanish(R.string.add_favorite));
        assertTrue(app.favoritesStore().contains(app.catalogStore().snapshot().all().stream()
                .filter(item -> item.name().equals(title)).findFirst().orElseThrow()));
        // The center page then counts one favorite title.
        await(() -> shows(root(), "Títulos: 1"));
    }

    @Test
    public void favoritesAreKeptPerProfileInTheirRailAndSection() {
        screen = Screens.catalogScreen();
        ViewGroup tile = tile("Café de Medianoche");
        // Clicks the favorite toggle of the tile; the item is the second movie in the snapshot.
        Screens.click(((ViewGroup) tile.getChildAt(0)).getChildAt(1));
        CatalogItem cafe = app.catalogStore().snapshot().movies().get(1);
        assertTrue(app.favoritesStore().contains(cafe));
        // A favorites rail counting one item appears.
        await(() -> shows(root(), spanish(R.string.items_count, 1)));

        // The favorites entry opens the library with only favorites, so the live channel is
        // absent.
        tap(root(), spanish(R.string.favorites));
        await(() -> shows(root(), spanish(R.string.library)) && shows(root(), "Café de Medianoche")
                && !shows(root(), "Canal Noticias 24"));

        // Adding and selecting a second profile switches the favorites set: the item is no longer
        // a favorite and the reopened screen has no one-item favorites rail.
        app.profileStore().select(app.profileStore().add("Luis", "titan_avatar_robot").id());
        assertFalse(app.favoritesStore().contains(cafe));
        screen = Screens.open(ExperienceActivity.class);
        await(() -> shows(root(), spanish(R.string.content_matrix)));
        assertFalse(shows(root(), spanish(R.string.items_count, 1)));
    }

    @Test
    public void theLibraryShowsTabsCategoryRailsAPopupFilterAndTheGrid() throws Exception {
        // Adds five live categories numbered 13 to 17, each with one channel, so the TV tab has
        // more categories than it lists at first.
        JSONObject live = StandIns.catalog().getJSONObject("live");
        for (int number = 13; number < 18; number++) {
            live.getJSONArray("categories").put(new JSONObject().put("id", "" + number).put("name", "Canales " + number));
            live.getJSONArray("items").put(new JSONObject().put("id", "10" + number).put("name", "Señal " + number).put("category", "" + number));
        }
        screen = Screens.catalogScreen();
        tap(root(), spanish(R.string.tv));
        RecyclerView categories = Screens.find(root(), RecyclerView.class, view -> true);
        // The category rail is the first RecyclerView; scrolling to position 6 brings the
        // more-categories entry into view, and the last added category stays hidden until it is
        // tapped.
        await(() -> {
            categories.scrollToPosition(6);
            return shows(root(), spanish(R.string.more_categories));
        });
        assertFalse(shows(root(), "Canales 17"));
        tap(root(), spanish(R.string.more_categories));
        // After expanding, scrolling to position 7 shows the last added category.
        await(() -> {
            categories.scrollToPosition(7);
            return shows(root(), "Canales 17");
        });

        // The all-categories chip opens a popup; picking Deportes narrows the list to two items
        // without the news channel.
        tap(root(), spanish(R.string.all_categories));
        tap(popup().getContentView(), "Deportes");
        await(() -> shows(root(), "Fútbol Total") && !shows(root(), "Canal Noticias 24"));
        assertTrue(shows(root(), spanish(R.string.items_count, 2)));
        // Back returns the filter to all categories.
        screen.onBackPressed();
        await(() -> shows(root(), spanish(R.string.all_categories)));

        // In Movies, view all lists the third movie and not the second.
        tap(root(), spanish(R.string.movies));
        await(() -> shows(root(), "Drama"));
        tap(root(), spanish(R.string.view_all));
        await(() -> shows(root(), "El Último Verano") && !shows(root(), "Café de Medianoche"));
        // The grid tile's toggle marks the third movie favorite, and tapping the tile opens the
        // detail with that panel id.
        Screens.click(((ViewGroup) tile("El Último Verano").getChildAt(0)).getChildAt(1));
        assertTrue(app.favoritesStore().contains(app.catalogStore().snapshot().movies().get(2)));
        Screens.click(tile("El Último Verano"));
        assertEquals("2003", Screens.started(screen, DetailActivity.class).getStringExtra("item_id"));
    }

    @Test
    public void exploreSearchesAfterAPauseOrAtOnceAndClears() {
        screen = Screens.catalogScreen();
        dock(R.string.explore);
        EditText search = Screens.field(root(), spanish(R.string.search_all));
        await(() -> shows(root(), spanish(R.string.one_search_whole_source)));

        // Typing waits for a pause; after 200 ms the search runs and finds one channel.
        search.setText("noticias");
        Screens.pass(Duration.ofMillis(200));
        await(() -> shows(root(), spanish(R.string.items_count, 1)) && shows(root(), "Canal Noticias 24"));

        search.setText("MONTANA");
        // The search action runs the query at once, and unaccented upper case still finds the
        // accented title.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        await(() -> shows(root(), spanish(R.string.items_count, 1)) && shows(root(), "La Montaña Silenciosa"));

        // A query with no match shows the no-matches text.
        search.setText("zzz");
        Screens.pass(Duration.ofMillis(200));
        await(() -> shows(root(), spanish(R.string.no_matches)));

        // Clearing returns to the explore start page, whose Deportes shortcut lists the two
        // matching items.
        search.setText("");
        await(() -> shows(root(), spanish(R.string.one_search_whole_source)) && shows(root(), "Deportes"));
        Screens.click(Screens.find(root(), TextView.class, view -> "Deportes".contentEquals(view.getText())));
        await(() -> shows(root(), "Fútbol Total") && shows(root(), spanish(R.string.items_count, 2)));
    }

    @Test
    public void theSystemPageSwitchesTheLanguage() {
        screen = Screens.catalogScreen();
        dock(R.string.system);
        // Choosing English starts a new ExperienceActivity; opening it from that Intent shows
        // English labels.
        tap(root(), "English");
        Intent next = Screens.started(screen, ExperienceActivity.class);
        screen = Screens.open(ExperienceActivity.class, next).get();
        await(() -> shows(root(), "Your content"));
        assertTrue(shows(root(), "Library"));
    }

    @Test
    public void theNetworkCheckMeasuresTheSpeedStandIn() {
        screen = Screens.catalogScreen();
        dock(R.string.system);
        // The diagnostic button is disabled while the check runs; the test waits until it is
        // enabled and the reading has left 0.0, then reads a one-decimal value, accepting a comma
        // as the separator.
        tap(root(), spanish(R.string.start_diagnostic));
        await(() -> Screens.text(root(), spanish(R.string.start_diagnostic)) != null
                && Screens.text(root(), spanish(R.string.start_diagnostic)).isEnabled()
                && !shows(root(), "0.0"));
        TextView download = Screens.find(root(), TextView.class, view -> view.getText().toString().matches("\\d+[.,]\\d"));
        assertNotNull(download);
        assertTrue(Double.parseDouble(download.getText().toString().replace(',', '.')) > 0);
    }

    @Test
    public void parentalControlHidesBlockedCategoriesUntilTurnedOff() {
        screen = Screens.catalogScreen();
        // A title from a category that parental control blocks is visible before the lock is on.
        assertTrue(shows(root(), "Noche Privada"));
        dock(R.string.system);
        tap(root(), spanish(R.string.parental_control));
        // Cancel closes the PIN dialog without turning anything on.
        tap(dialog().getWindow().getDecorView(), spanish(R.string.cancel));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        tap(root(), spanish(R.string.parental_control));
        View modal = dialog().getWindow().getDecorView();
        // The confirmation field masks its input.
        assertTrue(Screens.field(modal, spanish(R.string.confirm_pin)).getTransformationMethod()
                instanceof PasswordTransformationMethod);
        // Mismatched PINs put the invalid-PIN error on the first field, and the same dialog is
        // then used to retry with matching PINs.
        Screens.field(modal, spanish(R.string.four_digit_pin)).setText("1234");
        Screens.field(modal, spanish(R.string.confirm_pin)).setText("4321");
        tap(modal, spanish(R.string.enable_protection));
        assertEquals(spanish(R.string.invalid_pin), Screens.field(modal, spanish(R.string.four_digit_pin)).getError().toString());
        Screens.field(modal, spanish(R.string.confirm_pin)).setText("1234");
        tap(modal, spanish(R.string.enable_protection));
        assertTrue(app.parentalStore().enabled());

        dock(R.string.center);
        await(() -> shows(root(), spanish(R.string.content_matrix)) && shows(root(), "Canal Noticias 24"));
        assertFalse(shows(root(), "Noche Privada"));
        // With the lock on, the blocked title is gone from the center page and the overview shows
        // 4.
        assertTrue(shows(root(), "4"));

        dock(R.string.system);
        tap(root(), spanish(R.string.parental_active));
        View off = dialog().getWindow().getDecorView();
        // While the lock is on, activate with a new PIN returns false.
        assertFalse("a new PIN needs the lock off", app.parentalStore().activate("9999", "9999"));
        Screens.field(off, spanish(R.string.current_pin)).setText("1234");
        // Holds one task of the catalog executor on this latch while the lock is turned off and
        // back is pressed; after countDown the center page must show the blocked title again.
        CountDownLatch preparing = new CountDownLatch(1);
        app.catalogExecutor().execute(() -> {
            try {
                preparing.await();
            } catch (InterruptedException ignored) {
            }
        });
        tap(off, spanish(R.string.disable_protection));
        assertFalse(app.parentalStore().enabled());
        screen.onBackPressed();
        preparing.countDown();
        await(() -> shows(root(), spanish(R.string.content_matrix)) && shows(root(), "Noche Privada"));
    }

    @Test
    public void updateContentLoadsTheNewCatalogWithItsNotice() throws Exception {
        screen = Screens.catalogScreen();
        // Adds a movie to the panel after the screen has loaded, so only the refresh can bring it
        // in.
        StandIns.catalog().getJSONObject("vod").getJSONArray("items").put(new JSONObject()
                .put("id", "2004").put("name", "Estreno de Invierno").put("category", "20"));
        dock(R.string.system);
        tap(root(), spanish(R.string.update_content));
        View notice = dialog().getWindow().getDecorView();
        // The notice reports 11 titles, matching the stored snapshot before the notice is
        // dismissed.
        assertTrue(shows(notice, spanish(R.string.content_updated_detail, 11)));
        assertEquals(11, app.catalogStore().snapshot().size());
        tap(notice, spanish(R.string.accept));
        dock(R.string.center);
        await(() -> shows(root(), spanish(R.string.content_matrix)) && shows(root(), "Estreno de Invierno"));
    }

    @Test
    public void theProfileChipAndChangeProfileLeadToTheProfiles() {
        screen = Screens.catalogScreen();
        // The profile chip is found by the description naming the active profile; it and change
        // profile both start ProfileActivity.
        Screens.click(described(root(), spanish(R.string.active_profile, "Ana")));
        Screens.started(screen, ProfileActivity.class);
        dock(R.string.system);
        tap(root(), spanish(R.string.change_profile));
        Screens.started(screen, ProfileActivity.class);
    }

    @Test
    public void disconnectEndsTheSessionAndItsPlayback() {
        screen = Screens.catalogScreen();
        boolean[] closed = {false};
        // A playback handle whose close sets the flag, so the test can see that disconnect ended
        // it.
        app.aldario.android.session.PlaybackRegistry.Handle player = () -> closed[0] = true;
        app.playbackRegistry().register(player);
        dock(R.string.system);
        // Disconnect starts LoginActivity, closes registered playback, empties the session
        // credentials and the stored ones for the brand slug, and empties the catalog.
        tap(root(), spanish(R.string.disconnect_source));
        Screens.started(screen, LoginActivity.class);
        assertTrue(closed[0]);
        assertTrue(app.session().credentials().isEmpty());
        assertNull(new SessionCredentialStore(app).load(BrandConfig.current().slug()));
        assertEquals(0, app.catalogStore().snapshot().size());
    }

    @Test
    public void theSystemLinksOpenTheBrandPages() {
        screen = Screens.catalogScreen();
        dock(R.string.system);
        // Privacy and support each start an activity whose data is the brand's URL.
        tap(root(), spanish(R.string.privacy));
        assertEquals(BrandConfig.current().privacyUrl(), shadowOf(screen).getNextStartedActivity().getDataString());
        tap(root(), spanish(R.string.support));
        assertEquals(BrandConfig.current().supportUrl(), shadowOf(screen).getNextStartedActivity().getDataString());
        // With activity checks on, starting an activity that nothing can handle fails, as with no
        // browser; the screen must survive the tap without finishing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(root(), spanish(R.string.privacy));
        assertFalse("no browser", screen.isFinishing());
    }

    @Test
    @Config(qualifiers = "w960dp-h1600dp-television")
    public void onTelevisionDownMovesToTheNextRowInTheSameColumn() {
        screen = Screens.catalogScreen();
        // The first RecyclerView on the center page, holding the rails.
        RecyclerView feed = Screens.find(root(), RecyclerView.class, view -> true);
        ViewGroup second = tile("Café de Medianoche");
        assertTrue(second.requestFocus());
        // Down from the second tile of one rail lands on the second tile of the next rail and up
        // returns, so focus keeps its column between rails.
        assertEquals("the second column of the next rail", tile("Faro Norte"), feed.focusSearch(second, View.FOCUS_DOWN));
        assertEquals(tile("Café de Medianoche"), feed.focusSearch(tile("Faro Norte"), View.FOCUS_UP));
    }
}
