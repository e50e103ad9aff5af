/*
 * Derives two facts from a catalog snapshot: whether every item is generic, and which item types
 * have at least one non-generic item; exposes then answers type queries from that list.
 */
package app.aldario.android.domain;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** Presentation state derived from a catalog snapshot. */
public record CatalogPresentation(boolean genericOnly, List<CatalogItem.Type> availableTypes) {
    public CatalogPresentation { availableTypes = availableTypes == null ? List.of() : List.copyOf(availableTypes); }

    public static CatalogPresentation from(CatalogSnapshot snapshot) {
        // A null snapshot is read as empty, which gives genericOnly false and no types.
        CatalogSnapshot safe = snapshot == null ? CatalogSnapshot.empty() : snapshot;
        // Generic-only when the catalog is non-empty and no item is non-generic.
        boolean generic = safe.size() > 0;
        EnumSet<CatalogItem.Type> present = EnumSet.noneOf(CatalogItem.Type.class);
        for (List<CatalogItem> group : List.of(safe.tv(), safe.movies(), safe.series())) {
            // Each item counts under its own type, not the list that holds it; one non-generic
            // MOVIE among generic TV items gives genericOnly false and the types [MOVIE].
            for (CatalogItem item : group) { if (!item.isGeneric()) { present.add(item.type()); generic = false; } }
        }
        List<CatalogItem.Type> types = new ArrayList<>(3);
        // Walking the enum keeps the result in TV, MOVIE, SERIES order whatever order the items
        // came in.
        for (CatalogItem.Type type : CatalogItem.Type.values()) if (present.contains(type)) types.add(type);
        return new CatalogPresentation(generic, types);
    }

    public boolean exposes(CatalogItem.Type type) { return availableTypes.contains(type); }
}
