package app.aldario.android.domain;

import java.net.URI;
import java.util.Set;

/**
 * Panel origin for a slot, with its blocked categories.
 */
public record PanelOrigin(
        int slot,
        URI origin,
        boolean active,
        boolean primary,
        Set<String> blockedCategories
) {

    public PanelOrigin {
        // Null becomes an empty set. Set.copyOf throws on null elements and keeps one copy of each
        // duplicate.
        blockedCategories = blockedCategories == null ? Set.of() : Set.copyOf(blockedCategories);
    }
}
