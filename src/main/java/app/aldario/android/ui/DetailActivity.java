/*
 * Shows one catalog item's detail screen, rebuilt from Intent extras and laid out entirely in
 * code. onCreate closes the screen when there are no stored credentials or the extras cannot be
 * parsed. Otherwise it builds the view tree and takes one of two playback paths. Series without a
 * direct stream fetch their episodes on the network executor and post the result back to
 * showSeries. Every other item resolves a single stream in configureSingle, and movies also fetch
 * optional metadata. Both paths finish by wiring the primary button to startPlayer with parallel
 * lists of stream URIs and titles, a start index and a resume position.
 */
package app.aldario.android.ui;

import static android.view.Gravity.CENTER_VERTICAL;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import app.aldario.android.R;
import app.aldario.android.YdtApplication;
import app.aldario.android.domain.CatalogItem;
import app.aldario.android.domain.SeriesDetails;
import app.aldario.android.domain.SourceCredentials;
import app.aldario.android.session.ResumeStore;

import com.google.android.material.button.MaterialButton;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** Details screen for movies with one stream and series with selectable episodes. */
public final class DetailActivity extends BaseActivity {
    /**
     * intent() writes these keys and readItem() reads them, so any change to a key must be made in
     * both places.
     */
    private static final String EXTRA_ID = "item_id";
    private static final String EXTRA_NAME = "item_name";
    private static final String EXTRA_TYPE = "item_type";
    private static final String EXTRA_CATEGORY = "item_category";
    private static final String EXTRA_IMAGE = "item_image";
    private static final String EXTRA_EXTENSION = "item_extension";
    private static final String EXTRA_DIRECT = "item_direct";
    private static final String EXTRA_CLASSIFICATION = "item_classification";

    private YdtApplication app;
    private CatalogItem item;
    private ImageLoader images;
    private LinearLayout episodeHost;
    private TextView status;
    private TextView synopsis;
    private TextView detailMeta;
    private MaterialButton primary;
    private MaterialButton favorite;

    /**
     * The type is stored by its enum name so that readItem can turn it back with valueOf. A null
     * image or direct stream is stored as an empty string, which readItem maps back to null. The
     * item's fourth constructor field is not carried, and readItem supplies an empty string for
     * it.
     */
    public static Intent intent(Context context, CatalogItem item) {
        return new Intent(context, DetailActivity.class)
                .putExtra(EXTRA_ID, item.id())
                .putExtra(EXTRA_NAME, item.name())
                .putExtra(EXTRA_TYPE, item.type().name())
                .putExtra(EXTRA_CATEGORY, item.category())
                .putExtra(EXTRA_IMAGE, item.image() == null ? "" : item.image().toString())
                .putExtra(EXTRA_EXTENSION, item.extension())
                .putExtra(EXTRA_DIRECT, item.directStream() == null ? "" : item.directStream().toString())
                .putExtra(EXTRA_CLASSIFICATION, item.contentClassification());
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        app = (YdtApplication) getApplication();
        // Later methods call orElseThrow on the credentials, relying on this check having passed
        // first.
        if (app.session().credentials().isEmpty()) { finish(); return; }
        item = readItem();
        // readItem returns null when the extras cannot be rebuilt, for example when the type extra
        // is missing or names no constant.
        if (item == null) { finish(); return; }
        images = new ImageLoader(this);

        ScrollView scroll = Ui.isTelevision(this) ? new TvVerticalScrollView(this) : new ScrollView(this);
        LinearLayout root = Ui.column(this);
        root.setPadding(Ui.dp(this, Ui.adaptive(this,17,30)), Ui.dp(this, Ui.adaptive(this,12,8)),
                Ui.dp(this, Ui.adaptive(this,17,30)), Ui.dp(this, Ui.adaptive(this,32,18)));
        root.setBackground(Ui.screenBackground(this));
        scroll.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(CENTER_VERTICAL);
        MaterialButton back = Ui.iconButton(this, R.drawable.ic_back, getString(R.string.back));
        back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this,44), Ui.dp(this,44)));
        View gap = new View(this);
        // A zero-width view with weight 1 takes up the spare width, which pushes the close chip to
        // the right edge.
        top.addView(gap, new LinearLayout.LayoutParams(0,1,1));
        MaterialButton close = Ui.chip(this, getString(R.string.close), false);
        close.setOnClickListener(v -> finish());
        top.addView(close, new LinearLayout.LayoutParams(WRAP_CONTENT, Ui.dp(this,44)));
        Ui.linkHorizontalFocus(back, close);
        root.addView(top);

        FrameLayout hero = new FrameLayout(this);
        // Clipping to the background outline makes the poster's corners follow the rounded hero
        // background instead of drawing square over it.
        hero.setClipToOutline(true);
        hero.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        hero.setBackground(Ui.rounded(this, Ui.color(this, R.color.surface_high), 25, 1,
                Ui.color(this, R.color.line)));
        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hero.addView(poster, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View shade = new View(this);
        shade.setBackground(Ui.heroOverlay(this));
        hero.addView(shade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout heroText = Ui.column(this);
        heroText.setPadding(Ui.dp(this,19), Ui.dp(this,Ui.adaptive(this,18,12)), Ui.dp(this,19), Ui.dp(this,Ui.adaptive(this,18,12)));
        View spacer = new View(this);
        // This zero-height view with weight 1 takes the free height, so the kind label, heading
        // and meta line sit at the bottom of the hero.
        heroText.addView(spacer, new LinearLayout.LayoutParams(1,0,1));
        TextView kind = Ui.text(this, "●  " + kindLabel().toUpperCase(app.session().locale()), 11,
                Ui.color(this, R.color.brand_accent), true);
        kind.setLetterSpacing(0.13f);
        kind.setPadding(Ui.dp(this,12), Ui.dp(this,7), Ui.dp(this,12), Ui.dp(this,7));
        kind.setBackground(Ui.rounded(this, 0x5a000000, 18, 1, Ui.color(this, R.color.brand_accent)));
        heroText.addView(kind, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        TextView heading = Ui.text(this, item.name(), Ui.adaptive(this,27f,21f), Color.WHITE, true);
        heading.setMaxLines(3);
        heroText.addView(heading);
        Ui.margins(heading,0,11,0,0);
        // This is only the initial text. applyMetadata replaces it when movie or series metadata
        // arrives.
        detailMeta = Ui.text(this, item.isGeneric() ? getString(R.string.content_available) : safeCategory(),
                13, 0xaaffffff, false);
        heroText.addView(detailMeta);
        Ui.margins(detailMeta,0,7,0,0);
        hero.addView(heroText, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(hero, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this,Ui.adaptive(this,292,184))));
        Ui.margins(hero,0,15,0,0);
        // The java.net.URI is converted to an Android Uri through its string form. A missing image
        // passes null to the loader.
        images.load(poster, item.image() == null ? null : Uri.parse(item.image().toString()));

        synopsis = Ui.text(this, getString(R.string.source_information),
                Ui.adaptive(this,16f,13f), 0xb8ffffff, false);
        root.addView(synopsis);
        Ui.margins(synopsis,2,18,2,0);

        favorite = Ui.button(this, "♡  " + getString(R.string.add_favorite));
        favorite.setBackgroundTintList(ColorStateList.valueOf(0x663b1708));
        favorite.setTextColor(Ui.color(this, R.color.brand_accent));
        // The label is redrawn after the toggle by reading the store again, so it shows the stored
        // state rather than assuming the toggle flipped it.
        favorite.setOnClickListener(v -> { app.favoritesStore().toggle(item); updateFavorite(); });
        updateFavorite();
        root.addView(favorite, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this,Ui.adaptive(this,52,44))));
        Ui.margins(favorite,0,17,0,0);

        primary = Ui.button(this, getString(R.string.play));
        primary.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_play));
        primary.setIconTint(ColorStateList.valueOf(Color.WHITE));
        root.addView(primary, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this,Ui.adaptive(this,56,46))));
        Ui.margins(primary,0,11,0,0);
        Ui.linkVerticalFocus(favorite, primary);
        // Down from either top-bar button lands on the favorite button, which sits first in the
        // favorite-then-primary vertical chain.
        back.setNextFocusDownId(favorite.getId());
        close.setNextFocusDownId(favorite.getId());

        status = Ui.text(this, "", 13, Ui.color(this,R.color.text_secondary), false);
        root.addView(status);
        Ui.margins(status,4,10,4,0);
        episodeHost = Ui.column(this);
        root.addView(episodeHost);
        Ui.margins(episodeHost,0,17,0,0);

        // A series that has a direct stream is played like a single item. TV items and movies also
        // go through configureSingle, but only movies ask for metadata.
        if (item.type() == CatalogItem.Type.SERIES && item.directStream() == null) loadSeries();
        else {
            configureSingle();
            if (item.type() == CatalogItem.Type.MOVIE) loadMovieMetadata();
        }
        setContentView(scroll);
        // The primary button is disabled when no stream resolved, and loadSeries keeps it disabled
        // until episodes arrive. In those cases focus starts on the favorite button. Posting the
        // request defers it until the content view has been attached.
        View initialFocus = primary.isEnabled() ? primary : favorite;
        initialFocus.post(initialFocus::requestFocus);
    }

    /**
     * The playback resolver returns null when no stream exists for the item. In that case the
     * button stays disabled and the status explains why. Saved progress is read once here and
     * captured by the click listener: it changes the label and supplies the resume position.
     */
    private void configureSingle() {
        SourceCredentials credentials = app.session().credentials().orElseThrow();
        URI stream = app.playbackUrlResolver().resolve(item, credentials);
        primary.setEnabled(stream != null);
        if (stream == null) { status.setText(R.string.content_unavailable); return; }
        ResumeStore.Progress saved = app.resumeStore().get(item).orElse(null);
        if (saved != null) primary.setText(R.string.continue_watching);
        primary.setOnClickListener(v -> startPlayer(List.of(stream), List.of(item.name()), 0,
                saved == null ? 0L : saved.positionMs()));
    }

    /**
     * The button stays disabled while loading. On any exception the status shows a failure message
     * and the button remains disabled, because only showSeries enables it.
     */
    private void loadSeries() {
        primary.setEnabled(false);
        status.setText(R.string.loading_episodes);
        app.networkExecutor().execute(() -> {
            try {
                // The load runs on the network executor, and runOnUiThread brings the result back
                // before any view is touched.
                SeriesDetails details = app.seriesClient().load(item.id(), app.session().credentials().orElseThrow());
                runOnUiThread(() -> showSeries(details));
            } catch (Exception exception) {
                runOnUiThread(() -> status.setText(R.string.episodes_unavailable));
            }
        });
    }

    private void loadMovieMetadata() {
        app.networkExecutor().execute(() -> {
            try {
                SeriesDetails movie = app.seriesClient().loadMovie(item.id(), app.session().credentials().orElseThrow());
                runOnUiThread(() -> applyMetadata(movie));
            } catch (Exception ignored) {
                // Metadata is a visual enhancement; playback remains available without it.
            }
        });
    }

    /**
     * A null result leaves the screen as it is. The meta line joins genre and year with a spaced
     * dot, so genre Drama plus a year gives "Drama  ·  " followed by the year. A blank genre gives
     * just the year, and when both are blank it falls back to the same text onCreate used.
     */
    private void applyMetadata(SeriesDetails details) {
        if (details == null) return;
        String plot = details.synopsis();
        synopsis.setText(plot == null || plot.isBlank() ? getString(R.string.source_information) : plot);
        StringBuilder meta = new StringBuilder();
        if (details.genre() != null && !details.genre().isBlank()) meta.append(details.genre());
        if (details.year() != null && !details.year().isBlank()) {
            if (meta.length() > 0) meta.append("  ·  ");
            meta.append(details.year());
        }
        if (meta.length() == 0) meta.append(item.isGeneric() ? getString(R.string.content_available) : safeCategory());
        detailMeta.setText(meta.toString());
    }

    private void showSeries(SeriesDetails details) {
        // Views are cleared first so that a repeated call does not stack a second copy of the
        // episode list.
        episodeHost.removeAllViews();
        applyMetadata(details);
        // All episodes are flattened in season order. Any episode the resolver cannot map to a URI
        // is dropped, so urls, titles and playable stay parallel and share indexes.
        List<SeriesDetails.Episode> all = new ArrayList<>();
        for (SeriesDetails.Season season : details.seasons()) all.addAll(season.episodes());
        // When every season is empty the method returns early, leaving the primary button disabled
        // from loadSeries.
        if (all.isEmpty()) { status.setText(R.string.episodes_unavailable); return; }
        SourceCredentials credentials = app.session().credentials().orElseThrow();
        List<URI> urls = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        List<SeriesDetails.Episode> playable = new ArrayList<>();
        for (SeriesDetails.Episode episode : all) {
            URI uri = app.playbackUrlResolver().episode(episode.id(), episode.extension(), credentials);
            if (uri != null) { urls.add(uri); titles.add(episode.title()); playable.add(episode); }
        }
        // The count shown is of playable episodes, not of every listed episode.
        status.setText(getString(R.string.episodes_count, playable.size()));
        ResumeStore.Progress saved = app.resumeStore().get(item).orElse(null);
        // The saved child index is capped at the last playable position. For example, a saved
        // index of 5 with 3 playable episodes gives min(5, 2) = 2. With no playable URLs the cap
        // is -1, but the button is disabled on the next line.
        int start = saved == null ? 0 : Math.min(saved.childIndex(), urls.size() - 1);
        primary.setEnabled(!urls.isEmpty());
        primary.setText(saved == null ? R.string.play_first_episode : R.string.continue_watching);
        primary.setOnClickListener(v -> startPlayer(urls, titles, start,
                saved == null ? 0L : saved.positionMs()));

        // visible counts the rows added so far. A season heading gets no top margin until the
        // first row has been placed.
        int visible = 0;
        for (SeriesDetails.Season season : details.seasons()) {
            // A heading is added for every season, even one whose episodes were all dropped as
            // unplayable.
            TextView heading = Ui.text(this, getString(R.string.season_number, season.number()),
                    Ui.adaptive(this,20f,16f), Ui.color(this,R.color.text_primary), true);
            episodeHost.addView(heading);
            Ui.margins(heading,2,visible == 0 ? 0 : 22,2,8);
            for (SeriesDetails.Episode episode : season.episodes()) {
                // The row's position in playable is also its index into urls and titles. A row
                // click therefore starts the player at that episode from its beginning.
                int index = indexOf(playable, episode.id());
                if (index < 0) continue;
                LinearLayout row = new LinearLayout(this);
                row.setGravity(CENTER_VERTICAL);
                row.setPadding(Ui.dp(this,15), Ui.dp(this,10), Ui.dp(this,14), Ui.dp(this,10));
                row.setBackground(Ui.rounded(this, Ui.color(this,R.color.surface), 19, 1,
                        Ui.color(this,R.color.line)));
                // Numbers are zero-padded to two digits, so episode 7 shows "07" and episode 12
                // shows "12".
                TextView number = Ui.text(this, String.format(app.session().locale(), "%02d", episode.number()),
                        Ui.adaptive(this,22f,17f), Ui.color(this,R.color.brand_accent), true);
                row.addView(number, new LinearLayout.LayoutParams(Ui.dp(this,46), WRAP_CONTENT));
                TextView name = Ui.text(this, episode.title(), Ui.adaptive(this,15f,12.5f),
                        Ui.color(this,R.color.text_primary), true);
                name.setMaxLines(2);
                row.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                row.addView(Ui.text(this, "▶", 22, Ui.color(this,R.color.brand_accent), true));
                row.setOnClickListener(v -> startPlayer(urls, titles, index, 0L));
                Ui.remoteFocusable(row);
                episodeHost.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this,Ui.adaptive(this,66,52))));
                Ui.margins(row,0,8,0,0);
                visible++;
            }
        }
    }

    /**
     * This is a linear search by id equality. It returns the first match, so duplicate ids all map
     * to the earliest position, and it returns -1 when nothing matches.
     */
    private int indexOf(List<SeriesDetails.Episode> episodes, String id) {
        for (int i=0; i<episodes.size(); i++) if (episodes.get(i).id().equals(id)) return i;
        return -1;
    }

    private void startPlayer(List<URI> streams, List<String> titles, int startIndex, long resumeMs) {
        // The item travels with the lists, and startIndex selects which entry of streams and
        // titles plays first.
        startActivity(PlayerActivity.intent(this, item, streams, titles, startIndex, resumeMs));
    }

    private void updateFavorite() {
        // The store is queried on every call, so the label always reflects the current favorite
        // state.
        boolean saved = app.favoritesStore().contains(item);
        favorite.setText((saved ? "♥  " : "♡  ") + getString(saved ? R.string.in_favorites : R.string.add_favorite));
        favorite.setTextColor(Ui.color(this, R.color.brand_accent));
    }

    /**
     * Any RuntimeException yields null, which onCreate treats as a reason to finish. That covers
     * valueOf on a null or unknown type, and URI.create on a malformed image or stream string.
     * Blank URI extras become null, mirroring how intent() encodes missing values.
     */
    private CatalogItem readItem() {
        try {
            String type = getIntent().getStringExtra(EXTRA_TYPE);
            String image = getIntent().getStringExtra(EXTRA_IMAGE);
            String direct = getIntent().getStringExtra(EXTRA_DIRECT);
            return new CatalogItem(
                    getIntent().getStringExtra(EXTRA_ID), getIntent().getStringExtra(EXTRA_NAME),
                    CatalogItem.Type.valueOf(type), "",
                    getIntent().getStringExtra(EXTRA_CATEGORY),
                    image != null && !image.isBlank() ? URI.create(image) : null,
                    getIntent().getStringExtra(EXTRA_EXTENSION),
                    direct != null && !direct.isBlank() ? URI.create(direct) : null,
                    getIntent().getStringExtra(EXTRA_CLASSIFICATION));
        } catch (RuntimeException ignored) { return null; }
    }

    /**
     * A null or blank category falls back to the generic availability text.
     */
    private String safeCategory() {
        return item.category() == null || item.category().isBlank()
                ? getString(R.string.content_available) : item.category();
    }

    private String kindLabel() {
        // The switch expression covers every Type constant without a default. Adding a constant
        // therefore stops this from compiling until a case is added.
        return switch (item.type()) {
            case TV -> getString(R.string.tv);
            case MOVIE -> getString(R.string.movies);
            case SERIES -> getString(R.string.series);
        };
    }
}
