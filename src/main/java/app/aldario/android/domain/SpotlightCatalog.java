/*
 * Picks a random, category-varied subset of catalog items for a spotlight. Items are split by
 * whether their type:id key is a favorite, and each group is shuffled. addVaried then fills one
 * insertion-ordered map from the regular items first and then from the favorites. Favorites
 * therefore only fill slots that the regular items leave, and come last in the result.
 */
package app.aldario.android.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class SpotlightCatalog {
    private final List<CatalogItem> items;

    public SpotlightCatalog(List<CatalogItem> items) {
        this.items = List.copyOf(items == null ? Collections.emptyList() : items);
    }

    public List<CatalogItem> selection(int limit, Set<String> favoriteKeys, Random random) {
        if (limit <= 0 || items.isEmpty()) {
            return Collections.emptyList();
        }

        // A seeded Random makes the shuffles, and so the selection, repeatable.
        Random source = random == null ? new Random() : random;
        Set<String> favorites = favoriteKeys == null ? Collections.emptySet() : favoriteKeys;
        List<CatalogItem> regular = new ArrayList<>();
        List<CatalogItem> favorite = new ArrayList<>();
        for (CatalogItem item : items) {
            if (favorites.contains(key(item))) {
                favorite.add(item);
            } else {
                regular.add(item);
            }
        }
        Collections.shuffle(regular, source);
        Collections.shuffle(favorite, source);

        // Keyed by type:id so a repeated item is added once, with insertion order keeping regular
        // items ahead of favorites.
        LinkedHashMap<String, CatalogItem> selected = new LinkedHashMap<>();
        addVaried(selected, regular, limit);
        addVaried(selected, favorite, limit);
        return List.copyOf(selected.values());
    }

    // First pass takes one item per category not yet selected, second pass fills up to the limit.
    private void addVaried(
            Map<String, CatalogItem> selected,
            List<CatalogItem> candidates,
            int limit
    ) {
        // Categories taken by an earlier call count too, so a favorite whose category is already
        // covered waits for the second pass.
        Set<String> categoriesAlreadyPresent = new HashSet<>();
        for (CatalogItem item : selected.values()) {
            categoriesAlreadyPresent.add(categoryKey(item));
        }

        for (CatalogItem item : candidates) {
            if (selected.size() >= limit) return;
            String category = categoryKey(item);
            if (!categoriesAlreadyPresent.contains(category)) {
                selected.putIfAbsent(key(item), item);
                categoriesAlreadyPresent.add(category);
            }
        }
        // Takes the leftovers in shuffled order, and putIfAbsent skips items already taken. For
        // example, with limit 3 and candidates A1, A2, B1, the first pass takes A1 and B1, and
        // this pass adds A2.
        for (CatalogItem item : candidates) {
            if (selected.size() >= limit) return;
            selected.putIfAbsent(key(item), item);
        }
    }

    public static String key(CatalogItem item) {
        return item.type().name() + ":" + item.id();
    }

    private String categoryKey(CatalogItem item) {
        // categoryId is preferred over the category name, and if both are null, every item of a
        // type shares one key made of the type name and a colon.
        String stableCategory = item.categoryId() == null || item.categoryId().isBlank()
                ? item.category()
                : item.categoryId();
        return item.type().name() + ":" + (stableCategory == null ? "" : stableCategory);
    }
}
