package app.aldario.android.domain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/** The library's view of a snapshot: its tabs, their categories and items. */
public final class CatalogViewState {
    public enum Section { HOME, TV, MOVIES, SERIES, FAVORITES }

    public record Category(String name, int count) {}

    private final CatalogSnapshot snapshot;
    private final CatalogPresentation presentation;

    private CatalogViewState(CatalogSnapshot snapshot) {
        this.snapshot = snapshot == null ? CatalogSnapshot.empty() : snapshot;
        this.presentation = CatalogPresentation.from(this.snapshot);
    }

    public static CatalogViewState from(CatalogSnapshot snapshot) { return new CatalogViewState(snapshot); }

    public CatalogSnapshot snapshot() { return snapshot; }

    public CatalogPresentation presentation() { return presentation; }

    /**
     * HOME, each type section the presentation exposes (every type when includeEmpty is set),
     * then FAVORITES, which the favorites rail leads to.
     */
    public List<Section> sections(boolean includeEmpty) {
        final List<Section> sections = new ArrayList<>();
        sections.add(Section.HOME);
        for (CatalogItem.Type type : CatalogItem.Type.values()) {
            if (includeEmpty || presentation.exposes(type)) sections.add(section(type));
        }
        sections.add(Section.FAVORITES);
        return List.copyOf(sections);
    }

    /** The section's items, narrowed to the category name when it is not null. */
    public List<CatalogItem> items(Section section, String category, Predicate<CatalogItem> favorite) {
        final List<CatalogItem> source = switch (section) {
            case HOME -> snapshot.all();
            case TV -> snapshot.tv();
            case MOVIES -> snapshot.movies();
            case SERIES -> snapshot.series();
            case FAVORITES -> snapshot.all().stream().filter(favorite).toList();
        };
        if (category == null) return source;
        return source.stream().filter(item -> category.equals(item.category())).toList();
    }

    /** The distinct category names of the section in first-seen order, with their counts. */
    public List<Category> categories(Section section, Predicate<CatalogItem> favorite) {
        final Map<String, Integer> counts = new LinkedHashMap<>();
        for (CatalogItem item : items(section, null, favorite)) {
            counts.merge(Objects.toString(item.category(), ""), 1, Integer::sum);
        }
        final List<Category> categories = new ArrayList<>(counts.size());
        counts.forEach((name, count) -> categories.add(new Category(name, count)));
        return List.copyOf(categories);
    }

    private static Section section(CatalogItem.Type type) {
        return switch (type) {
            case TV -> Section.TV;
            case MOVIE -> Section.MOVIES;
            case SERIES -> Section.SERIES;
        };
    }
}
