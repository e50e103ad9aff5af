/*
 * Holds the current catalog snapshot in a volatile field, and replace stores an empty snapshot in
 * place of a null one.
 */
package app.aldario.android.session;

import app.aldario.android.domain.CatalogSnapshot;

public final class CatalogStore {
    private volatile CatalogSnapshot snapshot = CatalogSnapshot.empty();
    public void replace(CatalogSnapshot next) { snapshot = next == null ? CatalogSnapshot.empty() : next; }
    public void clear() { snapshot = CatalogSnapshot.empty(); }
    public CatalogSnapshot snapshot() { return snapshot; }
}
