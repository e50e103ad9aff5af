/*
 * Runs the main signed-in screen: a header, a four-button dock and a content host whose pages (a
 * home feed with a spotlight carousel and rails, a sectioned library, a search page and a settings
 * page) are built on first visit and kept in dockPages until invalidated. Catalog data goes from
 * the catalog store through visibleCatalog, which applies the parental filter, into a cached
 * CatalogViewState that every page builder reads through state(). prepareCatalogPresentation
 * computes the feed lists on the catalog executor and applies them on the UI thread, and a
 * generation counter lets only the newest run take effect. Favorite changes are pushed into the
 * home feed through CenterAdapter.updateFavorites, and a favorites revision number compared in
 * onResume decides whether those lists must be recollected. Catalog refreshes, the parental PIN
 * flow and the network diagnostic run work on background executors and post back to the UI thread,
 * checking that the activity is still alive.
 */
package app.aldario.android.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.aldario.android.R;
import app.aldario.android.YdtApplication;
import app.aldario.android.brand.BrandConfig;
import app.aldario.android.domain.BrandResolution;
import app.aldario.android.domain.CatalogItem;
import app.aldario.android.domain.CatalogSearchIndex;
import app.aldario.android.domain.CatalogSnapshot;
import app.aldario.android.domain.CatalogViewState;
import app.aldario.android.domain.PanelOrigin;
import app.aldario.android.domain.SourceCredentials;
import app.aldario.android.domain.SourceMethod;
import app.aldario.android.domain.SpotlightCatalog;
import app.aldario.android.domain.ViewerProfile;
import app.aldario.android.net.PanelClient;
import app.aldario.android.net.SourceClient;
import app.aldario.android.net.UriTools;
import app.aldario.android.security.SessionCredentialStore;
import app.aldario.android.session.FavoritesStore;

import com.google.android.material.button.MaterialButton;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

/**
 * Implements the grid adapter's listener so library and search tiles can call back into open,
 * requestFavorite and favoriteChanged on this activity.
 */
public final class ExperienceActivity extends BaseActivity implements CatalogGridAdapter.Listener {
    private static final String LOG_TAG = "YdtExperience";
    /**
     * Strips combining marks left by NFD decomposition in normalized, so an accented letter
     * compares as its base letter; "Películas" becomes "peliculas".
     */
    private static final Pattern CATEGORY_MARKS =
        Pattern.compile("\\p{M}+");
    /**
     * Collapses each run of whitespace to one space in normalized, so "sin   categoria" and "sin
     * categoria" compare equal.
     */
    private static final Pattern CATEGORY_SPACES = Pattern.compile("\\s+");
    /**
     * Matches a whole string that contains a day/month-like pair as separate digits, such as
     * "12/05" or "3-7" or "1.10"; usefulCategory rejects any category name that matches.
     */
    private static final Pattern CATEGORY_DATE =
        Pattern.compile(".*\\b\\d{1,2}[/.-]\\d{1,2}\\b.*");
    /**
     * Lowercase substrings tested with contains against the normalized category and name in
     * permitted while parental control is on, so a token also matches inside a longer word.
     */
    private static final Set<String> RESTRICTED_TOKENS = Set.of(
        "adult", "adultos", "xxx", "porn", "porno", "erot", "sexual",
        "onlyfans", "+18", "18+"
    );

    /**
     * View-type codes stored in CenterEntry.type and returned by CenterAdapter.getItemViewType;
     * onBindViewHolder picks the builder for a row from this code.
     */
    private static final int CENTER_CAROUSEL = 1;
    private static final int CENTER_QUICK_ACCESS = 2;
    private static final int CENTER_OVERVIEW = 3;
    private static final int CENTER_RAIL = 4;
    private static final int CENTER_GATEWAY = 5;

    /**
     * The four top-level pages; each has at most one built view in dockPages and one button in
     * dockButtons.
     */
    private enum Dock { CENTER, LIBRARY, EXPLORE, SYSTEM }

    /**
     * One row of the home feed. Only CENTER_RAIL rows use title and items; the other kinds are
     * created with an empty title and an empty list.
     */
    private record CenterEntry(int type, String title, List<CatalogItem> items) {}

    /**
     * A category inside a library section, used by gateway cards and category rails to open the
     * library filtered to that category by name.
     */
    private record GroupEntry(
        CatalogViewState.Section section,
        String name,
        int count
    ) {}

    /**
     * Posts to the main looper, so the auto-advance tick runs on the UI thread and can touch the
     * hero views directly.
     */
    private final Handler carouselHandler =
        new Handler(Looper.getMainLooper());
    /**
     * Also bound to the main looper; SearchController delays typed queries through it and removes
     * the pending runnable when a newer query arrives.
     */
    private final Handler searchHandler =
        new Handler(Looper.getMainLooper());
    /**
     * Shared by spotlight selection, the lane shuffles in variedItems and the offsets in
     * addSample, both from the catalog executor during preparation and from the UI thread on
     * shuffle.
     */
    private final Random random = new Random();
    /**
     * Holds each dock page built so far; a missing entry makes selectDock build the page, and
     * removing one through invalidateDock forces a rebuild on the next visit.
     */
    private final Map<Dock, View> dockPages = new EnumMap<>(Dock.class);
    private final Map<Dock, MaterialButton> dockButtons =
        new EnumMap<>(Dock.class);
    /**
     * Filled by buildLibrary so focus can be linked from the selected tab to the category chip and
     * moved to a tab after a rebuild; cleared when the library page is dropped.
     */
    private final Map<CatalogViewState.Section, MaterialButton>
        libraryTabButtons = new EnumMap<>(CatalogViewState.Section.class);

    private YdtApplication app;
    private ImageLoader images;
    private FrameLayout contentHost;
    private LinearLayout dockBar;
    private TextView headerSection;
    /**
     * Kept across catalog preparation so the same dock is reopened once new data is applied.
     */
    private Dock selectedDock = Dock.CENTER;

    private ImageView heroImage;
    private TextView heroTitle;
    private TextView heroMeta;
    private TextView heroDots;
    private TextView heroCategory;
    private MaterialButton heroPlay;
    private MaterialButton heroFavorite;
    private MaterialButton pauseCarousel;
    /**
     * Set by the pause button; while true, scheduleCarousel posts nothing and the tick exits at
     * once.
     */
    private boolean carouselPaused;
    private int spotlightIndex;
    /**
     * True between onResume and onPause; the carousel only advances while the screen is in the
     * foreground.
     */
    private boolean resumed;
    /**
     * Lazily built view of the catalog; state() rebuilds it when catalogSourceSnapshot or
     * stateParentalEnabled no longer match the stores.
     */
    private CatalogViewState cachedState;
    /**
     * The raw store snapshot that cachedState was derived from, compared by reference in state().
     */
    private CatalogSnapshot catalogSourceSnapshot;
    private boolean stateParentalEnabled;
    /**
     * Favorites revision reflected in the home feed; -1 means none was recorded yet, and onResume
     * then takes the current revision without recollecting.
     */
    private long displayedFavoritesRevision = -1L;
    /**
     * True while prepareCatalogPresentation runs; dock buttons are disabled and their clicks
     * ignored until the results land.
     */
    private boolean catalogPreparing;
    /**
     * Bumped on each preparation; a background result only applies when its captured generation
     * still equals this value.
     */
    private int preparationGeneration;

    /**
     * Library section to show on the next build of the library page; buildLibrary falls back to
     * HOME when the state does not list it.
     */
    private CatalogViewState.Section librarySection =
        CatalogViewState.Section.HOME;
    /**
     * Tab to focus after the next library rebuild; scheduleLibraryFocus reads and clears it.
     */
    private CatalogViewState.Section pendingLibraryTabFocus;
    /**
     * Asks the next library rebuild to focus the category chip; a pending tab focus takes
     * precedence.
     */
    private boolean pendingLibraryCategoryFocus;
    /**
     * The current home feed, or null once the center page is dropped; postCenterFavoritesUpdate
     * posts through it when present.
     */
    private RecyclerView centerFeed;
    /**
     * Scroll position for the next home feed build; buildCenter consumes it once and clears it.
     */
    private Parcelable pendingCenterScrollState;
    /**
     * Category name filtering the library, or null for all categories of the section.
     */
    private String libraryCategory;
    /**
     * Read by onBackPressed together with libraryCategory to decide whether Back steps out of a
     * library filter before leaving the library.
     */
    private boolean libraryCategoriesVisible;
    /**
     * Number of category rails shown in the library category view, kept across rebuilds; a tab
     * switch resets it to 6 and LibraryCategoryAdapter clamps it to the category count.
     */
    private int visibleLibraryCategoryCount = 6;
    private CatalogGridAdapter libraryGridAdapter;
    private CenterAdapter centerAdapter;
    private SearchController searchController;
    /**
     * Search index being built or already built for searchIndexSnapshot; searchIndexFor replaces
     * it when the snapshot changes.
     */
    private CompletableFuture<CatalogSearchIndex> searchIndexFuture;
    private CatalogSnapshot searchIndexSnapshot;
    /**
     * Feed data derived in prepareCatalogPresentation; these stay empty until the first
     * preparation applies its results and are emptied again by invalidateCatalogPages.
     */
    private List<CatalogItem> spotlights = Collections.emptyList();
    private Map<String, List<CatalogItem>> centerGroups =
        Collections.emptyMap();
    private List<CatalogItem> centerHomeItems = Collections.emptyList();
    private List<CatalogItem> centerResumeItems = Collections.emptyList();
    private List<CatalogItem> centerFavoriteItems = Collections.emptyList();

    /**
     * Checks the conditions again when it fires, because the dock, pause state or list can change
     * during the seven-second delay; moveSpotlight posts the next tick, which makes the rotation
     * repeat.
     */
    private final Runnable carouselTick = new Runnable() {
        public void run() {
            if (!resumed || selectedDock != Dock.CENTER || carouselPaused
                || spotlights.size() < 2) return;
            moveSpotlight(1);
        }
    };

    /**
     * Redirects to login when there are no credentials and to profile selection when no profile is
     * active, finishing so Back does not return here; the profile check must pass because
     * buildHeader reads the active profile with orElseThrow.
     */
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        app = (YdtApplication) getApplication();
        if (app.session().credentials().isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        if (app.profileStore().active().isEmpty()) {
            startActivity(new Intent(this, ProfileActivity.class));
            finish();
            return;
        }
        images = new ImageLoader(this);

        // The screen is one column: header, then the dock and content host in an order that
        // depends on the device type.
        LinearLayout root = Ui.column(this);
        root.setBackground(Ui.screenBackground(this));
        root.addView(buildHeader(), new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            Ui.dp(this, Ui.adaptive(this, 78, 56))
        ));

        // On a television the dock sits above the content, otherwise it is added below it;
        // contentHost takes height 0 with weight 1 so it fills whatever the header and dock leave.
        boolean television = Ui.isTelevision(this);
        dockBar = new LinearLayout(this);
        dockBar.setGravity(Gravity.CENTER);
        int verticalPadding = Ui.adaptive(this, 7, 4);
        dockBar.setPadding(
            Ui.dp(this, 9), Ui.dp(this, verticalPadding),
            Ui.dp(this, 9), Ui.dp(this, verticalPadding)
        );
        dockBar.setBackgroundColor(0xf2000000);
        LinearLayout.LayoutParams dockParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            Ui.dp(this, Ui.adaptive(this, 78, 58))
        );
        if (television) root.addView(dockBar, dockParams);

        contentHost = new FrameLayout(this);
        root.addView(contentHost, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
        ));
        if (!television) root.addView(dockBar, dockParams);
        setContentView(root);
        // Starts the first catalog preparation, which also shows the loading page and builds the
        // dock in its disabled state.
        prepareCatalogPresentation();
    }

    /**
     * Reads the store snapshot and parental flag on the UI thread, builds the filtered state and
     * every feed list on the catalog executor, then applies them on the UI thread and reopens the
     * dock that was selected.
     */
    private void prepareCatalogPresentation() {
        // Example: if a refresh starts run 2 while run 1 is still computing, run 1 later sees
        // generation 1 against preparationGeneration 2 and drops its results.
        int generation = ++preparationGeneration;
        CatalogSnapshot source = app.catalogStore().snapshot();
        boolean parentalEnabled = app.parentalStore().enabled();
        catalogPreparing = true;
        showPreparingCatalog();
        app.catalogExecutor().execute(() -> {
            CatalogSnapshot visibleSnapshot =
                visibleCatalog(source, parentalEnabled);
            CatalogViewState state = CatalogViewState.from(visibleSnapshot);
            List<CatalogItem> favorites = collectFavorites(state);
            List<CatalogItem> resume = collectResume(state);
            Map<String, List<CatalogItem>> categories =
                curatedCenterGroups(visibleSnapshot);
            // At most 66 items, taken from TV, then movies, then series, feed the fallback rail on
            // the home page.
            List<CatalogItem> home = homeItems(visibleSnapshot, 66);
            SpotlightCatalog planner =
                new SpotlightCatalog(spotlightCandidates(visibleSnapshot));
            // Picks 9 spotlights for the carousel; nothing is excluded on the first pick.
            List<CatalogItem> initialSpotlights =
                planner.selection(9, Collections.emptySet(), random);
            runOnUiThread(() -> {
                // Drops the result if the activity is closing or a newer preparation has started
                // since this one was queued.
                if (isFinishing() || isDestroyed()
                    || generation != preparationGeneration) return;
                catalogPreparing = false;
                // The dock is read here, on the UI thread, so a dock the user picked with Back
                // during preparation is the one reopened.
                Dock restoredDock = selectedDock;
                // Storing the same source snapshot and parental flag that state() compares against
                // lets the next state() call reuse this cachedState instead of filtering the
                // catalog again on the UI thread.
                catalogSourceSnapshot = source;
                stateSnapshot = visibleSnapshot;
                stateParentalEnabled = parentalEnabled;
                cachedState = state;
                centerFavoriteItems = favorites;
                // Records the revision now, so a favorite toggled after this point still differs
                // from it and is picked up by onResume.
                displayedFavoritesRevision = app.favoritesStore().revision();
                centerResumeItems = resume;
                centerGroups = categories;
                centerHomeItems = home;
                spotlights = initialSpotlights;
                spotlightIndex = 0;
                // This removes the loading view. dockPages is emptied again, because Back may
                // have built a page during preparation, so selectDock builds a fresh page from
                // the new state instead of showing one built from the old catalog.
                contentHost.removeAllViews();
                dockPages.clear();
                // Starts building the search index in the background so the explore page can often
                // search at once.
                warmSearchIndex(visibleSnapshot);
                selectDock(restoredDock);
                // On a television focus returns to the dock button after layout, because
                // rebuildDock inside selectDock replaced the previously focused button.
                if (Ui.isTelevision(this)) {
                    MaterialButton restoredButton =
                        dockButtons.get(restoredDock);
                    if (restoredButton != null) restoredButton.post(
                        restoredButton::requestFocus);
                }
            });
        });
    }

    /**
     * Replaces every page with a centered spinner and label; the page map is cleared so pages
     * built from the old catalog are not shown again.
     */
    private void showPreparingCatalog() {
        contentHost.removeAllViews();
        dockPages.clear();
        LinearLayout loading = Ui.column(this);
        loading.setGravity(Gravity.CENTER);
        loading.addView(new ProgressBar(this),
            new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        TextView label = Ui.text(
            this, getString(R.string.catalog_ready), 15,
            Ui.color(this, R.color.text_secondary), true
        );
        label.setGravity(Gravity.CENTER);
        loading.addView(label);
        Ui.margins(label, 20, 18, 20, 0);
        contentHost.addView(loading, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Rebuilds the dock while catalogPreparing is true, so every button comes out disabled.
        rebuildDock();
    }

    /**
     * Builds the top bar with the brand mark, the brand name, the current dock title and a chip
     * for the active profile that opens profile selection.
     */
    private View buildHeader() {
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(
            Ui.dp(this, Ui.adaptive(this, 17, 28)),
            Ui.dp(this, Ui.adaptive(this, 10, 6)),
            Ui.dp(this, Ui.adaptive(this, 13, 28)),
            Ui.dp(this, Ui.adaptive(this, 10, 6))
        );
        header.setBackgroundColor(0xf0000000);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.brand_isotype);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription(BrandConfig.current().displayName());
        int logoSize = Ui.adaptive(this, 42, 34);
        header.addView(logo, new LinearLayout.LayoutParams(
            Ui.dp(this, logoSize), Ui.dp(this, logoSize)
        ));

        LinearLayout labels = Ui.column(this);
        TextView brand = Ui.text(
            this, BrandConfig.current().displayName().toUpperCase(Locale.ROOT),
            Ui.adaptive(this, 13, 10.5f), Ui.color(this, R.color.text_primary), true
        );
        brand.setLetterSpacing(.10f);
        brand.setTextSize(Ui.adaptive(this, 12, 10.5f));
        brand.setSingleLine(true);
        labels.addView(brand);
        // Kept in a field because selectDock rewrites this label to the current dock name.
        headerSection = Ui.text(
            this, getString(R.string.center), Ui.adaptive(this, 15, 12),
            Ui.color(this, R.color.text_primary), true
        );
        labels.addView(headerSection);
        header.addView(labels, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
        ));
        Ui.margins(labels, 11, 0, 8, 0);

        int profileHeight = Ui.adaptive(this, 44, 38);
        // onCreate has already returned when no profile is active, so orElseThrow does not fire on
        // this path.
        ViewerProfile profile =
            app.profileStore().active().orElseThrow();
        MaterialButton profileButton =
            Ui.chip(this, profile.name(), false);
        profileButton.setTextSize(Ui.adaptive(this, 12, 10.5f));
        profileButton.setSingleLine(true);
        profileButton.setIconSize(Ui.dp(this, Ui.adaptive(this, 19, 17)));
        profileButton.setPadding(Ui.dp(this, 11), 0, Ui.dp(this, 11), 0);
        // getIdentifier returns 0 when the profile's avatar name has no drawable, and the generic
        // person icon is used in that case.
        int avatarId = getResources().getIdentifier(
            profile.avatarResource(), "drawable", getPackageName()
        );
        profileButton.setIcon(AppCompatResources.getDrawable(
            this, avatarId == 0 ? R.drawable.ic_person : avatarId
        ));
        // Clearing the tint keeps the avatar drawable's own colors instead of recoloring it like
        // an icon.
        profileButton.setIconTint(null);
        profileButton.setTextColor(Color.BLACK);
        profileButton.setBackgroundTintList(ColorStateList
            .valueOf(Ui.color(this, R.color.brand_accent)));
        profileButton.setContentDescription(
            getString(R.string.active_profile, profile.name())
        );
        profileButton.setOnClickListener(v ->
            startActivity(new Intent(this, ProfileActivity.class)));
        header.addView(profileButton, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(this, profileHeight)
        ));
        Ui.margins(profileButton, 7, 0, 0, 0);
        return header;
    }

    /**
     * Switches to a dock: hides the keyboard unless moving to search, updates the header title,
     * builds the page if it is missing, shows only that page, refreshes the dock styling and
     * restarts the carousel on the home page.
     */
    private void selectDock(Dock dock) {
        selectedDock = dock;
        // The keyboard is kept open for the search page so typing can continue; for any other page
        // the focused view gives up focus and the soft keyboard is hidden.
        if (dock != Dock.EXPLORE) {
            View focused = getCurrentFocus();
            if (focused != null) {
                focused.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE
                );
                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        }
        if (headerSection != null) headerSection.setText(switch (dock) {
            case CENTER -> getString(R.string.center);
            case LIBRARY -> getString(R.string.library);
            case EXPLORE -> getString(R.string.explore);
            case SYSTEM -> getString(R.string.system);
        });
        // Stops any pending auto-advance first; it is posted again at the end only when the home
        // page is the one shown.
        cancelCarousel();
        // Pages are built lazily and kept; visibility toggling preserves their scroll and input
        // state between visits.
        if (dockPages.get(dock) == null) {
            View created = buildDockPage(dock);
            dockPages.put(dock, created);
            contentHost.addView(created, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        for (Map.Entry<Dock, View> entry : dockPages.entrySet())
            entry.getValue().setVisibility(
                entry.getKey() == dock ? View.VISIBLE : View.GONE
            );
        // Recreates the dock buttons so the selected one is styled as such.
        rebuildDock();
        if (dock == Dock.CENTER) scheduleCarousel();
    }

    private View buildDockPage(Dock dock) {
        return switch (dock) {
            case CENTER -> buildCenter();
            case LIBRARY -> buildLibrary();
            case EXPLORE -> buildExplore();
            case SYSTEM -> buildSystem();
        };
    }

    /**
     * Drops a page and clears fields that point into it, so later callbacks such as
     * favoriteChanged or postCenterFavoritesUpdate do not update detached views.
     */
    private void invalidateDock(Dock dock) {
        View page = dockPages.remove(dock);
        if (page != null) contentHost.removeView(page);
        if (dock == Dock.CENTER) {
            centerFeed = null;
            centerAdapter = null;
        }
        if (dock == Dock.LIBRARY) {
            libraryGridAdapter = null;
            libraryTabButtons.clear();
        }
        // Disposing the controller bumps its generation so a query still running on the executor
        // does not write into the removed page.
        if (dock == Dock.EXPLORE && searchController != null) {
            searchController.dispose();
            searchController = null;
        }
    }

    /**
     * Discards every catalog-derived value and the home, library and search pages, then prepares
     * the catalog again; the settings page is kept.
     */
    private void invalidateCatalogPages() {
        // Clearing the source reference and cached state forces state() to rebuild from the store
        // if any code calls it before the new preparation lands.
        catalogSourceSnapshot = null;
        stateSnapshot = null;
        cachedState = null;
        centerGroups = Collections.emptyMap();
        centerHomeItems = Collections.emptyList();
        centerResumeItems = Collections.emptyList();
        centerFavoriteItems = Collections.emptyList();
        spotlights = Collections.emptyList();
        spotlightIndex = 0;
        // The hero fields pointed into the old carousel; nulling them makes updateSpotlight return
        // early until a new carousel is built.
        heroImage = null;
        heroTitle = null;
        heroMeta = null;
        heroCategory = null;
        heroDots = null;
        heroPlay = null;
        heroFavorite = null;
        pauseCarousel = null;
        invalidateDock(Dock.CENTER);
        invalidateDock(Dock.LIBRARY);
        invalidateDock(Dock.EXPLORE);
        prepareCatalogPresentation();
    }

    /**
     * Clears and recreates all four buttons so the selected style and enabled state reflect
     * selectedDock and catalogPreparing, then chains left/right focus across them in dock order.
     */
    private void rebuildDock() {
        dockButtons.clear();
        dockBar.removeAllViews();
        addDock(Dock.CENTER, R.drawable.ic_home, R.string.center);
        addDock(Dock.LIBRARY, R.drawable.ic_library, R.string.library);
        addDock(Dock.EXPLORE, R.drawable.ic_search, R.string.explore);
        addDock(Dock.SYSTEM, R.drawable.ic_settings, R.string.system);
        Ui.linkHorizontalFocus(dockButtons.get(Dock.CENTER), dockButtons.get(Dock.LIBRARY));
        Ui.linkHorizontalFocus(dockButtons.get(Dock.LIBRARY), dockButtons.get(Dock.EXPLORE));
        Ui.linkHorizontalFocus(dockButtons.get(Dock.EXPLORE), dockButtons.get(Dock.SYSTEM));
    }

    /**
     * Builds one weighted dock button and registers it in dockButtons under its dock.
     */
    private void addDock(Dock dock, int icon, int label) {
        MaterialButton item = Ui.dockButton(
            this, icon, getString(label), selectedDock == dock
        );
        // The enabled flag and the check inside the click handler both block dock switches while a
        // preparation is running.
        item.setEnabled(!catalogPreparing);
        item.setOnClickListener(v -> {
            if (catalogPreparing) return;
            selectDock(dock);
            // selectDock rebuilt the dock, so the clicked button is no longer attached; the new
            // button is looked up in the map and focused after layout.
            MaterialButton selected = dockButtons.get(dock);
            if (selected != null) selected.post(selected::requestFocus);
        });
        dockBar.addView(item, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
        ));
        Ui.margins(item, 3, 0, 3, 0);
        dockButtons.put(dock, item);
    }

    /**
     * Builds the home feed as a RecyclerView of typed rows: carousel when spotlights exist, quick
     * access, overview, resume rail, favorites rail, then curated lanes or one fallback rail, and
     * a category gateway when lanes exist.
     */
    private View buildCenter() {
        ArrayList<CenterEntry> entries = new ArrayList<>();
        if (!spotlights.isEmpty()) {
            entries.add(new CenterEntry(CENTER_CAROUSEL, "", List.of()));
        }
        entries.add(new CenterEntry(CENTER_QUICK_ACCESS, "", List.of()));
        entries.add(new CenterEntry(CENTER_OVERVIEW, "", List.of()));
        if (!centerResumeItems.isEmpty()) {
            entries.add(new CenterEntry(
                CENTER_RAIL,
                getString(R.string.continue_section),
                centerResumeItems
            ));
        }
        if (!centerFavoriteItems.isEmpty()) {
            entries.add(new CenterEntry(
                CENTER_RAIL,
                getString(R.string.favorites),
                centerFavoriteItems
            ));
        }
        // A generic-only presentation shows one rail of home items instead of curated lanes.
        if (!state().presentation().genericOnly()) {
            int count = 0;
            for (Map.Entry<String, List<CatalogItem>> group :
                centerGroups.entrySet()) {
                // Caps the feed at seven lanes: on the eighth entry count is already 7, so the
                // loop stops.
                if (count++ >= 7) break;
                entries.add(new CenterEntry(
                    CENTER_RAIL, group.getKey(), group.getValue()
                ));
            }
            // When every curated lane had fewer than two items, the fallback rail of home items
            // keeps the feed from ending after the overview.
            if (centerGroups.isEmpty()) entries.add(new CenterEntry(
                CENTER_RAIL, getString(R.string.content_available),
                centerHomeItems
            ));
        } else {
            entries.add(new CenterEntry(
                CENTER_RAIL, getString(R.string.content_available),
                centerHomeItems
            ));
        }
        if (!centerGroups.isEmpty()) {
            entries.add(new CenterEntry(CENTER_GATEWAY, "", List.of()));
        }

        // The list itself is not focusable and lets children take focus first, so remote
        // navigation lands on tiles and buttons rather than on the list.
        RecyclerView feed = new TvVerticalRecyclerView(this);
        feed.setFocusable(false);
        feed.setDescendantFocusability(
            ViewGroup.FOCUS_AFTER_DESCENDANTS
        );
        centerFeed = feed;
        feed.setClipToPadding(false);
        feed.setPadding(0, Ui.dp(this, 3), 0, Ui.dp(this, 28));
        feed.setLayoutManager(new LinearLayoutManager(this));
        // Keeps three offscreen rows built, which matters because every bind builds its content
        // from scratch.
        feed.setItemViewCacheSize(3);
        centerAdapter = new CenterAdapter(entries);
        feed.setAdapter(centerAdapter);
        // The saved scroll state is consumed once; it is applied after layout through post because
        // the layout manager needs its children before restoring a position.
        Parcelable restored = pendingCenterScrollState;
        pendingCenterScrollState = null;
        if (restored != null) feed.post(() -> {
            if (feed.getLayoutManager() != null)
                feed.getLayoutManager().onRestoreInstanceState(restored);
        });
        return feed;
    }

    /**
     * Adapter for the home feed; each row is an empty FrameLayout host, and each bind rebuilds
     * that row's content from its CenterEntry.
     */
    private final class CenterAdapter extends
        RecyclerView.Adapter<CenterAdapter.Holder> {
        private final ArrayList<CenterEntry> entries;

        /**
         * Copies the entries into its own list because updateFavorites inserts and removes rows.
         */
        CenterAdapter(List<CenterEntry> entries) {
            this.entries = new ArrayList<>(entries);
        }

        /**
         * Replaces, inserts or removes the favorites rail in place, finding it as the rail whose
         * title equals the localized favorites title, and notifies only the affected position.
         */
        void updateFavorites(List<CatalogItem> favorites) {
            String title = getString(R.string.favorites);
            int existing = -1;
            for (int i = 0; i < entries.size(); i++) {
                CenterEntry entry = entries.get(i);
                if (entry.type() == CENTER_RAIL && title.equals(entry.title())) {
                    existing = i;
                    break;
                }
            }
            // A null or empty list means no favorites, which removes the rail if it exists.
            if (favorites != null && !favorites.isEmpty()) {
                CenterEntry entry = new CenterEntry(
                    CENTER_RAIL, title, List.copyOf(favorites)
                );
                if (existing >= 0) {
                    entries.set(existing, entry);
                    notifyItemChanged(existing);
                    return;
                }
                // A new favorites rail goes after the overview, or after the resume rail when one follows it.
                boolean resumeFirst = 3 < entries.size()
                    && entries.get(3).type() == CENTER_RAIL
                    && getString(R.string.continue_section).equals(entries.get(3).title());
                // Example: with [carousel, quick access, overview, resume, lanes...] index 3 is
                // the resume rail, so favorites go in at 4; otherwise at 3. Math.min keeps the
                // position within a short list.
                int position = Math.min(resumeFirst ? 4 : 3, entries.size());
                entries.add(position, entry);
                notifyItemInserted(position);
                return;
            }
            if (existing >= 0) {
                entries.remove(existing);
                notifyItemRemoved(existing);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return entries.get(position).type();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout host = new FrameLayout(parent.getContext());
            host.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            return new Holder(host);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            CenterEntry entry = entries.get(position);
            holder.host.removeAllViews();
            // The tag tells TvVerticalRecyclerView which hosts hold rails or the quick access row;
            // it is reset to null for other rows so a reused host does not keep an old tag.
            holder.host.setTag(entry.type() == CENTER_RAIL ? TvVerticalRecyclerView.CENTER_RAIL_TAG
                : entry.type() == CENTER_QUICK_ACCESS ? TvVerticalRecyclerView.QUICK_ACCESS_TAG : null);
            // The first row gets its own top gap, rails get a larger gap than the remaining rows,
            // and both sides share one horizontal inset.
            int top = position == 0 ? Ui.adaptive(ExperienceActivity.this, 14, 8)
                : entry.type() == CENTER_RAIL ? Ui.adaptive(ExperienceActivity.this, 11, 7)
                : Ui.adaptive(ExperienceActivity.this, 7, 4);
            int side = Ui.adaptive(ExperienceActivity.this, 17, 28);
            holder.host.setPadding(
                Ui.dp(ExperienceActivity.this, side),
                Ui.dp(ExperienceActivity.this, top),
                Ui.dp(ExperienceActivity.this, side),
                Ui.dp(ExperienceActivity.this, Ui.adaptive(ExperienceActivity.this, 7, 4))
            );
            // Each builder returns a new view; the carousel builder also reassigns the hero
            // fields, so after a rebind they point at the views now in the list.
            View content = switch (entry.type()) {
                case CENTER_CAROUSEL -> buildCarousel();
                case CENTER_QUICK_ACCESS -> buildQuickAccess();
                case CENTER_OVERVIEW -> buildOverview();
                case CENTER_RAIL -> buildRail(entry.title(), entry.items());
                case CENTER_GATEWAY -> buildGroupGateway();
                default -> new View(ExperienceActivity.this);
            };
            // The overview band is narrower than the screen, 66% of the display width on a
            // television and 90% elsewhere, and is centered; every other row fills the width.
            int width = entry.type() == CENTER_OVERVIEW
                ? (int) (getResources().getDisplayMetrics().widthPixels
                    * (Ui.isTelevision(ExperienceActivity.this) ? .66f : .9f))
                : FrameLayout.LayoutParams.MATCH_PARENT;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width, FrameLayout.LayoutParams.WRAP_CONTENT
            );
            if (entry.type() == CENTER_OVERVIEW) params.gravity = Gravity.CENTER_HORIZONTAL;
            holder.host.addView(content, params);
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        final class Holder extends RecyclerView.ViewHolder {
            final FrameLayout host;
            Holder(FrameLayout host) {
                super(host);
                this.host = host;
            }
        }
    }

    /**
     * Builds one chip per library section, weighted so the chips fill the row in fixed
     * proportions; tapping one resets the library filter and opens the library on that section.
     */
    private View buildQuickAccess() {
        LinearLayout tabs = new LinearLayout(this);
        CatalogViewState currentState = state();
        List<CatalogViewState.Section> sections =
            currentState.sections(false);
        float totalWeight = 0f;
        for (CatalogViewState.Section section : sections) {
            totalWeight += libraryTabWeight(section);
        }
        // The weight sum equals the sum of the child weights, so each chip's width share is its
        // weight over that total.
        tabs.setWeightSum(totalWeight);
        for (CatalogViewState.Section section : sections) {
            MaterialButton button = Ui.chip(
                this, librarySectionTitle(section), section == CatalogViewState.Section.HOME
            );
            button.setTextSize(11f);
            button.setMinWidth(0);
            button.setPadding(Ui.dp(this, 3), 0, Ui.dp(this, 3), 0);
            button.setIcon(AppCompatResources.getDrawable(
                this, drawableForSection(section)
            ));
            button.setIconTint(ColorStateList.valueOf(
                Ui.color(this, section == CatalogViewState.Section.HOME
                    ? R.color.background : R.color.text_primary)
            ));
            button.setIconSize(Ui.dp(this, 15));
            button.setIconPadding(Ui.dp(this, 4));
            button.setOnClickListener(v -> {
                librarySection = section;
                libraryCategory = null;
                libraryCategoriesVisible = false;
                invalidateDock(Dock.LIBRARY);
                selectDock(Dock.LIBRARY);
            });
            tabs.addView(button, new LinearLayout.LayoutParams(
                0,
                Ui.dp(this, Ui.adaptive(this, 36, 32)),
                libraryTabWeight(section)
            ));
            // The first chip gets no left margin so the row lines up with the content edge.
            Ui.margins(button, tabs.getChildCount() == 1 ? 0 : 8, 0, 0, 0);
        }
        return tabs;
    }

    /**
     * Builds the summary band: a heading, a status badge and a count per section, or a single
     * total when the presentation is generic-only.
     */
    private View buildOverview() {
        CatalogViewState currentState = state();
        LinearLayout band = Ui.column(this);
        band.setPadding(
            Ui.dp(this, Ui.adaptive(this, 15, 13)),
            Ui.dp(this, Ui.adaptive(this, 10, 7)),
            Ui.dp(this, Ui.adaptive(this, 15, 13)),
            Ui.dp(this, Ui.adaptive(this, 10, 7))
        );
        band.setBackground(Ui.rounded(
            this, Ui.color(this, R.color.surface_soft), 19, 1,
            Ui.color(this, R.color.line)
        ));

        LinearLayout heading = new LinearLayout(this);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = Ui.text(
            this, getString(R.string.content_matrix), 11,
            Ui.color(this, R.color.brand_accent), true
        );
        label.setLetterSpacing(.10f);
        heading.addView(label, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
        ));
        // The status badge is built from a string resource with fixed colors and is not updated
        // afterwards.
        TextView onlineStatus = Ui.text(
            this, "●  " + getString(R.string.online).toUpperCase(
                app.session().locale()
            ), 9, Ui.color(this, R.color.success), true
        );
        onlineStatus.setPadding(
            Ui.dp(this, 9), Ui.dp(this, 4), Ui.dp(this, 9), Ui.dp(this, 4)
        );
        onlineStatus.setBackground(Ui.rounded(
            this, 0x181fd37a, 15, 1, 0x5530d98a
        ));
        heading.addView(onlineStatus);
        band.addView(heading);

        LinearLayout stats = new LinearLayout(this);
        if (currentState.presentation().genericOnly()) {
            addOverviewValue(
                stats, getString(R.string.all), currentState.snapshot().size()
            );
        } else {
            // Sections with no items are left out, so the row may hold one, two or three values.
            if (!currentState.snapshot().tv().isEmpty()) addOverviewValue(
                stats, getString(R.string.tv), currentState.snapshot().tv().size()
            );
            if (!currentState.snapshot().movies().isEmpty()) addOverviewValue(
                stats, getString(R.string.movies), currentState.snapshot().movies().size()
            );
            if (!currentState.snapshot().series().isEmpty()) addOverviewValue(
                stats, getString(R.string.series), currentState.snapshot().series().size()
            );
        }
        band.addView(stats);
        Ui.margins(stats, 0, 8, 0, 0);
        return band;
    }

    /**
     * Builds the category gateway at the end of the home feed: a heading with a link to the whole
     * library and up to six category cards from searchGroups.
     */
    private View buildGroupGateway() {
        LinearLayout group = Ui.column(this);
        TextView entryPoints = Ui.text(
            this, getString(R.string.entry_points).toUpperCase(app.session().locale()),
            11, Ui.color(this, R.color.brand_accent), true
        );
        entryPoints.setLetterSpacing(.13f);
        group.addView(entryPoints);

        LinearLayout heading = new LinearLayout(this);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.addView(Ui.text(
            this, getString(R.string.categories_to_explore), 21, Ui.color(this, R.color.text_primary), true
        ), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView viewAll = Ui.text(
            this, getString(R.string.view_all), 13,
            Ui.color(this, R.color.brand_accent), true
        );
        viewAll.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8));
        // Opens the library on all sections with no category, rebuilding it so the new selection
        // applies.
        viewAll.setOnClickListener(v -> {
            librarySection = CatalogViewState.Section.HOME;
            libraryCategory = null;
            invalidateDock(Dock.LIBRARY);
            selectDock(Dock.LIBRARY);
        });
        Ui.remoteFocusable(viewAll);
        heading.addView(viewAll);
        group.addView(heading);
        Ui.margins(heading, 0, 4, 0, 9);

        GridLayout grid = new GridLayout(this);
        // Two or three columns depending on the device; width 0 with a column weight of 1 makes
        // every column take an equal share of the row.
        int columns = Ui.adaptive(this, 2, 3);
        grid.setColumnCount(columns);
        int count = 0;
        for (GroupEntry entry : searchGroups()) {
            // count is checked before increment, so cards are added while count goes 0 to 5 and
            // the loop stops on the seventh entry.
            if (count++ >= 6) break;
            View groupCard = buildGatewayCard(entry);
            GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams();
            gridParams.width = 0;
            gridParams.height = Ui.dp(this, Ui.adaptive(this, 96, 72));
            gridParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            gridParams.setMargins(
                Ui.dp(this, 4), Ui.dp(this, 4),
                Ui.dp(this, 4), Ui.dp(this, 4)
            );
            grid.addView(groupCard, gridParams);
        }
        group.addView(grid, new LinearLayout.LayoutParams(
            MATCH_PARENT, WRAP_CONTENT
        ));
        return group;
    }

    /**
     * Builds one focusable card showing the section icon, the category name and the section title,
     * which opens that category in the library.
     */
    private View buildGatewayCard(GroupEntry entry) {
        LinearLayout card = Ui.column(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        int horizontal = Ui.adaptive(this, 15, 12);
        int vertical = Ui.adaptive(this, 12, 8);
        card.setPadding(
            Ui.dp(this, horizontal), Ui.dp(this, vertical),
            Ui.dp(this, horizontal), Ui.dp(this, vertical)
        );
        card.setBackground(Ui.rounded(
            this, Ui.color(this, R.color.surface), 19, 1,
            Ui.color(this, R.color.line)
        ));
        ImageView icon = new ImageView(this);
        icon.setImageResource(drawableForSection(entry.section()));
        icon.setColorFilter(Ui.color(this, R.color.brand_accent));
        int iconSize = Ui.adaptive(this, 23, 18);
        card.addView(icon, new LinearLayout.LayoutParams(
            Ui.dp(this, iconSize), Ui.dp(this, iconSize)
        ));
        TextView label = Ui.text(
            this, entry.name(), Ui.adaptive(this, 15, 12),
            Ui.color(this, R.color.text_primary), true
        );
        label.setMaxLines(2);
        card.addView(label);
        Ui.margins(label, 0, 6, 0, 0);
        TextView section = Ui.text(
            this, sectionTitle(entry.section()).toUpperCase(app.session().locale()),
            Ui.adaptive(this, 10, 8), Ui.color(this, R.color.text_secondary), true
        );
        card.addView(section);
        Ui.margins(section, 0, 5, 0, 0);
        card.setOnClickListener(v -> openGroup(entry));
        Ui.remoteFocusable(card);
        return card;
    }

    /**
     * Points the library at a section and category, asks for focus on the category chip, and
     * rebuilds and opens the library.
     */
    private void openGroup(GroupEntry entry) {
        librarySection = entry.section();
        libraryCategory = entry.name();
        libraryCategoriesVisible = false;
        pendingLibraryCategoryFocus = true;
        invalidateDock(Dock.LIBRARY);
        selectDock(Dock.LIBRARY);
    }

    /**
     * A switch expression with no default compiles here only because TV, MOVIE and SERIES cover
     * every CatalogItem.Type constant.
     */
    private CatalogViewState.Section sectionFor(CatalogItem.Type type) {
        return switch (type) {
            case TV -> CatalogViewState.Section.TV;
            case MOVIE -> CatalogViewState.Section.MOVIES;
            case SERIES -> CatalogViewState.Section.SERIES;
        };
    }

    /**
     * Text glyph shown before the category on the hero card; HOME and FAVORITES share the default
     * glyph.
     */
    private String sectionGlyph(CatalogViewState.Section section) {
        return switch (section) {
            case TV -> "◉";
            case MOVIES -> "▤";
            case SERIES -> "▣";
            default -> "▦";
        };
    }

    /**
     * Covers all five Section constants, so adding a section constant makes this switch fail to
     * compile until it gets an icon.
     */
    private int drawableForSection(CatalogViewState.Section section) {
        return switch (section) {
            case TV -> R.drawable.ic_tv;
            case MOVIES -> R.drawable.ic_movie;
            case SERIES -> R.drawable.ic_series;
            case HOME -> R.drawable.ic_all;
            case FAVORITES -> R.drawable.ic_heart;
        };
    }

    /**
     * Adds one icon, count and label column to the overview row; the icon and width weight are
     * chosen by comparing the label with the localized section titles, so any other label gets the
     * generic icon and weight 1.
     */
    private void addOverviewValue(
        LinearLayout row,
        String label,
        int count
    ) {
        LinearLayout column = new LinearLayout(this);
        column.setGravity(Gravity.CENTER_VERTICAL);
        column.setPadding(
            Ui.dp(this, 2), Ui.dp(this, 2),
            Ui.dp(this, 2), Ui.dp(this, 2)
        );
        ImageView icon = new ImageView(this);
        icon.setImageResource(
            label.equals(getString(R.string.tv)) ? R.drawable.ic_tv :
            label.equals(getString(R.string.movies)) ? R.drawable.ic_movie :
            label.equals(getString(R.string.series)) ? R.drawable.ic_series :
                R.drawable.ic_all
        );
        icon.setColorFilter(Ui.color(this, R.color.brand_accent));
        column.addView(icon, new LinearLayout.LayoutParams(
            Ui.dp(this, 17), Ui.dp(this, 17)
        ));
        TextView number = Ui.text(
            this, String.valueOf(count), 12,
            Ui.color(this, R.color.text_primary), true
        );
        column.addView(number);
        Ui.margins(number, 4, 0, 0, 0);
        TextView text = Ui.text(
            this, label.toUpperCase(app.session().locale()), 7,
            Ui.color(this, R.color.text_secondary), true
        );
        text.setMaxLines(1);
        column.addView(text);
        Ui.margins(text, 3, 1, 0, 0);
        // TV takes a narrower share (0.72) and movies a wider one (1.18) than the other columns.
        float weight = label.equals(getString(R.string.tv)) ? .72f
            : label.equals(getString(R.string.movies)) ? 1.18f : 1f;
        row.addView(column, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, weight
        ));
        // Every column after the first gets a left gap.
        if (row.getChildCount() > 1) Ui.margins(column, 6, 0, 0, 0);
    }

    /**
     * Builds the hero card and, when there is more than one spotlight, the row of previous, dots,
     * next, pause and shuffle controls; it assigns the hero fields that updateSpotlight writes
     * into.
     */
    private View buildCarousel() {
        LinearLayout block = Ui.column(this);
        FrameLayout frame = new FrameLayout(this);
        // Clipping to the rounded background outline keeps the cropped image inside the card's
        // rounded corners.
        frame.setClipToOutline(true);
        frame.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        frame.setBackground(Ui.rounded(
            this, Ui.color(this, R.color.surface), 25, 1,
            Ui.color(this, R.color.line)
        ));
        heroImage = new ImageView(this);
        heroImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(heroImage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        View overlay = new View(this);
        overlay.setBackground(Ui.heroOverlay(this));
        frame.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout content = Ui.column(this);
        content.setPadding(
            Ui.dp(this, 19), Ui.dp(this, 17), Ui.dp(this, 19), Ui.dp(this, 17)
        );
        // The weighted spacer takes all free height, pushing the text and actions to the bottom of
        // the card.
        View spacer = new View(this);
        content.addView(spacer, new LinearLayout.LayoutParams(
            1, 0, 1f
        ));

        heroMeta = Ui.text(
            this, getString(R.string.for_explore).toUpperCase(app.session().locale()), 10,
            Ui.color(this, R.color.brand_accent), true
        );
        heroMeta.setLetterSpacing(.14f);
        heroMeta.setPadding(
            Ui.dp(this, 12), Ui.dp(this, 7),
            Ui.dp(this, 12), Ui.dp(this, 7)
        );
        heroMeta.setBackground(Ui.rounded(
            this, 0x2bffffff, 18, 1, Ui.color(this, R.color.brand_accent)
        ));
        heroTitle = Ui.text(
            this, "", Ui.adaptive(this, 25, 20), Color.WHITE, true
        );
        heroTitle.setMaxLines(2);
        content.addView(heroMeta);
        ((LinearLayout.LayoutParams) heroMeta.getLayoutParams()).width
            = ViewGroup.LayoutParams.WRAP_CONTENT;
        heroMeta.setLayoutParams(heroMeta.getLayoutParams());
        content.addView(heroTitle);
        Ui.margins(heroTitle, 0, 9, 0, 8);

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        heroCategory = Ui.text(this, "", 13, 0xb8ffffff, true);
        actions.addView(heroCategory, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
        ));
        TextView open = Ui.text(
            this, "↗  " + getString(R.string.open), 13,
            Ui.color(this, R.color.brand_accent), true
        );
        open.setGravity(Gravity.CENTER);
        actions.addView(open, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(this, 40)
        ));
        heroFavorite = Ui.iconButton(
            this, R.drawable.ic_heart, getString(R.string.favorites)
        );
        // On a television the heart button cannot take focus, leaving the card itself as the focus
        // target; a long press on the card opens the favorite action there.
        if (Ui.isTelevision(this)) {
            heroFavorite.setFocusable(false);
            heroFavorite.setFocusableInTouchMode(false);
        }
        heroFavorite.setOnClickListener(v ->
            toggleFavorite(currentSpotlight()));
        FrameLayout.LayoutParams favoriteParams = new FrameLayout.LayoutParams(
            Ui.dp(this, 42), Ui.dp(this, 42), Gravity.TOP | Gravity.END
        );
        favoriteParams.setMargins(0, Ui.dp(this, 12), Ui.dp(this, 12), 0);
        frame.addView(heroFavorite, favoriteParams);
        content.addView(actions);
        frame.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        frame.setOnClickListener(v -> open(currentSpotlight()));
        // Returns true only when a spotlight exists, so an empty carousel does not consume the
        // long press.
        frame.setOnLongClickListener(v -> {
            CatalogItem item = currentSpotlight();
            if (item != null) showFavoriteAction(v, item);
            return item != null;
        });
        Ui.remoteFocusable(frame);
        // Stops auto-advance while a finger is down and restarts it on release or cancel;
        // returning false lets the click and long-click listeners still run.
        frame.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                cancelCarousel();
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                scheduleCarousel();
            return false;
        });
        block.addView(frame, new LinearLayout.LayoutParams(
            MATCH_PARENT, Ui.dp(this, Ui.adaptive(this, 252, 150))
        ));
        if (spotlights.size() > 1) {
            LinearLayout controls = new LinearLayout(this);
            controls.setGravity(Gravity.CENTER_VERTICAL);
            MaterialButton previous = carouselButton(
                R.drawable.ic_chevron_left, R.string.previous
            );
            previous.setOnClickListener(v -> moveSpotlight(-1));
            controls.addView(previous, new LinearLayout.LayoutParams(
                Ui.dp(this, 42), Ui.dp(this, 42)
            ));
            heroDots = Ui.text(this, "", 12, Ui.color(this, R.color.text_secondary), true);
            heroDots.setGravity(Gravity.CENTER);
            controls.addView(heroDots, new LinearLayout.LayoutParams(
                0, Ui.dp(this, 42), 1f
            ));
            MaterialButton next = carouselButton(
                R.drawable.ic_chevron_right, R.string.next
            );
            next.setOnClickListener(v -> moveSpotlight(1));
            controls.addView(next, new LinearLayout.LayoutParams(
                Ui.dp(this, 42), Ui.dp(this, 42)
            ));
            pauseCarousel = carouselButton(
                R.drawable.ic_pause, R.string.pause_carousel
            );
            pauseCarousel.setOnClickListener(v -> toggleCarouselPause());
            controls.addView(pauseCarousel, new LinearLayout.LayoutParams(
                Ui.dp(this, 42), Ui.dp(this, 42)
            ));
            MaterialButton shuffle = carouselButton(
                R.drawable.ic_shuffle, R.string.another_selection
            );
            // Draws a new set that avoids the items now shown, then starts at the first of them.
            shuffle.setOnClickListener(v -> {
                prepareSpotlights(true);
                spotlightIndex = 0;
                updateSpotlight();
            });
            controls.addView(shuffle, new LinearLayout.LayoutParams(
                Ui.dp(this, 42), Ui.dp(this, 42)
            ));
            block.addView(controls);
        }
        // Fills the card with the current spotlight once all views exist.
        updateSpotlight();
        return block;
    }

    private MaterialButton carouselButton(int icon, int label) {
        MaterialButton button = Ui.iconButton(
            this, icon, getString(label)
        );
        button.setBackgroundTintList(ColorStateList
            .valueOf(Color.TRANSPARENT));
        button.setStrokeWidth(0);
        return button;
    }

    /**
     * Picks 9 spotlights from a fresh candidate sample, excluding the keys of the current ones
     * when avoidRepeat is set; the index is reset when it no longer fits the new list.
     */
    private void prepareSpotlights(boolean avoidRepeat) {
        HashSet<String> avoid = new HashSet<>();
        if (avoidRepeat) for (CatalogItem item : spotlights) {
            avoid.add(SpotlightCatalog.key(item));
        }
        spotlights = new SpotlightCatalog(spotlightCandidates()).selection(
            9, avoid, random
        );
        if (spotlightIndex >= spotlights.size()) spotlightIndex = 0;
    }

    /**
     * Moves by delta with wrap-around; with 9 spotlights and index 0, delta -1 gives (0 - 1 + 9) %
     * 9 = 8. Rescheduling restarts the seven-second wait after a manual move.
     */
    private void moveSpotlight(int delta) {
        if (spotlights.size() < 2) return;
        spotlightIndex = (spotlightIndex + delta + spotlights.size())
            % spotlights.size();
        updateSpotlight();
        scheduleCarousel();
    }

    /**
     * Writes the current spotlight into the hero views; it returns early when no carousel has been
     * built, since heroTitle is then null.
     */
    private void updateSpotlight() {
        CatalogItem spotlight = currentSpotlight();
        if (spotlight == null || heroTitle == null) return;
        heroTitle.setText(spotlight.name());
        heroMeta.setText(getString(R.string.for_explore).toUpperCase(app.session().locale()));
        if (heroCategory != null) heroCategory.setText(
            sectionGlyph(sectionFor(spotlight.type())) + "  "
                + (spotlight.isGeneric() ? getString(R.string.content_available) : safeCategory(spotlight))
        );
        // The heart is tinted with the accent color when the item is a favorite, otherwise with
        // the primary text color.
        boolean favorite = app.favoritesStore().contains(spotlight);
        heroFavorite.setIconTint(ColorStateList.valueOf(
            Ui.color(this, favorite ? R.color.brand_accent : R.color.text_primary)
        ));
        images.load(heroImage, spotlight.image() == null ? null : Uri.parse(spotlight.image().toString()));
        if (heroDots != null) {
            // Draws one dot per spotlight with the current one filled; with 3 spotlights and index
            // 1 the text is "○ ● ○".
            StringBuilder dots = new StringBuilder();
            for (int i = 0; i < spotlights.size(); i++) {
                if (i > 0) dots.append(' ');
                dots.append(i == spotlightIndex ? '●' : '○');
            }
            heroDots.setText(dots);
        }
    }

    /**
     * Clamps the index to the list size, returning null only when there are no spotlights.
     */
    private CatalogItem currentSpotlight() {
        return spotlights.isEmpty() ? null
            : spotlights.get(Math.min(spotlightIndex, spotlights.size() - 1));
    }

    /**
     * Flips the pause state, swaps the button's icon and description, and cancels or reposts the
     * tick; pauseCarousel exists only when the controls row was built.
     */
    private void toggleCarouselPause() {
        carouselPaused = !carouselPaused;
        pauseCarousel.setIcon(AppCompatResources.getDrawable(this,
            carouselPaused ? R.drawable.ic_play : R.drawable.ic_pause));
        pauseCarousel.setContentDescription(getString(carouselPaused
            ? R.string.resume_carousel : R.string.pause_carousel));
        if (carouselPaused) cancelCarousel();
        else scheduleCarousel();
    }

    /**
     * Removes any pending tick first so at most one is queued, then posts a tick seven seconds out
     * only when the home page is resumed, unpaused and has at least two spotlights.
     */
    private void scheduleCarousel() {
        cancelCarousel();
        if (resumed && selectedDock == Dock.CENTER && !carouselPaused
            && spotlights.size() > 1)
            carouselHandler.postDelayed(carouselTick, 7_000L);
    }

    private void cancelCarousel() {
        carouselHandler.removeCallbacks(carouselTick);
    }

    /**
     * Builds a titled rail with its full item count, a button that opens the matching library
     * view, and a horizontal row of at most 22 tiles.
     */
    private View buildRail(String title, List<CatalogItem> items) {
        LinearLayout block = Ui.column(this);
        LinearLayout heading = new LinearLayout(this);
        heading.setGravity(Gravity.BOTTOM);
        LinearLayout labels = Ui.column(this);
        labels.addView(Ui.text(
            this, title, Ui.adaptive(this, 20, 15),
            Ui.color(this, R.color.text_primary), true
        ));
        labels.addView(Ui.text(
            this, getString(R.string.items_count, items.size()),
            Ui.adaptive(this, 11, 9), Ui.color(this, R.color.text_secondary), false
        ));
        heading.addView(labels, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
        ));
        MaterialButton viewMore = Ui.chip(this, getString(R.string.view_more), false);
        viewMore.setTextColor(Ui.color(this, R.color.brand_accent));
        viewMore.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        viewMore.setStrokeWidth(0);
        viewMore.setTextSize(12);
        viewMore.setOnClickListener(v -> openRail(items));
        Ui.remoteFocusable(viewMore);
        heading.addView(viewMore, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(this, 38)
        ));
        block.addView(heading);

        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        int total = Math.min(items.size(), 22);
        for (int i = 0; i < total; i++) {
            View poster = buildRailTile(items.get(i));
            row.addView(poster, new LinearLayout.LayoutParams(
                Ui.dp(this, Ui.adaptive(this, 142, 104)), LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            Ui.margins(poster, i == 0 ? 0 : 11, 0, 0, 0);
        }
        scroll.addView(row);
        block.addView(scroll);
        Ui.margins(scroll, 0, 10, 0, 0);
        return block;
    }

    /**
     * Chooses the library view for a rail: one shared type opens that type's section, with the
     * category when every item shares it and the first item is not generic; mixed types open
     * favorites when the list is the favorites rail by reference, otherwise all sections.
     */
    private void openRail(List<CatalogItem> items) {
        if (items == null || items.isEmpty()) return;
        CatalogItem seed = items.get(0);
        boolean sameType = items.stream()
            .allMatch(item -> item.type() == seed.type());
        boolean sameCategory = sameType && items.stream()
            .allMatch(item -> sameCategoryAs(seed, item));
        // Example: a lane of new movies from several categories opens MOVIES with no category,
        // while a lane whose items all have the category "Drama" opens MOVIES filtered to "Drama".
        if (sameType) {
            librarySection = sectionFor(seed.type());
            libraryCategory = sameCategory && !seed.isGeneric()
                ? seed.category() : null;
        } else if (items == centerFavoriteItems) {
            librarySection = CatalogViewState.Section.FAVORITES;
            libraryCategory = null;
        } else {
            librarySection = CatalogViewState.Section.HOME;
            libraryCategory = null;
        }
        libraryCategoriesVisible = false;
        invalidateDock(Dock.LIBRARY);
        selectDock(Dock.LIBRARY);
    }

    /**
     * Compares through safeCategory, so a null and a blank category count as the same fallback
     * category.
     */
    private boolean sameCategoryAs(CatalogItem left, CatalogItem item) {
        return safeCategory(item).equals(safeCategory(left));
    }

    /**
     * Builds one poster tile with name, category and a heart button; a click opens details and a
     * long press on the tile or heart shows the favorite action.
     */
    private View buildRailTile(CatalogItem item) {
        LinearLayout tile = Ui.column(this);
        Ui.remoteFocusable(tile);
        FrameLayout poster = new FrameLayout(this);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setClipToOutline(true);
        image.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        image.setBackground(Ui.rounded(this, Ui.color(this, R.color.surface_high), 16, 0, 0));
        poster.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        MaterialButton favorite = Ui.iconButton(
            this, R.drawable.ic_heart, getString(R.string.favorites)
        );
        if (Ui.isTelevision(this)) {
            favorite.setFocusable(false);
            favorite.setFocusableInTouchMode(false);
        }
        updateFavoriteTint(favorite, item);
        // Toggles in the store, updates this heart at once, then lets favoriteChanged update the
        // home feed and the library; focus is restored to the heart on a television.
        favorite.setOnClickListener(v -> {
            boolean active = app.favoritesStore().toggle(item);
            updateFavoriteTint(favorite, item);
            favoriteChanged(item, active);
            restoreRemoteFocus(favorite);
        });
        favorite.setOnLongClickListener(v -> {
            showFavoriteAction(v, item);
            return true;
        });
        FrameLayout.LayoutParams favoriteParams = new FrameLayout.LayoutParams(
            Ui.dp(this, 36), Ui.dp(this, 36), Gravity.TOP | Gravity.END
        );
        favoriteParams.setMargins(0, Ui.dp(this, 7), Ui.dp(this, 7), 0);
        poster.addView(favorite, favoriteParams);
        tile.addView(poster, new LinearLayout.LayoutParams(
            MATCH_PARENT, Ui.dp(this, Ui.adaptive(this, 198, 140))
        ));

        TextView name = Ui.text(
            this, item.name(), Ui.adaptive(this, 14, 11.5f),
            Ui.color(this, R.color.text_primary), true
        );
        name.setMaxLines(2);
        tile.addView(name);
        Ui.margins(name, 2, 8, 2, 0);
        TextView genre = Ui.text(
            this, item.isGeneric() ? getString(R.string.content_available) : safeCategory(item),
            Ui.adaptive(this, 10, 8.5f), Ui.color(this, R.color.brand_accent), true
        );
        genre.setMaxLines(1);
        tile.addView(genre);
        Ui.margins(genre, 2, 3, 2, 0);
        images.load(image, item.image() == null ? null : Uri.parse(item.image().toString()));
        tile.setOnClickListener(v -> open(item));
        tile.setOnLongClickListener(v -> {
            showFavoriteAction(v, item);
            return true;
        });
        return tile;
    }

    /**
     * Builds the library page: weighted section tabs, a category chip with an item count, and
     * either one rail per category or a grid of the items that match the section and category.
     */
    private View buildLibrary() {
        LinearLayout page = Ui.column(this);
        page.setPadding(
            Ui.dp(this, Ui.adaptive(this, 17, 28)),
            Ui.dp(this, Ui.adaptive(this, 11, 7)),
            Ui.dp(this, Ui.adaptive(this, 17, 28)), 0
        );
        LinearLayout tabs = new LinearLayout(this);
        List<CatalogViewState.Section> sections =
            state().sections(false);
        float totalWeight = 0f;
        for (CatalogViewState.Section section : sections) {
            totalWeight += libraryTabWeight(section);
        }
        tabs.setWeightSum(totalWeight);
        // A section no longer listed by the current state falls back to HOME before any tab is
        // marked selected.
        if (!sections.contains(librarySection))
            librarySection = CatalogViewState.Section.HOME;
        MaterialButton previous = null;
        for (CatalogViewState.Section section : sections) {
            MaterialButton tab = Ui.chip(
                this, librarySectionTitle(section), section == librarySection
            );
            tab.setTextSize(11);
            tab.setMinWidth(0);
            tab.setInsetTop(0);
            tab.setInsetBottom(0);
            tab.setPadding(Ui.dp(this, 3), 0, Ui.dp(this, 3), 0);
            tab.setMaxLines(1);
            // Tapping the selected tab does nothing; another tab clears the category, resets the
            // shown category count to 6, asks for focus on itself and rebuilds the page.
            tab.setOnClickListener(v -> {
                if (librarySection == section) return;
                librarySection = section;
                libraryCategory = null;
                libraryCategoriesVisible = false;
                visibleLibraryCategoryCount = 6;
                pendingLibraryTabFocus = section;
                invalidateDock(Dock.LIBRARY);
                selectDock(Dock.LIBRARY);
            });
            tab.setIcon(AppCompatResources.getDrawable(
                this, drawableForSection(section)
            ));
            tab.setIconTint(ColorStateList.valueOf(
                Ui.color(this, section == librarySection
                    ? R.color.background : R.color.text_primary)
            ));
            tab.setIconSize(Ui.dp(this, 14));
            tab.setIconPadding(Ui.dp(this, 3));
            float tabWeight = libraryTabWeight(section);
            tabs.addView(tab, new LinearLayout.LayoutParams(
                0,
                Ui.dp(this, Ui.adaptive(this, 38, 32)),
                tabWeight
            ));
            Ui.margins(tab, tabs.getChildCount() == 1 ? 0 : 7, 0, 0, 0);
            libraryTabButtons.put(section, tab);
            if (previous != null) Ui.linkHorizontalFocus(previous, tab);
            previous = tab;
        }
        page.addView(tabs, new LinearLayout.LayoutParams(
            MATCH_PARENT, Ui.dp(this, Ui.adaptive(this, 38, 32))
        ));

        CatalogViewState currentState = state();
        FavoritesStore favorites = app.favoritesStore();
        // The favorites predicate is passed in so the state can answer for the FAVORITES section
        // from the store's current contents.
        List<CatalogViewState.Category> categories =
            currentState.categories(librarySection, favorites::contains);
        LinearLayout filter = new LinearLayout(this);
        filter.setGravity(Gravity.CENTER_VERTICAL);
        MaterialButton category = Ui.chip(
            this, libraryCategory == null ? getString(R.string.all_categories)
                : libraryCategory, false
        );
        category.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        category.setIcon(AppCompatResources.getDrawable(this,
            libraryCategory == null ? R.drawable.ic_library : R.drawable.ic_back));
        category.setIconTint(ColorStateList.valueOf(
            Ui.color(this, R.color.text_primary)));
        category.setBackgroundTintList(ColorStateList
            .valueOf(Ui.color(this, R.color.surface)));
        category.setStrokeWidth(0);
        category.setMaxLines(1);
        // With a category chosen the chip acts as a back control that clears the filter and
        // rebuilds; otherwise it opens the category list.
        category.setOnClickListener(v -> {
            if (libraryCategory != null) {
                libraryCategory = null;
                pendingLibraryCategoryFocus = true;
                invalidateDock(Dock.LIBRARY);
                selectDock(Dock.LIBRARY);
            }
            else showCategoryPopup(category, categories);
        });
        // The chip is disabled only when no category is chosen and there are none to choose from.
        category.setEnabled(libraryCategory != null || !categories.isEmpty());
        category.setTextSize(11);
        filter.addView(category, new LinearLayout.LayoutParams(
            0, Ui.dp(this, Ui.adaptive(this, 38, 32)), 1f
        ));
        List<CatalogItem> items = currentState.items(librarySection, libraryCategory, favorites::contains);
        TextView count = Ui.text(
            this, getString(R.string.items_count, items.size()),
            12, Ui.color(this, R.color.text_secondary), true
        );
        count.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        filter.addView(count, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            Ui.dp(this, Ui.adaptive(this, 38, 32))
        ));
        Ui.margins(count, 12, 0, 1, 0);
        page.addView(filter);
        Ui.margins(filter, 0, 11, 0, 6);
        MaterialButton selectedTab = libraryTabButtons.get(librarySection);
        // Down from the selected tab goes to the category chip.
        if (selectedTab != null)
            Ui.linkVerticalFocus(selectedTab, category);

        // Sections other than HOME and FAVORITES show one rail per category when no category is
        // chosen; every other case falls through to the flat grid.
        if (libraryCategory == null && librarySection != CatalogViewState.Section.HOME
            && librarySection != CatalogViewState.Section.FAVORITES
            && !categories.isEmpty()) {
            RecyclerView categoryFeed =
                new TvVerticalRecyclerView(this);
            categoryFeed.setFocusable(false);
            categoryFeed.setDescendantFocusability(
                ViewGroup.FOCUS_AFTER_DESCENDANTS
            );
            categoryFeed.setClipToPadding(false);
            categoryFeed.setItemViewCacheSize(2);
            categoryFeed.setLayoutManager(new LinearLayoutManager(this));
            categoryFeed.setAdapter(new LibraryCategoryAdapter(categories));
            page.addView(categoryFeed, new LinearLayout.LayoutParams(
                MATCH_PARENT, 0, 1f
            ));
            scheduleLibraryFocus(page, category);
            return page;
        }

        RecyclerView grid = new TvVerticalRecyclerView(this);
        grid.setFocusable(false);
        grid.setDescendantFocusability(
            ViewGroup.FOCUS_AFTER_DESCENDANTS
        );
        grid.setClipToPadding(false);
        grid.setLayoutManager(new GridLayoutManager(this, gridColumns()));
        CatalogGridAdapter adapter = new CatalogGridAdapter(app, images, this);
        adapter.submit(items);
        grid.setAdapter(adapter);
        // Kept so favoriteChanged can remove an unfavorited item from this grid in place while the
        // favorites section is shown.
        libraryGridAdapter = adapter;
        page.addView(grid, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        scheduleLibraryFocus(page, category);
        return page;
    }

    /**
     * Focuses the pending tab if one is set and still exists, else the category chip if asked;
     * both requests are cleared so they apply to one rebuild only.
     */
    private void scheduleLibraryFocus(View page, MaterialButton category) {
        View target = pendingLibraryTabFocus == null
            ? null : libraryTabButtons.get(pendingLibraryTabFocus);
        if (target == null && pendingLibraryCategoryFocus) target = category;
        pendingLibraryTabFocus = null;
        pendingLibraryCategoryFocus = false;
        if (target != null) page.post(target::requestFocus);
    }

    /**
     * Shows the first visibleCount category rails plus a trailing row that reveals six more; with
     * 20 categories and visibleCount 6 it has 7 rows, the last being the more button.
     */
    private final class LibraryCategoryAdapter extends
        RecyclerView.Adapter<LibraryCategoryAdapter.Holder> {
        private static final int ROW = 1;
        private static final int MORE = 2;
        private final List<CatalogViewState.Category> categories;
        private int visibleCount;

        LibraryCategoryAdapter(List<CatalogViewState.Category> categories) {
            this.categories = List.copyOf(categories);
            // Restores the remembered count but never below 6 or above the number of categories;
            // with a remembered 12 and 8 categories it shows 8 and stores 8 back.
            visibleCount = Math.min(this.categories.size(),
                Math.max(6, visibleLibraryCategoryCount));
            visibleLibraryCategoryCount = visibleCount;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout host = new FrameLayout(parent.getContext());
            host.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            return new Holder(host);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            holder.host.removeAllViews();
            if (getItemViewType(position) == MORE) {
                MaterialButton more = Ui.chip(
                    ExperienceActivity.this,
                    "+  " + getString(R.string.more_categories),
                    false
                );
                more.setTextColor(Ui.color(
                    ExperienceActivity.this, R.color.brand_accent
                ));
                more.setTextSize(11);
                // Each press adds six, capped at the total; the count is also stored in the
                // activity so a rebuild keeps it.
                more.setOnClickListener(v -> {
                    visibleCount = Math.min(
                        categories.size(), visibleCount + 6
                    );
                    visibleLibraryCategoryCount = visibleCount;
                    // The row count and the position of the more row both change, so the whole
                    // list is refreshed.
                    notifyDataSetChanged();
                });
                FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Ui.dp(ExperienceActivity.this, 36)
                    );
                params.setMargins(
                    0,
                    Ui.dp(ExperienceActivity.this, 14),
                    0,
                    Ui.dp(ExperienceActivity.this, 22)
                );
                holder.host.addView(more, params);
            } else {
                View rail = buildLibraryCategoryRail(
                    categories.get(position)
                );
                FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(
                        MATCH_PARENT, WRAP_CONTENT
                    );
                // The first rail has no top margin; later rails are spaced from the one above.
                int top = position == 0 ? 0 : Ui.dp(
                    ExperienceActivity.this, Ui.adaptive(ExperienceActivity.this, 23, 15)
                );
                params.setMargins(0, top, 0, 0);
                holder.host.addView(rail, params);
            }
        }

        @Override
        public int getItemCount() {
            return visibleCount + (visibleCount < categories.size() ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            return position < visibleCount ? ROW : MORE;
        }

        final class Holder extends RecyclerView.ViewHolder {
            final FrameLayout host;
            Holder(FrameLayout host) {
                super(host);
                this.host = host;
            }
        }
    }

    /**
     * Builds a rail for one category: its name and count, a link that opens the category in the
     * library, and up to 16 preview tiles from the current section.
     */
    private View buildLibraryCategoryRail(CatalogViewState.Category category) {
        LinearLayout rail = Ui.column(this);
        LinearLayout heading = new LinearLayout(this);
        heading.setGravity(Gravity.BOTTOM);
        LinearLayout labels = Ui.column(this);
        labels.addView(Ui.text(
            this, category.name(), Ui.adaptive(this, 20, 15),
            Ui.color(this, R.color.text_primary), true
        ));
        labels.addView(Ui.text(
            this, getString(R.string.items_count, category.count()),
            Ui.adaptive(this, 12, 9), Ui.color(this, R.color.text_secondary), false
        ));
        heading.addView(labels, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
        ));
        TextView viewAll = Ui.text(
            this, getString(R.string.view_all), 13,
            Ui.color(this, R.color.brand_accent), true
        );
        viewAll.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), 0, Ui.dp(this, 4));
        viewAll.setOnClickListener(v -> openGroup(new GroupEntry(
            librarySection, category.name(), category.count()
        )));
        Ui.remoteFocusable(viewAll);
        heading.addView(viewAll);
        rail.addView(heading);

        CatalogViewState currentState = state();
        FavoritesStore favorites = app.favoritesStore();
        // Queries the state for the items of this category within the current library section.
        List<CatalogItem> previews = currentState.items(
            librarySection, category.name(), favorites::contains
        );
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        int total = Math.min(16, previews.size());
        for (int i = 0; i < total; i++) {
            View poster = buildRailTile(previews.get(i));
            row.addView(poster, new LinearLayout.LayoutParams(
                Ui.dp(this, Ui.adaptive(this, 142, 104)), LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            Ui.margins(poster, i == 0 ? 0 : 12, 0, 0, 0);
        }
        scroll.addView(row);
        rail.addView(scroll);
        Ui.margins(scroll, 0, 11, 0, 0);
        return rail;
    }

    /**
     * Shows a focusable popup listing "all categories" followed by each category; choosing one
     * filters the library and rebuilds it, and closing without a choice returns focus to the chip.
     */
    private void showCategoryPopup(
        View anchor,
        List<CatalogViewState.Category> categories
    ) {
        if (categories.isEmpty()) return;
        ScrollView scroll = new ScrollView(this);
        LinearLayout list = Ui.column(this);
        list.setPadding(
            Ui.dp(this, 16), Ui.dp(this, 14),
            Ui.dp(this, 16), Ui.dp(this, 14)
        );
        list.setBackground(Ui.rounded(
            this, 0xf2262021, 25, 1, Ui.color(this, R.color.line)
        ));
        scroll.addView(list, new FrameLayout.LayoutParams(
            MATCH_PARENT, WRAP_CONTENT
        ));
        // The popup is at most 330 dp or 78% of the screen wide and at most 560 dp or 62% of the
        // screen tall, whichever is smaller in each case.
        int width = Math.min(
            Ui.dp(this, 330), (int) (getResources().getDisplayMetrics().widthPixels * .78f)
        );
        int height = Math.min(
            Ui.dp(this, 560), (int) (getResources().getDisplayMetrics().heightPixels * .62f)
        );
        // The last argument makes the popup focusable, so remote keys go to its items while it is
        // open.
        PopupWindow popup = new PopupWindow(scroll, width, height, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setElevation(Ui.dp(this, 18));
        // A one-element array lets the click lambdas mark that a choice was made, which the
        // dismiss listener reads to decide whether to move focus back.
        boolean[] selected = {false};
        TextView all = categoryMenuItem(getString(R.string.all_categories));
        // The popup only opens while no category is chosen, so "all categories" changes nothing
        // and just returns focus to the chip.
        all.setOnClickListener(v -> {
            selected[0] = true;
            popup.dismiss();
            libraryCategory = null;
            anchor.post(anchor::requestFocus);
        });
        list.addView(all);
        TextView previous = all;
        for (CatalogViewState.Category category : categories) {
            TextView item = categoryMenuItem(category.name());
            item.setOnClickListener(v -> {
                selected[0] = true;
                popup.dismiss();
                libraryCategory = category.name();
                pendingLibraryCategoryFocus = true;
                invalidateDock(Dock.LIBRARY);
                selectDock(Dock.LIBRARY);
            });
            list.addView(item);
            // Each item links focus with the one above, starting from "all categories", so the
            // remote moves down the list in order.
            Ui.linkVerticalFocus(previous, item);
            previous = item;
        }
        popup.setOnDismissListener(() -> {
            if (!selected[0]) anchor.post(anchor::requestFocus);
        });
        popup.showAsDropDown(anchor, 0, Ui.dp(this, 7));
        all.post(all::requestFocus);
    }

    /**
     * Builds one focusable, padded menu line of up to two lines of text.
     */
    private TextView categoryMenuItem(String text) {
        TextView item = Ui.text(
            this, text, Ui.adaptive(this, 16, 13), Ui.color(this, R.color.text_primary), false
        );
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(
            Ui.dp(this, 12), Ui.dp(this, Ui.adaptive(this, 14, 9)),
            Ui.dp(this, 12), Ui.dp(this, Ui.adaptive(this, 14, 9))
        );
        item.setMaxLines(2);
        return Ui.remoteFocusable(item);
    }

    /**
     * Builds the search page: an input, a status line and a stage that stacks the intro, the
     * result grid and a searching panel; SearchController switches which of them is visible.
     */
    private View buildExplore() {
        LinearLayout page = Ui.column(this);
        page.setPadding(
            Ui.dp(this, Ui.adaptive(this, 17, 28)),
            Ui.dp(this, Ui.adaptive(this, 15, 9)),
            Ui.dp(this, Ui.adaptive(this, 17, 28)), 0
        );
        EditText input = Ui.field(this, getString(R.string.search_all));
        input.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
        input.setCompoundDrawablePadding(Ui.dp(this, 12));
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Search, Done or a released Enter key runs the query at once instead of waiting for the
        // typing delay, then hides the keyboard.
        input.setOnEditorActionListener((v, actionId, event) -> {
            boolean submitted = actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getAction() == KeyEvent.ACTION_UP
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
            if (!submitted) return false;
            String text = input.getText().toString();
            if (searchController != null) searchController.submit(text);
            hideKeyboard(input);
            return true;
        });
        // Treats a tap on the right-hand clear icon as clearing the text; with width 600, right
        // padding 40 and a 48 px icon, taps at x of 512 or more clear.
        input.setOnTouchListener((view, event) -> {
            Drawable[] drawables = input.getCompoundDrawables();
            Drawable clear = drawables[2];
            // Without a clear icon, which happens while the field is empty, or for any event but a
            // release, the touch goes to the field as usual.
            if (clear == null || event.getAction() != MotionEvent.ACTION_UP)
                return false;
            int left = input.getWidth()
                - input.getPaddingRight() - clear.getBounds().width();
            if (event.getX() < left) return false;
            input.setText("");
            return true;
        });
        page.addView(input, new LinearLayout.LayoutParams(
            MATCH_PARENT, Ui.dp(this, Ui.adaptive(this, 58, 46))
        ));
        TextView result = Ui.text(
            this, getString(R.string.items_count, state().snapshot().size()),
            12, Ui.color(this, R.color.text_secondary), true
        );
        result.setVisibility(View.GONE);
        page.addView(result);
        Ui.margins(result, 4, 9, 0, 5);
        FrameLayout stage = new FrameLayout(this);
        View empty = buildDiscoverEmpty();
        stage.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        RecyclerView grid = new TvVerticalRecyclerView(this);
        grid.setFocusable(false);
        grid.setDescendantFocusability(
            ViewGroup.FOCUS_AFTER_DESCENDANTS
        );
        grid.setLayoutManager(new GridLayoutManager(this, gridColumns()));
        CatalogGridAdapter adapter = new CatalogGridAdapter(app, images, this);
        grid.setAdapter(adapter);
        grid.setVisibility(View.GONE);
        stage.addView(grid, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout searchPanel = Ui.column(this);
        searchPanel.setGravity(Gravity.CENTER);
        searchPanel.setPadding(
            Ui.dp(this, 22), Ui.dp(this, 20),
            Ui.dp(this, 22), Ui.dp(this, 20)
        );
        searchPanel.setBackground(Ui.rounded(
            this, Ui.color(this, R.color.surface_soft), 22, 1,
            Ui.color(this, R.color.line)
        ));
        ProgressBar progress = new ProgressBar(this);
        progress.setIndeterminateTintList(ColorStateList
            .valueOf(Ui.color(this, R.color.brand_accent)));
        searchPanel.addView(progress, new LinearLayout.LayoutParams(
            Ui.dp(this, 38), Ui.dp(this, 38)
        ));
        TextView searching = Ui.text(
            this, getString(R.string.searching), 15,
            Ui.color(this, R.color.text_primary), true
        );
        searching.setGravity(Gravity.CENTER);
        searchPanel.addView(searching);
        Ui.margins(searching, 0, 12, 0, 0);
        FrameLayout.LayoutParams searchParams = new FrameLayout.LayoutParams(
            Math.min(
                getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 70),
                Ui.dp(this, 300)
            ), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER
        );
        searchPanel.setVisibility(View.GONE);
        stage.addView(searchPanel, searchParams);
        page.addView(stage, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        searchController = new SearchController(
            input, result, adapter, grid, empty, searchPanel, state().snapshot()
        );
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is shown only while the field holds text.
                input.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0,
                    s == null || s.length() == 0 ? 0 : R.drawable.ic_close, 0);
                // Each edit schedules a delayed search, so fast typing runs only the last query.
                if (searchController != null) searchController.search(s);
            }
            public void afterTextChanged(Editable s) {}
        });
        empty.setVisibility(View.VISIBLE);
        searchPanel.setVisibility(View.GONE);
        result.setVisibility(View.GONE);
        // Starts waiting for the search index; when it is ready the current field text is
        // searched.
        searchController.prepare();
        return page;
    }

    /**
     * Builds the intro shown before any query: a badge, a title, an explanation and up to 18
     * category cards in two or four columns.
     */
    private View buildDiscoverEmpty() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFocusable(false);
        scroll.setFocusableInTouchMode(false);
        scroll.setDescendantFocusability(
            ViewGroup.FOCUS_AFTER_DESCENDANTS
        );
        LinearLayout content = Ui.column(this);
        content.setPadding(
            0, Ui.dp(this, Ui.adaptive(this, 24, 14)),
            0, Ui.dp(this, Ui.adaptive(this, 28, 18))
        );
        scroll.addView(content, new FrameLayout.LayoutParams(
            MATCH_PARENT, WRAP_CONTENT
        ));

        TextView badge = Ui.text(
            this, "●  " + getString(R.string.global_radar).toUpperCase(
                app.session().locale()
            ), 11, Ui.color(this, R.color.brand_accent), true
        );
        badge.setLetterSpacing(.13f);
        badge.setPadding(
            Ui.dp(this, 13), Ui.dp(this, 8),
            Ui.dp(this, 13), Ui.dp(this, 8)
        );
        badge.setBackground(Ui.rounded(
            this, 0x1fffffff, 18, 1, Ui.color(this, R.color.brand_accent)
        ));
        content.addView(badge, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        TextView title = Ui.text(
            this, getString(R.string.one_search_whole_source), Ui.adaptive(this, 30, 20),
            Ui.color(this, R.color.text_primary), true
        );
        title.setMaxLines(3);
        content.addView(title);
        Ui.margins(title, 0, 18, 0, 0);
        TextView body = Ui.text(
            this, getString(R.string.search_intro), Ui.adaptive(this, 16, 12),
            Ui.color(this, R.color.text_secondary), false
        );
        content.addView(body);
        Ui.margins(body, 0, 11, 0, 21);

        GridLayout groups = new GridLayout(this);
        int columns = Ui.adaptive(this, 2, 4);
        groups.setColumnCount(columns);
        List<GroupEntry> entries = searchGroups();
        for (int i = 0; i < Math.min(18, entries.size()); i++) {
            View groupCard = buildGatewayCard(entries.get(i));
            GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams();
            gridParams.width = 0;
            gridParams.height = Ui.dp(this, Ui.adaptive(this, 105, 76));
            gridParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            gridParams.setMargins(
                Ui.dp(this, 4), Ui.dp(this, 4),
                Ui.dp(this, 4), Ui.dp(this, 4)
            );
            groups.addView(groupCard, gridParams);
        }
        content.addView(groups, new LinearLayout.LayoutParams(
            MATCH_PARENT, WRAP_CONTENT
        ));
        return scroll;
    }

    /**
     * Runs searches for one search page. index is null until the background build completes,
     * generation numbers each query so only the newest result is shown, and pending holds the last
     * scheduled query runnable.
     */
    final class SearchController {
        private final EditText field;
        private final TextView status;
        private final CatalogGridAdapter adapter;
        private final RecyclerView results;
        private final View empty;
        private final View searching;
        private final CatalogSnapshot snapshot;
        /**
         * Written on the UI thread once built and read on the catalog executor inside the query
         * runnable; volatile makes the write visible there.
         */
        private volatile CatalogSearchIndex index;
        private Runnable pending;
        private int generation;
        private boolean disposed;

        SearchController(
            EditText field,
            TextView status,
            CatalogGridAdapter adapter,
            RecyclerView results,
            View empty,
            View searching,
            CatalogSnapshot snapshot
        ) {
            this.field = field;
            this.status = status;
            this.adapter = adapter;
            this.results = results;
            this.empty = empty;
            this.searching = searching;
            this.snapshot = snapshot;
        }

        /**
         * Waits for the shared index for this page's snapshot, then on the UI thread either shows
         * "no matches" after a failure or stores the index and runs the field's current text at
         * once.
         */
        void prepare() {
            searchIndexFor(snapshot).whenComplete((built, error) ->
                runOnUiThread(() -> {
                    if (disposed) return;
                    if (error != null || built == null) {
                        searching.setVisibility(View.GONE);
                        status.setVisibility(View.VISIBLE);
                        status.setText(R.string.no_matches);
                        return;
                    }
                    index = built;
                    // Text typed while the index was building was only shown as "preparing", so it
                    // is searched now.
                    submit(field.getText());
                }));
        }

        void search(CharSequence rawQuery) {
            schedule(rawQuery, false);
        }

        void submit(CharSequence rawQuery) {
            schedule(rawQuery, true);
        }

        /**
         * A blank query clears results and bumps the generation so an in-flight result is dropped.
         * Otherwise the searching panel shows, and with an index ready the query runs on the
         * catalog executor, either now or after 180 ms.
         */
        private void schedule(CharSequence rawQuery, boolean immediate) {
            if (disposed) return;
            String query = rawQuery == null ? "" : rawQuery.toString();
            if (query.trim().isEmpty()) {
                generation++;
                if (pending != null) searchHandler.removeCallbacks(pending);
                adapter.submit(List.of());
                status.setVisibility(View.GONE);
                results.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
                searching.setVisibility(View.GONE);
                return;
            }
            empty.setVisibility(View.GONE);
            results.setVisibility(View.GONE);
            searching.setVisibility(View.VISIBLE);
            status.setVisibility(View.VISIBLE);
            status.setText(index == null
                ? R.string.preparing_search : R.string.searching);
            // Without an index nothing is queued; prepare searches the field text once the index
            // exists.
            if (index == null) return;
            // Example: typing "ab" then "abc" within 180 ms removes the first runnable; if "ab"
            // had already started, its generation no longer matches and its result is dropped.
            int currentGeneration = ++generation;
            if (pending != null) searchHandler.removeCallbacks(pending);
            pending = () -> app.catalogExecutor().execute(() -> {
                List<CatalogItem> matches = index.query(query);
                runOnUiThread(() -> {
                    if (disposed || currentGeneration != generation) return;
                    adapter.submit(matches);
                    empty.setVisibility(View.GONE);
                    results.setVisibility(View.VISIBLE);
                    searching.setVisibility(View.GONE);
                    status.setVisibility(View.VISIBLE);
                    status.setText(matches.isEmpty()
                        ? getString(R.string.no_matches)
                        : getString(R.string.items_count, matches.size()));
                    // On a television, once the results are laid out, the first result is linked
                    // below the search field so Down moves into the grid.
                    if (!matches.isEmpty() && Ui.isTelevision(
                        ExperienceActivity.this
                    )) results.post(() -> {
                        RecyclerView.ViewHolder first =
                            results.findViewHolderForAdapterPosition(0);
                        if (first != null) Ui.linkVerticalFocus(field, first.itemView);
                    });
                });
            });
            if (immediate) pending.run();
            else searchHandler.postDelayed(pending, 180L);
        }

        /**
         * Stops this controller: later calls return early, the bumped generation drops running
         * queries, and any delayed query is removed.
         */
        void dispose() {
            disposed = true;
            generation++;
            if (pending != null) searchHandler.removeCallbacks(pending);
        }
    }

    /**
     * Returns one index future per catalog snapshot, compared by reference; a different snapshot
     * starts a new build on the catalog executor. It is synchronized because preparation and
     * search pages both call it.
     */
    private synchronized CompletableFuture<CatalogSearchIndex> searchIndexFor(
        CatalogSnapshot snapshot
    ) {
        if (searchIndexFuture == null || searchIndexSnapshot != snapshot) {
            searchIndexSnapshot = snapshot;
            searchIndexFuture = CompletableFuture.supplyAsync(
                () -> new CatalogSearchIndex(snapshot.all()),
                app.catalogExecutor()
            );
        }
        return searchIndexFuture;
    }

    private void warmSearchIndex(CatalogSnapshot snapshot) {
        searchIndexFor(snapshot);
    }

    /**
     * Collects the useful categories of TV, movies and series, then takes them in rounds, one per
     * section per round, until 18 are picked or every list is used up.
     */
    private List<GroupEntry> searchGroups() {
        ArrayList<List<CatalogViewState.Category>> perSection = new ArrayList<>();
        List<CatalogViewState.Section> sections = List.of(
            CatalogViewState.Section.TV, CatalogViewState.Section.MOVIES,
            CatalogViewState.Section.SERIES
        );
        for (CatalogViewState.Section section : sections) {
            ArrayList<CatalogViewState.Category> usable = new ArrayList<>();
            for (CatalogViewState.Category category : state().categories(
                section, app.favoritesStore()::contains
            )) if (usefulCategory(category.name())) usable.add(category);
            perSection.add(List.copyOf(usable));
        }
        // Take one category from each section in turn until 18 are picked or all run out.
        ArrayList<GroupEntry> selected = new ArrayList<>();
        // Example: TV [a, b], movies [c], series [d, e, f] gives a, c, d in round 0, b, e in round
        // 1 and f in round 2; round 3 adds nothing and the loop ends.
        for (int pass = 0; selected.size() < 18; pass++) {
            boolean advanced = false;
            for (int sectionIndex = 0; sectionIndex < sections.size(); sectionIndex++) {
                List<CatalogViewState.Category> categories = perSection.get(sectionIndex);
                if (pass >= categories.size()) continue;
                advanced = true;
                CatalogViewState.Category category = categories.get(pass);
                selected.add(new GroupEntry(
                    sections.get(sectionIndex), category.name(), category.count()
                ));
                if (selected.size() == 18) break;
            }
            if (!advanced) break;
        }
        return List.copyOf(selected);
    }

    /**
     * Builds the settings page: language choice, network diagnostic, parental control, catalog
     * refresh, profile change, disconnect, two links and a legal note, inside one scroll view.
     */
    private View buildSystem() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout page = Ui.column(this);
        page.setPadding(
            Ui.dp(this, Ui.adaptive(this, 17, 28)),
            Ui.dp(this, Ui.adaptive(this, 17, 10)),
            Ui.dp(this, Ui.adaptive(this, 17, 28)),
            Ui.dp(this, Ui.adaptive(this, 30, 18))
        );
        scroll.addView(page, new FrameLayout.LayoutParams(
            MATCH_PARENT, WRAP_CONTENT
        ));

        LinearLayout language = Ui.column(this);
        language.setPadding(Ui.dp(this, 17), Ui.dp(this, 16), Ui.dp(this, 17), Ui.dp(this, 16));
        language.setBackground(Ui.rounded(this, Ui.color(this, R.color.surface_soft), 22, 1, Ui.color(this, R.color.line)));
        TextView languageLabel = Ui.text(
            this, "◉  " + getString(R.string.language).toUpperCase(
                app.session().locale()
            ), 12, Ui.color(this, R.color.brand_accent), true
        );
        languageLabel.setLetterSpacing(.13f);
        language.addView(languageLabel);
        LinearLayout selector = new LinearLayout(this);
        // The chip whose language matches the session locale is drawn selected; choosing either
        // one restarts the screen in that language.
        MaterialButton spanish = Ui.chip(this, "Español", "es".equals(app.session().locale().getLanguage()));
        MaterialButton english = Ui.chip(this, "English", "en".equals(app.session().locale().getLanguage()));
        spanish.setOnClickListener(v -> changeLanguage(Locale.forLanguageTag("es")));
        english.setOnClickListener(v -> changeLanguage(Locale.ENGLISH));
        selector.addView(spanish, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
        selector.addView(english, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
        Ui.margins(english, 8, 0, 0, 0);
        language.addView(selector);
        Ui.margins(selector, 0, 13, 0, 0);
        TextView languageDetail = Ui.text(this, getString(R.string.spanish_default), 12, Ui.color(this, R.color.text_secondary), false);
        language.addView(languageDetail);
        Ui.margins(languageDetail, 0, 13, 0, 0);
        page.addView(language);

        LinearLayout network = Ui.column(this);
        network.setPadding(Ui.dp(this, 17), Ui.dp(this, 15), Ui.dp(this, 17), Ui.dp(this, 15));
        network.setBackground(Ui.rounded(this, Ui.color(this, R.color.surface_soft), 22, 1, Ui.color(this, R.color.line)));
        TextView networkTitle = Ui.text(
            this, "⌁  " + getString(R.string.network_status), 12,
            Ui.color(this, R.color.brand_accent), true
        );
        networkTitle.setLetterSpacing(.13f);
        network.addView(networkTitle);
        LinearLayout metrics = new LinearLayout(this);
        // Placeholder readings shown until a diagnostic fills them in.
        TextView download = Ui.text(this, "0.0", 24, Ui.color(this, R.color.text_primary), true);
        TextView upload = Ui.text(this, "0.0", 24, Ui.color(this, R.color.text_primary), true);
        TextView latency = Ui.text(this, "0", 24, Ui.color(this, R.color.text_primary), true);
        metrics.addView(buildSignalMeter(
            "↓", download, getString(R.string.download), Ui.color(this, R.color.brand_accent)
        ), new LinearLayout.LayoutParams(0, Ui.dp(this, Ui.adaptive(this, 112, 82)), 1));
        metrics.addView(buildSignalMeter(
            "↑", upload, getString(R.string.upload), Ui.color(this, R.color.cyan)
        ), new LinearLayout.LayoutParams(0, Ui.dp(this, Ui.adaptive(this, 112, 82)), 1));
        metrics.addView(buildSignalMeter(
            "◷", latency, getString(R.string.latency), Ui.color(this, R.color.success)
        ), new LinearLayout.LayoutParams(0, Ui.dp(this, Ui.adaptive(this, 112, 82)), 1));
        // The second and third meters get a left gap from the one before.
        Ui.margins(metrics.getChildAt(1), 8, 0, 0, 0);
        Ui.margins(metrics.getChildAt(2), 8, 0, 0, 0);
        network.addView(metrics);
        Ui.margins(metrics, 0, 13, 0, 0);
        MaterialButton check = Ui.button(this, getString(R.string.start_diagnostic));
        check.setOnClickListener(v -> runNetworkCheck(
            check, download, upload, latency
        ));
        network.addView(check, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 48)));
        Ui.margins(check, 0, 12, 0, 0);
        page.addView(network);
        Ui.margins(network, 0, 14, 0, 0);

        // The title and tint reflect whether parental control is on when this page is built.
        SystemAction parental = buildSystemAction(R.drawable.ic_key,
            getString(app.parentalStore().enabled() ? R.string.parental_active : R.string.parental_control),
            getString(R.string.parental_summary),
            Ui.color(this, app.parentalStore().enabled() ? R.color.success : R.color.brand_accent));
        parental.root().setOnClickListener(v -> showParentalDialog());
        page.addView(parental.root());
        Ui.margins(parental.root(), 0, 10, 0, 0);

        SystemAction update = buildSystemAction(
            R.drawable.ic_refresh, getString(R.string.update_content),
            getString(R.string.latest_content), Ui.color(this, R.color.brand_accent)
        );
        // Gets the row's own title and detail views so progress and results can be written into
        // them.
        update.root().setOnClickListener(v ->
            refreshCatalog(update.root(), update.title(), update.detail()));
        page.addView(update.root());
        Ui.margins(update.root(), 0, 10, 0, 0);

        ViewerProfile activeProfile = app.profileStore().active().orElse(null);
        SystemAction profile = buildSystemAction(
            R.drawable.ic_person, getString(R.string.change_profile),
            activeProfile == null ? getString(R.string.profile_default)
                : activeProfile.name(), Ui.color(this, R.color.brand_accent)
        );
        profile.root().setOnClickListener(v ->
            startActivity(new Intent(this, ProfileActivity.class)));
        page.addView(profile.root());
        Ui.margins(profile.root(), 0, 10, 0, 0);

        SystemAction disconnect = buildSystemAction(
            R.drawable.ic_logout, getString(R.string.disconnect_source),
            getString(R.string.disconnect_detail), Ui.color(this, R.color.danger)
        );
        disconnect.root().setOnClickListener(v -> disconnect());
        page.addView(disconnect.root());
        Ui.margins(disconnect.root(), 0, 10, 0, 0);

        LinearLayout links = new LinearLayout(this);
        links.setGravity(Gravity.CENTER);
        TextView privacy = systemLink(
            "♧  " + getString(R.string.privacy), BrandConfig.current().privacyUrl()
        );
        TextView support = systemLink(
            "✉  " + getString(R.string.support), BrandConfig.current().supportUrl()
        );
        links.addView(privacy);
        links.addView(support);
        page.addView(links);
        Ui.margins(links, 0, 19, 0, 0);
        TextView legal = Ui.text(this, getString(R.string.system_legal, BrandConfig.current().displayName()),
            12, Ui.color(this, R.color.text_secondary), false);
        page.addView(legal);
        Ui.margins(legal, 4, 22, 4, 0);
        // Scrolls to the top after layout, since the page can open scrolled.
        scroll.post(() -> scroll.scrollTo(0, 0));
        return scroll;
    }

    private View buildSignalMeter(
        String icon,
        TextView value,
        String label,
        int tint
    ) {
        LinearLayout cell = Ui.column(this);
        cell.setPadding(
            Ui.dp(this, 13), Ui.dp(this, 12),
            Ui.dp(this, 13), Ui.dp(this, 12)
        );
        cell.setBackground(Ui.rounded(
            this, Ui.color(this, R.color.surface), 18, 1,
            Ui.color(this, R.color.line)
        ));
        cell.addView(Ui.text(this, icon, 22, tint, false));
        cell.addView(value);
        Ui.margins(value, 0, 7, 0, 0);
        TextView unit = Ui.text(
            this, label.toUpperCase(app.session().locale()), 9,
            Ui.color(this, R.color.text_secondary), true
        );
        unit.setLetterSpacing(.12f);
        cell.addView(unit);
        Ui.margins(unit, 0, 6, 0, 0);
        return cell;
    }

    /**
     * Returned by buildSystemAction so callers can attach a click handler to the row and rewrite
     * its text.
     */
    private record SystemAction(
        View root,
        TextView title,
        TextView detail
    ) {}

    /**
     * Builds one focusable settings row with a tinted icon, a title, a detail of up to two lines
     * and a trailing arrow.
     */
    private SystemAction buildSystemAction(
        int icon,
        String title,
        String detail,
        int tint
    ) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(
            Ui.dp(this, 16), Ui.dp(this, Ui.adaptive(this, 15, 9)),
            Ui.dp(this, 14), Ui.dp(this, Ui.adaptive(this, 15, 9))
        );
        row.setBackground(Ui.rounded(
            this, Ui.color(this, R.color.surface), 19, 1, Ui.color(this, R.color.line)
        ));
        ImageView image = new ImageView(this);
        image.setImageResource(icon);
        image.setColorFilter(tint);
        int iconSize = Ui.adaptive(this, 30, 23);
        row.addView(image, new LinearLayout.LayoutParams(
            Ui.dp(this, iconSize), Ui.dp(this, iconSize)
        ));
        LinearLayout labels = Ui.column(this);
        TextView titleView = Ui.text(
            this, title, Ui.adaptive(this, 16, 13), Ui.color(this, R.color.text_primary), true
        );
        TextView detailView = Ui.text(
            this, detail, Ui.adaptive(this, 12, 10), Ui.color(this, R.color.text_secondary), false
        );
        detailView.setMaxLines(2);
        labels.addView(titleView);
        labels.addView(detailView);
        Ui.margins(detailView, 0, 4, 0, 0);
        row.addView(labels, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
        ));
        Ui.margins(labels, 14, 0, 8, 0);
        row.addView(Ui.text(this, "›", 31, 0x66ffffff, false));
        Ui.remoteFocusable(row);
        return new SystemAction(row, titleView, detailView);
    }

    private TextView systemLink(String text, String url) {
        TextView link = Ui.text(this, text, 14, Ui.color(this, R.color.brand_accent), false);
        link.setPadding(Ui.dp(this, 16), Ui.dp(this, 11), Ui.dp(this, 16), Ui.dp(this, 11));
        link.setOnClickListener(v -> openUrl(url));
        return Ui.remoteFocusable(link);
    }

    /**
     * Disables the row, loads the catalog on the network executor, and on success stores it and
     * rebuilds the catalog pages; any failure is logged and shown in the row and in a dialog.
     */
    private void refreshCatalog(
        View root,
        TextView title,
        TextView detail
    ) {
        root.setEnabled(false);
        title.setText(R.string.updating_content);
        detail.setText(R.string.updating_content);
        app.networkExecutor().execute(() -> {
            try {
                CatalogSnapshot refreshed = loadCurrentCatalog();
                // An empty catalog counts as a failure, so the store keeps its current catalog and
                // the user sees the empty-section message.
                if (refreshed.size() == 0)
                    throw new IllegalArgumentException(
                        getString(R.string.empty_section)
                    );
                // The store is replaced on the network thread before the UI update, so state() on
                // the UI thread sees the new snapshot by reference.
                app.catalogStore().replace(refreshed);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    title.setText(R.string.update_content);
                    root.setEnabled(true);
                    detail.setText(R.string.content_updated);
                    invalidateCatalogPages();
                    showCatalogRefreshNotice(
                        getString(R.string.content_updated_title),
                        getString(
                            R.string.content_updated_detail,
                            refreshed.size()
                        )
                    );
                });
            } catch (Exception error) {
                Log.e(LOG_TAG,
                    "Catalog refresh failed: "
                        + error.getClass().getSimpleName()
                        + ": " + error.getMessage());
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    title.setText(R.string.update_content);
                    root.setEnabled(true);
                    // Exceptions without a message fall back to a generic access error text.
                    String message = error.getMessage() == null
                        ? getString(R.string.access_error)
                        : error.getMessage();
                    detail.setText(message);
                    showCatalogRefreshNotice(
                        getString(R.string.content_update_failed_title),
                        message
                    );
                });
            }
        });
    }

    /**
     * Shows a one-button dialog with the refresh outcome, unless the activity is already closing.
     */
    private void showCatalogRefreshNotice(
        String heading,
        String message
    ) {
        if (isFinishing() || isDestroyed()) return;
        Ui.Modal modal = Ui.modal(
            this, getString(R.string.update_dialog_label), heading,
            message, null, getString(R.string.accept)
        );
        modal.positive.setOnClickListener(v -> modal.dialog.dismiss());
        modal.show();
    }

    /**
     * Validates the stored credentials and uses the catalog that comes back; for XTREAM
     * credentials it prefers a prepared catalog from the matching active panel origin and falls
     * back to the playlist only when the validation catalog is empty. Missing credentials or brand
     * make orElseThrow throw.
     */
    private CatalogSnapshot loadCurrentCatalog()
        throws Exception {
        SourceCredentials credentials = app.session().credentials()
            .orElseThrow();
        BrandResolution brand = app.session().brand().orElseThrow();
        SourceClient.Validation validation =
            app.sourceClient().validate(credentials);
        CatalogSnapshot selected = validation.catalog();
        if (credentials.method() != SourceMethod.XTREAM) return selected;
        URI access = UriTools.requireOrigin(credentials.access());
        // Looks for an active origin whose stored origin equals the normalized origin of the
        // access URI; without one the validation catalog is used as is.
        PanelOrigin selectedOrigin = brand.origins().stream()
            .filter(origin -> origin.active() && origin.origin()
                .equals(PanelClient.normalizeOrigin(access)))
            .findFirst()
            .orElse(null);
        if (selectedOrigin == null) return selected;
        try {
            CatalogSnapshot prepared = app.catalogClient().load(
                brand.catalogBrand() == null
                    ? brand.slug() : brand.catalogBrand(),
                selectedOrigin.slot(),
                access,
                false
            );
            // An empty prepared catalog is ignored so the validation catalog stays in use.
            if (prepared.size() > 0) selected = prepared;
        } catch (Exception ignored) {
            // A failed prepared load only triggers a playlist load when validation returned
            // nothing, so a usable catalog is never replaced here.
            if (selected.size() == 0)
                selected = app.sourceClient()
                    .loadPlaylist(validation.playlist()).catalog();
        }
        return selected;
    }

    /**
     * Stores the locale in the session and relaunches this activity with CLEAR_TOP and NEW_TASK,
     * so the screen is rebuilt with resources in the new language.
     */
    private void changeLanguage(Locale locale) {
        app.session().setLocale(locale);
        Intent intent = new Intent(this, ExperienceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the PIN dialog: with protection on, one field holding the current PIN disables it;
     * with protection off, a PIN and a confirmation enable it. Success rebuilds the catalog pages
     * because the parental flag changes what visibleCatalog keeps.
     */
    private void showParentalDialog() {
        boolean enabled = app.parentalStore().enabled();
        Ui.SecretField pin = Ui.secretField(
            this,
            getString(enabled ? R.string.current_pin : R.string.four_digit_pin),
            18
        );
        EditText confirmInput = null;
        Ui.SecretField confirmPin = null;
        Ui.Modal modal = Ui.modal(this, getString(R.string.parental_dialog_label),
            getString(enabled ? R.string.parental_active : R.string.parental_control),
            getString(R.string.parental_body), getString(R.string.cancel),
            getString(enabled ? R.string.disable_protection : R.string.enable_protection));

        modal.body.addView(pin.root,
            new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 58)));
        // The confirmation field exists only when enabling protection.
        if (!enabled) {
            confirmPin = Ui.secretField(
                this,
                getString(R.string.confirm_pin),
                18
            );
            confirmInput = confirmPin.input;
            modal.body.addView(confirmPin.root,
                new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 58)));
            Ui.margins(confirmPin.root, 0, 9, 0, 0);
        }
        // Wires remote focus down through the PIN field or fields and their reveal toggles to the
        // buttons, and back up from the confirm button to the last field.
        if (confirmInput == null) {
            Ui.linkVerticalFocus(pin.input, modal.negative);
            pin.reveal.setNextFocusDownId(modal.positive.getId());
        } else {
            Ui.linkVerticalFocus(pin.input, confirmInput);
            pin.reveal.setNextFocusDownId(confirmPin.reveal.getId());
            confirmPin.reveal.setNextFocusUpId(pin.reveal.getId());
            Ui.linkVerticalFocus(confirmInput, modal.negative);
            confirmPin.reveal.setNextFocusDownId(modal.positive.getId());
        }
        Ui.linkHorizontalFocus(modal.negative, modal.positive);
        modal.positive.setNextFocusUpId((confirmInput == null
            ? pin.input : confirmInput).getId());
        EditText finalConfirmInput = confirmInput;
        // Reads the trimmed PIN and calls deactivate or activate; a rejected PIN shows an error on
        // the first field and keeps the dialog open.
        modal.positive.setOnClickListener(v -> {
            dismissKeyboard(finalConfirmInput == null ? pin.input : finalConfirmInput);
            String enteredPin = pin.input.getText().toString().trim();
            boolean changed = enabled
                ? app.parentalStore().deactivate(enteredPin)
                : app.parentalStore().activate(enteredPin, finalConfirmInput == null
                    ? "" : finalConfirmInput.getText().toString().trim());
            if (!changed) {
                pin.input.setError(getString(R.string.invalid_pin));
                return;
            }
            modal.dialog.dismiss();
            invalidateCatalogPages();
        });
        (confirmInput == null ? pin.input : confirmInput).setSingleLine(true);
        // setSingleLine replaces the mask that secretField set, so it is put back.
        (confirmInput == null ? pin.input : confirmInput)
            .setTransformationMethod(PasswordTransformationMethod.getInstance());
        (confirmInput == null ? pin.input : confirmInput)
            .setImeOptions(EditorInfo.IME_ACTION_DONE);
        (confirmInput == null ? pin.input : confirmInput).setOnEditorActionListener((v, actionId, event) -> {
            // Done or a released Enter key on the last field acts as the confirm button.
            boolean submitted = actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getAction() == KeyEvent.ACTION_UP
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
            if (!submitted) return false;
            modal.positive.performClick();
            return true;
        });
        modal.show();
        // Focus starts on the first PIN field.
        pin.input.requestFocus();
    }

    /**
     * Loads the catalog in the background with the same rules as refreshCatalog, but replaces the
     * store and rebuilds pages only for a non-empty result and drops every error without telling
     * the user.
     */
    private void refreshCatalogSilently() {
        app.networkExecutor().execute(() -> {
            try {
                CatalogSnapshot refreshed = loadCurrentCatalog();
                if (refreshed.size() > 0) {
                    app.catalogStore().replace(refreshed);
                    runOnUiThread(this::invalidateCatalogPages);
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Result of one diagnostic run in megabits per second and milliseconds.
     */
    private record NetworkStats(double downloadMbps, double uploadMbps, int latencyMs) {}

    /**
     * Disables the button while measuring on the network executor, then writes the formatted
     * results; after a failure only the button is reset and the previous readings stay.
     */
    private void runNetworkCheck(MaterialButton button, TextView download,
            TextView upload, TextView latency) {
        button.setEnabled(false);
        button.setText(R.string.measuring_connection);
        app.networkExecutor().execute(() -> {
            try {
                NetworkStats result = measureNetwork();
                runOnUiThread(() -> {
                    // Formats with the session locale, so the decimal separator follows the chosen
                    // language.
                    download.setText(String.format(
                        app.session().locale(), "%.1f", result.downloadMbps()));
                    upload.setText(String.format(
                        app.session().locale(), "%.1f", result.uploadMbps()));
                    latency.setText(String.valueOf(result.latencyMs()));
                    button.setText(R.string.start_diagnostic);
                    button.setEnabled(true);
                });
            } catch (Exception error) {
                Log.e(LOG_TAG,
                    "Network diagnostic failed: " + error.getClass().getSimpleName()
                        + ": " + error.getMessage());
                runOnUiThread(() -> {
                    button.setText(R.string.start_diagnostic);
                    button.setEnabled(true);
                });
            }
        });
    }

    /**
     * Discards a 250 KB warm-up download, then keeps the lowest of three latency samples, the
     * higher of two 10 MB download samples and the higher of two 2 MB upload samples.
     */
    private NetworkStats measureNetwork() throws Exception {
        downloadSample(250_000);

        // Starts at Integer.MAX_VALUE so the first sample always becomes the minimum.
        int latency = Integer.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            latency = Math.min(latency, latencySample());
        }

        double download = Math.max(
            downloadSample(10_000_000),
            downloadSample(10_000_000)
        );
        double upload = Math.max(
            uploadSample(2_000_000),
            uploadSample(2_000_000)
        );
        return new NetworkStats(download, upload, latency);
    }

    /**
     * Times a whole 1-byte request, from before the connection is opened to the end of the body,
     * so connection setup counts toward the result in milliseconds.
     */
    private int latencySample() throws Exception {
        long start = System.nanoTime();
        HttpURLConnection connection =
            connection("https://speed.cloudflare.com/__down?bytes=1");
        try (InputStream input = connection.getInputStream()) {
            while (input.read() >= 0) {
            }
        }
        return (int) ((System.nanoTime() - start) / 1_000_000L);
    }

    /**
     * Reads the whole body and returns megabits per second; the timer starts after the response
     * headers arrive, so connecting is not counted. Example: 10,000,000 bytes in 2 s is 80,000,000
     * bits / 2 / 1,000,000 = 40 Mbps.
     */
    private double downloadSample(int bytes) throws Exception {
        HttpURLConnection connection =
            connection("https://speed.cloudflare.com/__down?bytes=" + bytes);
        // Asking for identity encoding keeps the byte count equal to the bytes actually
        // transferred.
        connection.setRequestProperty("Accept-Encoding", "identity");
        byte[] buffer = new byte[64 * 1024];
        long received = 0L;
        double seconds;
        try (InputStream input = connection.getInputStream()) {
            long started = System.nanoTime();
            for (int read; (read = input.read(buffer)) >= 0; ) {
                received += read;
            }
            // The 1 ms floor keeps a very fast read from dividing by zero.
            seconds = Math.max(
                .001, (System.nanoTime() - started) / 1_000_000_000.0
            );
        }
        return received * 8.0 / seconds / 1_000_000.0;
    }

    /**
     * Posts the given number of zero bytes in 64 KB chunks with fixed-length streaming and returns
     * megabits per second; 2,000,000 bytes in 0.5 s gives 32 Mbps.
     */
    private double uploadSample(int bytes) throws Exception {
        byte[] payload = new byte[64 * 1024];
        HttpURLConnection connection =
            connection("https://speed.cloudflare.com/__up");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Fixed-length streaming sends the body as it is written instead of buffering it all in
        // memory first.
        connection.setFixedLengthStreamingMode(bytes);
        connection.setRequestProperty(
            "Content-Type", "application/octet-stream"
        );
        long started;
        try (OutputStream output = connection.getOutputStream()) {
            started = System.nanoTime();
            for (int remaining = bytes; remaining > 0; ) {
                int count = Math.min(remaining, payload.length);
                output.write(payload, 0, count);
                remaining -= count;
            }
            output.flush();
        }
        // The time covers writing and closing the request body only; the response is read
        // afterwards.
        double seconds = Math.max(
            .001, (System.nanoTime() - started) / 1_000_000_000.0
        );
        byte[] drained = new byte[8 * 1024];
        // Reading the response body completes the request after the upload.
        try (InputStream ignored = connection.getInputStream()) {
            while (ignored.read(drained) >= 0) {
            }
        }
        return bytes * 8.0 / seconds / 1_000_000.0;
    }

    /**
     * Opens a connection with an 8 s connect timeout, a 20 s read timeout and caching turned off,
     * so each sample hits the network.
     */
    private HttpURLConnection connection(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url)
            .openConnection();
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(20_000);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Cache-Control", "no-store");
        connection.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 "
                + "SampleViewer/1.0"
        );
        connection.setRequestProperty("Accept", "*/*");
        return connection;
    }

    /**
     * Stops playback, clears the stored credentials for this brand, closes the session and empties
     * the catalog, then opens login in a cleared task so Back cannot return here.
     */
    private void disconnect() {
        app.stopPlayback();
        SessionCredentialStore securityStore = new
            SessionCredentialStore(this);
        securityStore.clear(BrandConfig.current().slug());
        app.session().close();
        app.catalogStore().clear();
        Intent login = new Intent(this, LoginActivity.class);
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(login);
        finish();
    }

    private void openUrl(String value) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
        } catch (ActivityNotFoundException ignored) {
            // With no browser, as on many televisions, the link does nothing.
        }
    }

    /**
     * Opens the detail screen for an item; a null item, such as from an empty carousel, does
     * nothing.
     */
    @Override
    public void open(CatalogItem item) {
        if (item == null) return;
        startActivity(DetailActivity.intent(this, item));
    }

    /**
     * Counts an item as playable when the resolver yields a URL for it with the active
     * credentials, or when it is a series and the credentials use the XTREAM method.
     */
    private boolean playable(CatalogItem item) {
        if (item == null) return false;
        SourceCredentials activeCredentials =
            app.session().credentials().orElse(null);
        return app.playbackUrlResolver().resolve(
            item, activeCredentials
        ) != null
            || (item.type() == CatalogItem.Type.SERIES
                && activeCredentials != null
                && activeCredentials.method()
                == SourceMethod.XTREAM);
    }

    /**
     * Flips the favorite, refreshes the hero card so its heart tint matches, and passes the change
     * to favoriteChanged.
     */
    private void toggleFavorite(CatalogItem item) {
        if (item == null) return;
        boolean active = app.favoritesStore().toggle(item);
        updateSpotlight();
        favoriteChanged(item, active);
    }

    @Override
    public void requestFavorite(View anchor, CatalogItem item) {
        showFavoriteAction(anchor, item);
    }

    /**
     * Shows a small popup with one add or remove favorite button for the item; on a television it
     * is placed beside the anchor, elsewhere it drops below it, and dismissal returns focus to the
     * anchor.
     */
    private void showFavoriteAction(View anchor, CatalogItem item) {
        if (anchor == null || item == null) return;
        boolean tv = Ui.isTelevision(this);
        LinearLayout panel = Ui.column(this);
        int pad = Ui.dp(this, tv ? 8 : 12);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackground(Ui.rounded(
            this, 0xf2262021, 20, 1, Ui.color(this, R.color.line)
        ));
        boolean active = app.favoritesStore().contains(item);
        MaterialButton action = Ui.chip(
            this,
            getString(active ? R.string.remove_favorite : R.string.add_favorite),
            false
        );
        action.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_heart));
        action.setIconTint(ColorStateList.valueOf(
            Ui.color(this, active ? R.color.brand_accent : R.color.text_primary)
        ));
        panel.addView(action, new LinearLayout.LayoutParams(
            MATCH_PARENT, Ui.dp(this, Ui.adaptive(this, 50, 44))
        ));
        // The popup is 180 dp wide on a television and 310 dp elsewhere, but never wider than the
        // screen minus 36 dp.
        int width = Math.min(
            Ui.dp(this, tv ? 180 : 310),
            getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 36)
        );
        PopupWindow popup = new PopupWindow(panel, width,
            LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setElevation(Ui.dp(this, 18));
        action.setOnClickListener(v -> {
            toggleFavorite(item);
            popup.dismiss();
        });
        popup.setOnDismissListener(() -> restoreRemoteFocus(anchor));
        if (tv) {
            Rect bounds = new Rect();
            anchor.getGlobalVisibleRect(bounds);
            int margin = Ui.dp(this, 12);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            int bottomReserve = Ui.dp(this, 60);
            // Goes to the right of the anchor when it fits, else to its left but not past the
            // margin; at 1 px per dp with screen width 1920, right edge 1700 and width 180, 1700 +
            // 12 + 180 fits, so x is 1712.
            int x = bounds.right + margin + width <= screenWidth
                ? bounds.right + margin
                : Math.max(margin, bounds.left - width - margin);
            // Places the top half the reserved height above the anchor's center, clamped between
            // the top margin and the reserved area above the bottom of the screen.
            int y = Math.max(
                margin,
                Math.min(
                    screenHeight - bottomReserve - margin,
                    bounds.centerY() - bottomReserve / 2
                )
            );
            popup.showAtLocation(anchor, Gravity.TOP | Gravity.START, x, y);
        } else {
            popup.showAsDropDown(anchor, 0, Ui.dp(this, 7));
        }
        // Focus moves onto the action so the remote can confirm it at once.
        action.post(action::requestFocus);
    }

    /**
     * On a television only, re-focuses the view after 140 ms, once popups have closed and lists
     * have updated, and only while the view is still attached and visible.
     */
    private void restoreRemoteFocus(View anchor) {
        if (!Ui.isTelevision(this) || anchor == null) return;
        anchor.postDelayed(() -> {
            if (anchor.isAttachedToWindow() && anchor.isShown())
                anchor.requestFocus();
        }, 140L);
    }

    /**
     * Tints a heart with the accent color when the item is a favorite, otherwise with the primary
     * text color.
     */
    private void updateFavoriteTint(MaterialButton button, CatalogItem item) {
        button.setIconTint(ColorStateList.valueOf(
            Ui.color(this, app.favoritesStore().contains(item)
                ? R.color.brand_accent : R.color.text_primary)
        ));
    }

    /**
     * Applies one favorite change: records the store revision so onResume does not recollect,
     * removes the item from the home list by type and id and appends it when added, and updates
     * the library according to its state.
     */
    @Override
    public void favoriteChanged(CatalogItem item, boolean active) {
        displayedFavoritesRevision = app.favoritesStore().revision();
        List<CatalogItem> updated = new ArrayList<>(centerFavoriteItems);
        updated.removeIf(current -> sameItem(item, current));
        // A newly added favorite goes to the end of the rail, while a full recollection orders
        // favorites by catalog order.
        if (active) updated.add(item);
        centerFavoriteItems = List.copyOf(updated);
        postCenterFavoritesUpdate(centerFavoriteItems);
        if (librarySection == CatalogViewState.Section.FAVORITES) {
            // A removal while the favorites library is on screen drops the tile from the grid in
            // place; if the library is not on screen its page is dropped and rebuilt on the next
            // visit.
            if (!active && selectedDock == Dock.LIBRARY
                && libraryGridAdapter != null) {
                libraryGridAdapter.remove(item);
            } else if (selectedDock != Dock.LIBRARY) {
                invalidateDock(Dock.LIBRARY);
            }
        }
    }

    /**
     * Two items are the same when both type and id match, so equal ids in different sections stay
     * distinct.
     */
    static boolean sameItem(CatalogItem left, CatalogItem item) {
        return item.type() == left.type() && item.id().equals(left.id());
    }

    /**
     * Sends an unmodifiable copy of the favorites to the home feed on the next UI pass; the
     * adapter is checked when the post runs because the page may have been dropped by then.
     */
    private void postCenterFavoritesUpdate(List<CatalogItem> items) {
        List<CatalogItem> copy = List.copyOf(
            items == null ? Collections.emptyList() : items
        );
        // Falls back to the content host when no feed exists, so the post still has a view to run
        // on.
        View target = centerFeed != null ? centerFeed : contentHost;
        if (target == null) return;
        target.post(() -> {
            if (!isFinishing() && !isDestroyed() && centerAdapter != null) {
                centerAdapter.updateFavorites(copy);
            }
        });
    }

    /**
     * Recollects favorites on the catalog executor from the state captured now, then updates the
     * home rail and drops a hidden favorites library so it is rebuilt.
     */
    private void refreshFavoritesPresentation() {
        long revision = app.favoritesStore().revision();
        CatalogViewState currentState = state();
        app.catalogExecutor().execute(() -> {
            List<CatalogItem> updated =
                collectFavorites(currentState);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                centerFavoriteItems = updated;
                displayedFavoritesRevision = revision;
                postCenterFavoritesUpdate(updated);
                if (librarySection == CatalogViewState.Section.FAVORITES
                    && selectedDock != Dock.LIBRARY) {
                    invalidateDock(Dock.LIBRARY);
                }
            });
        });
    }

    /**
     * The parental-filtered snapshot that cachedState was built from.
     */
    private CatalogSnapshot stateSnapshot;

    /**
     * Returns the cached state, rebuilding it on the calling thread when the store holds a
     * different snapshot object or the parental flag has changed since it was built.
     */
    private CatalogViewState state() {
        CatalogSnapshot source = app.catalogStore().snapshot();
        boolean parentalEnabled = app.parentalStore().enabled();
        if (cachedState == null
            || catalogSourceSnapshot != source
            || stateParentalEnabled != parentalEnabled) {
            catalogSourceSnapshot = source;
            stateSnapshot = visibleCatalog(source, parentalEnabled);
            stateParentalEnabled = parentalEnabled;
            cachedState = CatalogViewState.from(stateSnapshot);
        }
        return cachedState;
    }

    private List<CatalogItem> favoriteItems() {
        return collectFavorites(state());
    }

    /**
     * Lists favorites in catalog order by scanning every item; returns an empty list at once when
     * the store has none.
     */
    private List<CatalogItem> collectFavorites(CatalogViewState state) {
        if (!app.favoritesStore().hasAny()) return Collections.emptyList();
        ArrayList<CatalogItem> favorites = new ArrayList<>();
        for (CatalogItem item : state.snapshot().all()) {
            if (app.favoritesStore().contains(item)) favorites.add(item);
        }
        return List.copyOf(favorites);
    }

    private List<CatalogItem> resumeItems() {
        return collectResume(state());
    }

    /**
     * Lists items that have a saved resume entry, in catalog order; returns an empty list at once
     * when the store has none.
     */
    private List<CatalogItem> collectResume(CatalogViewState state) {
        if (!app.resumeStore().hasAny()) return Collections.emptyList();
        ArrayList<CatalogItem> resumed = new ArrayList<>();
        for (CatalogItem item : state.snapshot().all()) {
            if (app.resumeStore().get(item).isPresent()) resumed.add(item);
        }
        return List.copyOf(resumed);
    }

    /**
     * Fills up to seven category groups of up to 22 items, from TV first, then movies, then
     * series, stopping as soon as one list makes every group full.
     */
    private Map<String, List<CatalogItem>> usefulGroups(
        CatalogSnapshot snapshot,
        String contentLabel
    ) {
        LinkedHashMap<String, List<CatalogItem>> useful = new LinkedHashMap<>();
        if (collectUseful(useful, snapshot.tv(), contentLabel))
            return immutableGroups(useful);
        if (collectUseful(useful, snapshot.movies(), contentLabel))
            return immutableGroups(useful);
        collectUseful(useful, snapshot.series(), contentLabel);
        return immutableGroups(useful);
    }

    /**
     * Builds up to seven titled lanes of up to 22 items, in this order; putLane leaves out any
     * lane with fewer than two items, so the map can hold fewer.
     */
    private Map<String, List<CatalogItem>> curatedCenterGroups(
        CatalogSnapshot snapshot
    ) {
        LinkedHashMap<String, List<CatalogItem>> lanes =
            new LinkedHashMap<>();
        putLane(lanes, getString(R.string.new_movies),
            recentItems(snapshot.movies(), 22));
        putLane(lanes, getString(R.string.new_series),
            recentItems(snapshot.series(), 22));
        // Both TV lanes come from variedItems, which shuffles category order on each call, so the
        // two lanes usually start differently.
        putLane(lanes, getString(R.string.live_tv),
            variedItems(snapshot.tv(), 22));
        putLane(lanes, getString(R.string.tv_to_explore),
            variedItems(snapshot.tv(), 22));
        putLane(lanes, getString(R.string.movies_to_discover),
            variedItems(snapshot.movies(), 22));
        putLane(lanes, getString(R.string.series_to_start),
            variedItems(snapshot.series(), 22));
        putLane(lanes, getString(R.string.discover_something_different),
            mixedItems(snapshot, 22));
        return Collections.unmodifiableMap(lanes);
    }

    private void putLane(
        Map<String, List<CatalogItem>> lanes,
        String title,
        List<CatalogItem> items
    ) {
        if (items.size() >= 2) lanes.put(title, items);
    }

    /**
     * Takes items with an image first, in source order, then fills up to the limit with the rest;
     * with limit 22 and 10 imaged items, those 10 come first followed by the first 12 others.
     */
    private List<CatalogItem> recentItems(
        List<CatalogItem> source,
        int limit
    ) {
        if (source == null || source.isEmpty()) return List.of();
        ArrayList<CatalogItem> selected = new ArrayList<>(
            Math.min(limit, source.size())
        );
        for (CatalogItem item : source) {
            if (item.image() != null) selected.add(item);
            if (selected.size() == limit) return List.copyOf(selected);
        }
        for (CatalogItem item : source) {
            if (!selected.contains(item)) selected.add(item);
            if (selected.size() == limit) break;
        }
        return List.copyOf(selected);
    }

    /**
     * Groups items by category id, or by category name when the id is blank, shuffles the group
     * order, then takes one item from each group per round until the limit or every group runs
     * out.
     */
    private List<CatalogItem> variedItems(
        List<CatalogItem> source,
        int limit
    ) {
        if (source == null || source.isEmpty()) return List.of();
        LinkedHashMap<String, List<CatalogItem>> byCategory =
            new LinkedHashMap<>();
        for (CatalogItem item : source) {
            byCategory.computeIfAbsent(
                item.categoryId() == null || item.categoryId().isBlank()
                    ? safeCategory(item) : item.categoryId(),
                key -> new ArrayList<>()
            ).add(item);
        }
        ArrayList<List<CatalogItem>> groups =
            new ArrayList<>(byCategory.values());
        Collections.shuffle(groups, random);
        ArrayList<CatalogItem> selected =
            new ArrayList<>(Math.min(limit, source.size()));
        // Example: groups [a1, a2], [b1], [c1, c2, c3] in that shuffled order give a1, b1, c1,
        // then a2, c2, then c3.
        for (int depth = 0; selected.size() < limit; depth++) {
            boolean added = false;
            for (List<CatalogItem> group : groups) {
                if (depth >= group.size()) continue;
                added = true;
                selected.add(group.get(depth));
                if (selected.size() == limit) break;
            }
            if (!added) break;
        }
        return List.copyOf(selected);
    }

    /**
     * Interleaves varied TV, movie and series lists round by round, so the lane reads TV, movie,
     * series, TV and so on while each list lasts.
     */
    private List<CatalogItem> mixedItems(
        CatalogSnapshot snapshot,
        int limit
    ) {
        List<List<CatalogItem>> groups = List.of(
            variedItems(snapshot.tv(), limit),
            variedItems(snapshot.movies(), limit),
            variedItems(snapshot.series(), limit)
        );
        ArrayList<CatalogItem> selected = new ArrayList<>(limit);
        for (int depth = 0; selected.size() < limit; depth++) {
            boolean added = false;
            for (List<CatalogItem> group : groups) {
                if (depth >= group.size()) continue;
                added = true;
                selected.add(group.get(depth));
                if (selected.size() == limit) break;
            }
            if (!added) break;
        }
        return List.copyOf(selected);
    }

    /**
     * Returns the source as is when parental control is off or the catalog is empty, and an empty
     * snapshot for null; otherwise removes items in blocked categories of any brand origin or
     * matching a restricted token, keeping the prepared version.
     */
    private CatalogSnapshot visibleCatalog(
        CatalogSnapshot source,
        boolean parentalEnabled
    ) {
        if (!parentalEnabled || source == null || source.size() == 0)
            return source == null ? CatalogSnapshot.empty() : source;
        HashSet<String> blockedCategories = new HashSet<>();
        BrandResolution resolved =
            app.session().brand().orElse(null);
        if (resolved != null) for (PanelOrigin origin : resolved.origins()) {
            for (String blocked : origin.blockedCategories()) {
                blockedCategories.add(normalized(blocked));
            }
        }
        return new CatalogSnapshot(
            permitted(source.tv(), blockedCategories),
            permitted(source.movies(), blockedCategories),
            permitted(source.series(), blockedCategories),
            source.preparedVersion()
        );
    }

    /**
     * Drops an item whose normalized category id or category name is blocked, or whose normalized
     * category or name contains any restricted token; the rest are kept in their original order.
     */
    private List<CatalogItem> permitted(
        List<CatalogItem> items,
        Set<String> blockedCategories
    ) {
        ArrayList<CatalogItem> allowed = new ArrayList<>(items.size());
        for (CatalogItem item : items) {
            String categoryId = normalized(item.categoryId());
            String category = normalized(item.category());
            String name = normalized(item.name());
            if (blockedCategories.contains(categoryId)
                || blockedCategories.contains(category)) continue;
            boolean restricted = false;
            for (String token : RESTRICTED_TOKENS) {
                if (category.contains(token) || name.contains(token)) {
                    restricted = true;
                    break;
                }
            }
            if (!restricted) allowed.add(item);
        }
        return List.copyOf(allowed);
    }

    /**
     * Adds items to groups keyed by category, with blank categories taking the given label; a new
     * group is only opened while fewer than seven exist, and each group stops at 22 items. Returns
     * true once seven full groups exist.
     */
    private boolean collectUseful(
        Map<String, List<CatalogItem>> groups,
        List<CatalogItem> items,
        String contentLabel
    ) {
        for (CatalogItem item : items) {
            String category = item.category() == null || item.category().isBlank()
                ? contentLabel : item.category();
            if (!usefulCategory(category)) continue;
            List<CatalogItem> selected = groups.get(category);
            if (selected == null) {
                if (groups.size() >= 7) continue;
                selected = new ArrayList<>();
                groups.put(category, selected);
            }
            if (selected.size() < 22) {
                selected.add(item);
                if (selected.size() == 22 && groups.size() == 7
                    && groupsComplete(groups)) return true;
            }
        }
        return groupsComplete(groups);
    }

    /**
     * Complete means exactly seven groups, since collectUseful opens no more, each holding 22
     * items.
     */
    private boolean groupsComplete(Map<String, List<CatalogItem>> groups) {
        if (groups.size() < 7) return false;
        for (List<CatalogItem> items : groups.values()) {
            if (items.size() < 22) return false;
        }
        return true;
    }

    /**
     * Copies each group's list and the map into unmodifiable collections.
     */
    private Map<String, List<CatalogItem>> immutableGroups(
        Map<String, List<CatalogItem>> source
    ) {
        LinkedHashMap<String, List<CatalogItem>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<CatalogItem>> entry : source.entrySet()) {
            copy.put(entry.getKey(), List.copyOf(entry.getValue()));
        }
        return Map.copyOf(copy);
    }

    /**
     * Samples up to 70 TV items and 90 each of movies and series as the pool for spotlight
     * selection.
     */
    private List<CatalogItem> spotlightCandidates(
        CatalogSnapshot snapshot
    ) {
        ArrayList<CatalogItem> candidates = new ArrayList<>();
        addSample(candidates, snapshot.tv(), 70);
        addSample(candidates, snapshot.movies(), 90);
        addSample(candidates, snapshot.series(), 90);
        return List.copyOf(candidates);
    }

    private List<CatalogItem> spotlightCandidates() {
        return spotlightCandidates(state().snapshot());
    }

    /**
     * Samples every step-th item from a random offset, taking items with images first, then fills
     * the remaining slots with a second stride from index 0, skipping items already in the target.
     */
    private void addSample(
        List<CatalogItem> target,
        List<CatalogItem> source,
        int maximumPerList
    ) {
        if (source.isEmpty() || maximumPerList <= 0) return;
        // Example: 900 items with a maximum of 90 give step 10, a random offset from 0 to 9, and
        // candidates at offset, offset + 10 and so on; fewer items than the maximum give step 1
        // and offset 0.
        int step = Math.max(1, source.size() / maximumPerList);
        int offset = source.size() > step ? random.nextInt(step) : 0;
        int remaining = maximumPerList;
        for (int index = offset; index < source.size()
            && remaining > 0; index += step) {
            CatalogItem item = source.get(index);
            if (item.image() != null) {
                target.add(item);
                remaining--;
            }
        }
        for (int index = 0; index < source.size()
            && remaining > 0; index += step) {
            CatalogItem item = source.get(index);
            if (!target.contains(item)) {
                target.add(item);
                remaining--;
            }
        }
    }

    /**
     * Takes items from TV, then movies, then series in catalog order until the maximum is reached.
     */
    private List<CatalogItem> homeItems(
        CatalogSnapshot snapshot,
        int maximum
    ) {
        ArrayList<CatalogItem> items = new ArrayList<>();
        for (List<CatalogItem> source : List.of(
            snapshot.tv(), snapshot.movies(), snapshot.series()
        )) {
            for (CatalogItem item : source) {
                items.add(item);
                if (items.size() >= maximum) return List.copyOf(items);
            }
        }
        return List.copyOf(items);
    }

    /**
     * A category is useful when its normalized name has at least three characters, is not one of
     * the generic catch-all names and does not look like a date; "Sin Categoría" normalizes to
     * "sin categoria" and is rejected.
     */
    private boolean usefulCategory(String category) {
        String normalized = normalized(category);
        return normalized.length() >= 3 && !List.of(
            "todo", "todos", "all", "contenido", "uncategorized",
            "sin categoria"
        ).contains(normalized) && !CATEGORY_DATE.matcher(normalized)
            .matches();
    }

    /**
     * Seven grid columns on a television, five on screens at least 600 dp wide at their smallest
     * side, two otherwise.
     */
    private int gridColumns() {
        return Ui.isTelevision(this)
            ? 7 : getResources().getConfiguration()
                .smallestScreenWidthDp >= 600 ? 5 : 2;
    }

    private String sectionTitle(CatalogViewState.Section section) {
        return switch (section) {
            case TV -> getString(R.string.tv);
            case MOVIES -> getString(R.string.movies);
            case SERIES -> getString(R.string.series);
            case HOME -> getString(R.string.home);
            case FAVORITES -> getString(R.string.favorites);
        };
    }

    /**
     * The library labels the HOME section with the "all" text instead of its home title.
     */
    private String librarySectionTitle(CatalogViewState.Section section) {
        return section == CatalogViewState.Section.HOME
            ? getString(R.string.all) : sectionTitle(section);
    }

    /**
     * Relative tab widths so longer titles get more room; the switch covers every section.
     */
    private float libraryTabWeight(CatalogViewState.Section section) {
        return switch (section) {
            case TV -> .80f;
            case MOVIES -> 1.25f;
            case SERIES -> 1f;
            case HOME, FAVORITES -> .95f;
        };
    }

    /**
     * Falls back to the content-available label for a null or blank category, so the result is
     * never empty.
     */
    private String safeCategory(CatalogItem item) {
        return item.category() == null || item.category().isBlank()
            ? getString(R.string.content_available) : item.category();
    }

    /**
     * Decomposes the text, strips combining marks, lowercases with the root locale, trims and
     * collapses spaces; "  Acción   Y Aventura " becomes "accion y aventura", and null becomes an
     * empty string.
     */
    private String normalized(String value) {
        String decomposed = Normalizer.normalize(
            value == null ? "" : value, Normalizer.Form.NFD
        );
        return CATEGORY_SPACES.matcher(
            CATEGORY_MARKS.matcher(decomposed).replaceAll("")
                .toLowerCase(Locale.ROOT).trim()
        ).replaceAll(" ");
    }

    /**
     * Marks the screen resumed, recollects favorites only when the store's revision changed while
     * this screen was away, and restarts the carousel.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        long currentRevision = app.favoritesStore().revision();
        // The first resume before any preparation has recorded a revision just adopts the current
        // one.
        if (displayedFavoritesRevision < 0L) {
            displayedFavoritesRevision = currentRevision;
        } else if (displayedFavoritesRevision != currentRevision) {
            refreshFavoritesPresentation();
        }
        scheduleCarousel();
    }

    /**
     * Marks the screen paused before cancelling, so a tick already queued exits without advancing.
     */
    @Override
    protected void onPause() {
        resumed = false;
        cancelCarousel();
        super.onPause();
    }

    /**
     * Cancels the tick and disposes the search controller so no queued work touches views after
     * destruction.
     */
    @Override
    protected void onDestroy() {
        cancelCarousel();
        if (searchController != null) searchController.dispose();
        super.onDestroy();
    }

    /**
     * Back first leaves a library category, or the category list, by rebuilding the library with
     * focus on the category chip; from any other page it returns to the home page; only on the
     * home page does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (selectedDock == Dock.LIBRARY
            && (libraryCategoriesVisible || libraryCategory != null)) {
            if (libraryCategoriesVisible) libraryCategoriesVisible = false;
            else libraryCategory = null;
            pendingLibraryCategoryFocus = true;
            invalidateDock(Dock.LIBRARY);
            selectDock(Dock.LIBRARY);
            return;
        }
        if (selectedDock != Dock.CENTER) {
            selectDock(Dock.CENTER);
            return;
        }
        super.onBackPressed();
    }
}
