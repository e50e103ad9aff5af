/*
 * Holds catalog items in separate TV, movie and series lists plus a nullable prepared version, all
 * fixed at construction. The constructor copies each list and maps null to empty. It also builds
 * the combined list once, so all() does no work per call. Equality and hashing use the three lists
 * and the version. The combined list is left out of both because it follows from the three lists.
 */
package app.aldario.android.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Catalog content split by type, with an optional prepared version.
 */
public final class CatalogSnapshot {
    private final List<CatalogItem> tv;
    private final List<CatalogItem> movies;
    private final List<CatalogItem> series;
    private final Integer preparedVersion;
    private final List<CatalogItem> all;

    public CatalogSnapshot(
            List<CatalogItem> tv,
            List<CatalogItem> movies,
            List<CatalogItem> series,
            Integer preparedVersion
    ) {
        this.tv = tv == null ? List.of() : List.copyOf(tv);
        this.movies = movies == null ? List.of() : List.copyOf(movies);
        this.series = series == null ? List.of() : List.copyOf(series);
        this.preparedVersion = preparedVersion;
        // size() reads the three fields assigned just above, so they must be set before this line;
        // the value only sets the starting capacity.
        final var items = new ArrayList<CatalogItem>(size());
        items.addAll(this.tv);
        items.addAll(this.movies);
        items.addAll(this.series);
        // The combined order is all TV items, then movies, then series.
        this.all = List.copyOf(items);
    }

    public static CatalogSnapshot empty() {
        return new CatalogSnapshot(List.of(), List.of(), List.of(), null);
    }

    public int size() {
        return tv.size() + movies.size() + series.size();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CatalogSnapshot)) {
            return false;
        }
        CatalogSnapshot other = (CatalogSnapshot) o;
        return tv.equals(other.tv)
                && movies.equals(other.movies)
                && series.equals(other.series)
                && Objects.equals(preparedVersion, other.preparedVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tv, movies, series, preparedVersion);
    }

    public List<CatalogItem> all() {
        return all;
    }

    public List<CatalogItem> movies() {
        return movies;
    }

    public Integer preparedVersion() {
        return preparedVersion;
    }

    public List<CatalogItem> series() {
        return series;
    }

    public List<CatalogItem> tv() {
        return tv;
    }
}
