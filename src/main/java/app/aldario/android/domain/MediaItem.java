package app.aldario.android.domain;

import java.net.URI;

/**
 * Immutable media element with its stream and artwork.
 */
public record MediaItem(
        String id,
        String title,
        Kind kind,
        String category,
        URI stream,
        URI artwork,
        String description,
        String year
) {
    /**
     * Separate from CatalogItem.Type: LIVE instead of TV, plus EPISODE.
     */
    public enum Kind {
        LIVE,
        MOVIE,
        SERIES,
        EPISODE
    }
}
