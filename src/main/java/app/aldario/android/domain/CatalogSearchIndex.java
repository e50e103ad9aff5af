/*
 * Matches a query against item names after both sides are reduced to the same form: NFD
 * decomposition, combining marks removed, lower case in the root locale, trimmed, and each run of
 * whitespace collapsed to one space. Names are reduced once in the constructor and kept in a list
 * parallel to the items, so query only runs substring checks.
 */
package app.aldario.android.domain;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Word search over item names, blind to case and accents; built once per snapshot. */
public final class CatalogSearchIndex {
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern SPACES = Pattern.compile("\\s+");
    private final List<CatalogItem> items;
    private final List<String> names;

    public CatalogSearchIndex(List<CatalogItem> items) {
        // A null list gives an empty index, and the copy keeps later changes to the caller's list
        // out of it.
        this.items = List.copyOf(items == null ? List.of() : items);
        this.names = new ArrayList<>(this.items.size());
        for (CatalogItem item : this.items) names.add(normalized(item.name()));
    }

    /** The items whose name contains every word of the query, in catalog order. */
    public List<CatalogItem> query(String query) {
        final String normalized = normalized(query);
        // A null, empty or blank query returns no items rather than all of them.
        if (normalized.isEmpty()) return List.of();
        // Words are plain substrings, not whole words: "Café Mañana" reduces to "cafe manana", so
        // the query "cafe ma" matches it.
        final String[] words = normalized.split(" ");
        final List<CatalogItem> matches = new ArrayList<>();
        for (int index = 0; index < items.size(); index++) {
            boolean all = true;
            for (String word : words) {
                if (!names.get(index).contains(word)) { all = false; break; }
            }
            if (all) matches.add(items.get(index));
        }
        return matches;
    }

    private static String normalized(String value) {
        final String decomposed = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD);
        return SPACES.matcher(MARKS.matcher(decomposed).replaceAll("").toLowerCase(Locale.ROOT).trim()).replaceAll(" ");
    }
}
