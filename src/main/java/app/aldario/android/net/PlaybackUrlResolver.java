/*
 * Builds the URI used to play a catalog item or a series episode. `resolve` returns an item's
 * direct stream when it has one. Otherwise only XTREAM credentials produce a URL, shaped as
 * origin/segment/username/password/id.extension. Series items get null from `resolve` and use
 * `episode` instead.
 */
package app.aldario.android.net;

import app.aldario.android.domain.CatalogItem;
import app.aldario.android.domain.SourceCredentials;
import app.aldario.android.domain.SourceMethod;

import java.net.URI;
import java.util.Arrays;

public final class PlaybackUrlResolver {
    public URI resolve(CatalogItem item, SourceCredentials credentials) {
        if (item == null || credentials == null) return null;
        if (item.directStream() != null) return item.directStream();
        if (credentials.method() != SourceMethod.XTREAM || item.type() == CatalogItem.Type.SERIES) return null;
        // Live channels default to "ts" and movies to "mp4" when the item's extension is unusable.
        final String fallback = item.type() == CatalogItem.Type.TV ? "ts" : "mp4";
        return build(credentials, item.type() == CatalogItem.Type.MOVIE ? "movie" : "live",
                item.id(), extension(item.extension(), fallback));
    }

    public URI episode(String identifier, String extension, SourceCredentials credentials) {
        if (credentials == null || credentials.method() != SourceMethod.XTREAM) return null;
        return build(credentials, "series", identifier, extension(extension, "mp4"));
    }

    private URI build(SourceCredentials credentials, String segment, String identifier, String extension) {
        // A blank identifier yields null rather than a URL ending in ".extension".
        if (identifier == null || identifier.isBlank()) return null;
        final URI origin = UriTools.requireOrigin(credentials.access());
        // The password copy is cleared in `finally`, so it is zeroed whether or not building the
        // URI throws.
        final char[] password = credentials.passwordCopy();
        try {
            final StringBuilder builder = new StringBuilder(origin.toString()).append('/');
            // A blank segment leaves the username directly after the origin.
            if (!segment.isBlank()) builder.append(segment).append('/');
            builder.append(UriTools.encode(credentials.username())).append('/')
                    .append(UriTools.encode(new String(password))).append('/')
                    .append(UriTools.encode(identifier.trim())).append('.').append(extension);
            return URI.create(builder.toString());
        } finally {
            Arrays.fill(password, '\0');
        }
    }

    private String extension(String raw, String fallback) {
        final String normalized = raw == null ? "" : raw.trim().toLowerCase();
        // Accepts 1 to 8 lowercase letters or digits after trimming, so " MKV " becomes "mkv",
        // while "m3u8?x" or an empty value falls back to the default.
        return normalized.matches("[a-z0-9]{1,8}") ? normalized : fallback;
    }
}
