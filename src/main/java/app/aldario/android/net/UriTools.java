package app.aldario.android.net;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Percent-encoding of request values and the origin of panel addresses. */
public final class UriTools {
    private UriTools() {}

    /**
     * UTF-8 percent-encoding of one query value or path segment; a space becomes %20, not +.
     */
    public static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * The scheme://host[:port] origin of an http or https address; path, query and a trailing
     * slash are dropped, scheme and host are lower-cased.
     */
    public static URI requireOrigin(String raw) {
        final URI uri;
        try {
            uri = URI.create(raw == null ? "" : raw.trim());
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Dirección de servidor no válida", exception);
        }
        final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if ((!"http".equals(scheme) && !"https".equals(scheme)) || uri.getHost() == null) {
            throw new IllegalArgumentException("Dirección de servidor no válida");
        }
        return URI.create(scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT)
                + (uri.getPort() == -1 ? "" : ":" + uri.getPort()));
    }
}
