/*
 * Holds one catalog entry and normalizes its content classification at construction, so isGeneric
 * can test it by exact match.
 */
package app.aldario.android.domain;

import java.net.URI;
import java.util.Locale;

/**
 * Catalog entry shown in the app.
 */
public record CatalogItem(
        String id,
        String name,
        Type type,
        String categoryId,
        String category,
        URI image,
        String extension,
        URI directStream,
        String contentClassification
) {
    public enum Type { TV, MOVIE, SERIES }

    public CatalogItem {
        // Null becomes an empty string, and other text is trimmed and lowercased with Locale.ROOT,
        // so " Generic " is stored as "generic".
        contentClassification = contentClassification == null
                ? ""
                : contentClassification.trim().toLowerCase(Locale.ROOT);
    }

    public boolean isGeneric() {
        return "generic".equals(contentClassification);
    }
}
