/*
 * Tracks favorite catalog items in one string set in private SharedPreferences, with a copy of
 * that set kept in memory. Each key joins a fixed prefix, the current profile id, the item type
 * and the item id, so each profile has its own favorites.
 */
package app.aldario.android.session;

import android.content.Context;
import android.content.SharedPreferences;

import app.aldario.android.domain.CatalogItem;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

/** Durable app preference, keyed per profile. */
public final class FavoritesStore {
    private static final String PREFS = "ydt_favorites";
    private final SharedPreferences preferences;
    /**
     * The revision lives only in memory and starts at zero for each instance.
     */
    private final Set<String> cached; private long revision;
    private final Supplier<String> profileId;
    /**
     * The set is read once here, and later lookups use only the in-memory copy.
     */
    public FavoritesStore(Context context, Supplier<String> profileId) { preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); cached = new HashSet<>(preferences.getStringSet("items", Collections.emptySet())); this.profileId = profileId; }
    public synchronized boolean contains(CatalogItem item) { return cached.contains(key(item)); }
    public synchronized boolean hasAny() {
        // The profile id is read on each call, so changing profiles changes which keys match.
        String prefix = "the-titan-oficial:" + profileId.get() + ":";
        return cached.stream().anyMatch(key -> key.startsWith(prefix));
    }
    /**
     * If remove returns false the key was absent, so it is added. A new HashSet is written because
     * a set passed to putStringSet must not be changed afterwards.
     */
    public synchronized boolean toggle(CatalogItem item) { String key = key(item); boolean enabled = !cached.remove(key); if (enabled) cached.add(key); preferences.edit().putStringSet("items", new HashSet<>(cached)).apply(); revision++; return enabled; }
    public synchronized long revision() { return revision; }
    private String key(CatalogItem item) { return "the-titan-oficial:" + profileId.get() + ":" + item.type().name() + ":" + item.id(); }
}
