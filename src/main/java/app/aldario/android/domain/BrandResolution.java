package app.aldario.android.domain;

import java.util.List;

/**
 * Access settings resolved for a brand, with its panel origins.
 */
public record BrandResolution(
        String slug,
        String identifier,
        String name,
        boolean privateAccess,
        boolean allowAnyServer,
        Integer matchedSlot,
        String catalogBrand,
        List<PanelOrigin> origins
) {

    public BrandResolution {
        // A null list becomes empty. Otherwise an unmodifiable copy is kept, so later changes to
        // the caller's list do not show here.
        origins = origins == null ? List.of() : List.copyOf(origins);
    }
}
