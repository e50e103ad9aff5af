/*
 * Downloads a brand's catalog for one server slot and origin, and returns its live, movie and
 * series sections as one snapshot. `load` first calls `identity`, which reads the manifest. The
 * manifest must echo the requested brand, slot and normalized origin, and supplies a version, a
 * generation stamp and item counts for each section. `section` then fetches each list, pinned to
 * that version and generation, and demands exactly the manifest's count. The manifest is read
 * again at the end, and the download is accepted only if both reads describe the same catalog.
 */
package app.aldario.android.net;

import app.aldario.android.domain.CatalogItem;
import app.aldario.android.domain.CatalogSnapshot;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class CatalogClient {
    private static final URI ENDPOINT = URI.create("https://catalog.example");
    private final HttpClient http = new HttpClient();

    public CatalogSnapshot load(String brand, int slot, URI origin, boolean protectedMode) throws Exception {
        // The brand goes into request paths unencoded, so only lowercase letters, digits and
        // hyphens are accepted. Slot must be in 1 to 5 inclusive, so 0 or 6 is rejected before any
        // request.
        if (!brand.matches("[a-z0-9-]+") || slot < 1 || slot > 5) throw new IllegalArgumentException("Catálogo no válido");
        final Identity identity = identity(brand, slot, origin, protectedMode);
        final List<CatalogItem> live = section("tv", CatalogItem.Type.TV, identity);
        final List<CatalogItem> movies = section("movies", CatalogItem.Type.MOVIE, identity);
        final List<CatalogItem> series = section("series", CatalogItem.Type.SERIES, identity);
        // Re-read the manifest so a catalog replaced mid-download is rejected.
        if (!identity.equals(identity(brand, slot, origin, protectedMode)))
            throw new IOException("El catálogo cambió durante la descarga");
        // The snapshot carries the manifest version that all three sections were checked against.
        return new CatalogSnapshot(live, movies, series, identity.version());
    }

    private Identity identity(String brand, int slot, URI origin, boolean protectedMode) throws Exception {
        final URI normalized = PanelClient.normalizeOrigin(origin);
        // The origin is percent-encoded for the query, while the brand relies on the pattern
        // already checked in `load`.
        final var manifest = ENDPOINT.resolve("/api/catalog/" + brand + "/manifest?serverSlot=" + slot
                + "&origin=" + UriTools.encode(normalized.toString()));
        final var root = http.getJson(manifest);
        // A missing `origin` falls back to a value that cannot pass this comparison, so an
        // incomplete echo is rejected.
        if (!brand.equals(root.optString("client"))
                || slot != root.optInt("serverSlot")
                || !normalized.equals(PanelClient.normalizeOrigin(URI.create(root.optString("origin", "invalid:")))))
            throw new IOException("Identidad de catálogo inválida");
        // A missing version defaults to 0, which fails the `version < 1` check below.
        final int version = root.optInt("version", 0);
        final String generation = root.optString("generatedAt");
        // Protected mode reads a separate counts object, so the expected sizes can differ from
        // normal mode.
        final var counts = root.optJSONObject(protectedMode ? "protectedCounts" : "counts");
        if (version < 1 || generation.isBlank() || counts == null)
            throw new IOException("Manifiesto incompleto");
        return new Identity(brand, slot, normalized, version, generation, protectedMode,
                counts.optInt("tv", -1), counts.optInt("movies", -1), counts.optInt("series", -1));
    }

    private List<CatalogItem> section(String suffix, CatalogItem.Type type, Identity identity) throws Exception {
        final int expected = switch (type) {
            case TV -> identity.tv();
            case MOVIE -> identity.movies();
            case SERIES -> identity.series();
        };
        // A zero count returns an empty list without a request.
        if (expected == 0) return List.of();
        if (expected < 0) throw new IOException("Conteo inválido");
        // Version and generation are sent so the server serves the build the manifest describes.
        // The response version is checked again below.
        final String query = "?serverSlot=" + identity.slot()
                + "&origin=" + UriTools.encode(identity.origin().toString())
                + "&version=" + identity.version()
                + "&generation=" + UriTools.encode(identity.generation())
                + (identity.protectedMode() ? "&catalogMode=protected" : "");
        final var root = http.getJson(ENDPOINT.resolve("/api/catalog/" + identity.brand() + "/" + suffix + query));
        final var array = root.optJSONArray("items");
        // The item count must match exactly. For example, a manifest count of 120 with 119 items
        // fails the whole load.
        if (root.optInt("version") != identity.version() || array == null || array.length() != expected)
            throw new IOException("Sección de catálogo inconsistente: " + suffix);
        final List<CatalogItem> items = new ArrayList<>(array.length());
        for (int index = 0; index < array.length(); index++) {
            final var object = array.optJSONObject(index);
            if (object == null) throw new IOException("Elemento inválido");
            // Non-string ids are stringified, so a numeric 42 becomes "42".
            final String id = value(object, "id");
            final String name = object.optString("name").trim();
            if (id.isBlank() || name.isBlank()) throw new IOException("Elemento sin identidad");
            // No direct stream is set here. Category text defaults to "Contenido" when absent.
            items.add(new CatalogItem(id, name, type, value(object, "categoryId"),
                    object.optString("category", "Contenido"), safeUri(object.optString("image")),
                    object.optString("extension"), null, classification(object)));
        }
        return List.copyOf(items);
    }

    private String value(JSONObject object, String name) {
        final Object raw = object.opt(name);
        // Absent keys and JSON null both become an empty string, which the blank checks then
        // reject.
        return raw == null || raw == JSONObject.NULL ? "" : String.valueOf(raw);
    }

    /**
     * Returns null for null, blank or unparseable input. `URI.create` reports bad syntax with an
     * `IllegalArgumentException`, which is caught here.
     */
    static URI safeUri(String raw) {
        try {
            return raw == null || raw.isBlank() ? null : URI.create(raw);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private String classification(JSONObject object) {
        final String explicit = object.optString("content_type").trim();
        // `content_type` wins; `contentClassification` is used only when it is blank.
        return explicit.isBlank() ? object.optString("contentClassification").trim() : explicit;
    }

    /**
     * Record equality compares all nine components, which is what the before-and-after manifest
     * check in `load` relies on.
     */
    private record Identity(
            String brand,
            int slot,
            URI origin,
            int version,
            String generation,
            boolean protectedMode,
            int tv,
            int movies,
            int series
    ) {}
}
