/*
 * Calls the access gateway to resolve a brand by identifier or by server URL, to check whether an
 * origin is allowed, and to validate access. Both resolve paths feed the JSON reply into
 * `parseResolution`. That method checks the schema and the access mode, then builds the list of
 * allowed origins. `normalizeOrigin` reduces a URI to scheme and authority, and every origin
 * comparison here and in `CatalogClient` uses it so that paths and queries never affect a match.
 */
package app.aldario.android.net;

import app.aldario.android.domain.BrandResolution;
import app.aldario.android.domain.PanelOrigin;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PanelClient {
    private static final URI ACCESS_ENDPOINT = URI.create("https://panel-gateway.example");
    private final HttpClient http = new HttpClient();

    public BrandResolution resolveIdentifier(String identifier) throws IOException, JSONException {
        // `Locale.ROOT` lowercases "MiMarca" to "mimarca" whatever the device locale is. Null
        // becomes empty, which the pattern then rejects.
        final String normalized = identifier == null ? "" : identifier.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[a-z0-9-]+")) throw new IllegalArgumentException("Identificador no válido");
        final URI uri = ACCESS_ENDPOINT.resolve("/api/brands/resolve?identifier=" + UriTools.encode(normalized));
        return parseResolution(http.getJson(uri));
    }

    public BrandResolution resolveAccess(String raw, boolean playlist) throws IOException, JSONException {
        final String normalized = raw == null ? "" : raw.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Acceso vacío");
        }
        // Input without an http or https prefix is treated as a brand identifier, not a URL.
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            return resolveIdentifier(normalized);
        }
        // A playlist URL may carry a path and query; either way, only the normalized scheme and
        // authority are sent, plus `source=playlist` for playlists.
        final URI origin = playlist ? URI.create(normalized) : UriTools.requireOrigin(normalized);
        final URI uri = ACCESS_ENDPOINT.resolve("/api/brands/resolve?origin="
                + UriTools.encode(normalizeOrigin(origin).toString())
                + (playlist ? "&source=playlist" : ""));
        return parseResolution(http.getJson(uri));
    }

    public boolean permitsOrigin(BrandResolution resolution, URI origin) {
        final URI normalized = normalizeOrigin(origin);
        // `allowAnyServer` accepts every origin. Otherwise an entry must be both active and equal
        // to the normalized origin, so inactive entries never match.
        return resolution.allowAnyServer()
                || resolution.origins().stream().anyMatch(item -> item.active() && item.origin().equals(normalized));
    }

    public boolean providerMaySkipCode(String brand, String username, URI origin) throws IOException, JSONException {
        final JSONObject body = new JSONObject()
                .put("brand", brand).put("username", username)
                .put("authorization", "provider").put("origin", normalizeOrigin(origin).toString());
        try {
            final JSONObject response = http.postJson(ACCESS_ENDPOINT.resolve("/api/access/validate"), body);
            // Both conditions must hold: `valid` true and `requiresCode` explicitly false. A
            // missing `requiresCode` counts as true, so the result is false.
            return response.optBoolean("valid", false) && !response.optBoolean("requiresCode", true);
        } catch (HttpClient.HttpException exception) {
            // 400 and 403 count as a refusal; other statuses propagate.
            if (exception.statusCode == 400 || exception.statusCode == 403) {
                return false;
            }
            throw exception;
        }
    }

    public boolean validatePermanentCode(String brand, String username, String code) throws IOException, JSONException {
        // Anything other than exactly four digits, such as "12345" or "12a4", returns false
        // without a request.
        if (code == null || !code.matches("\\d{4}")) return false;
        final JSONObject body = new JSONObject().put("brand", brand).put("username", username).put("code", code);
        final JSONObject response = http.postJson(ACCESS_ENDPOINT.resolve("/api/access/validate"), body);
        return response.optBoolean("valid", false);
    }

    private BrandResolution parseResolution(JSONObject root) throws JSONException, IOException {
        final int schemaVersion = root.optInt("schemaVersion", 0);
        final JSONObject brand = root.optJSONObject("brand");
        final JSONArray origins = root.optJSONArray("allowedOrigins");
        // Only schema version 3 is accepted. A missing version reads as 0 and is rejected.
        if (schemaVersion != 3 || brand == null || origins == null) {
            throw new IOException("Configuración de acceso no disponible");
        }
        final String mode = brand.optString("accessMode");
        final boolean allowAny = root.optBoolean("allowAnyServer", false);
        // Mode and `allowAnyServer` must agree: "free" requires true and "private" requires false.
        // Any other mode is rejected.
        if ((!"free".equals(mode) && !"private".equals(mode))
                || allowAny != "free".equals(mode)) {
            throw new IOException("Configuración de acceso inconsistente");
        }
        final List<PanelOrigin> parsed = new ArrayList<>();
        for (int index = 0; index < origins.length(); index++) {
            final JSONObject item = origins.optJSONObject(index);
            // Entries that are not JSON objects are skipped silently.
            if (item == null) {
                continue;
            }
            try {
                final URI parsedOrigin = normalizeOrigin(URI.create(item.getString("origin")));
                final Set<String> blocked = new HashSet<>();
                final JSONArray blockedArray = item.optJSONArray("parentalBlockedCategories");
                if (blockedArray != null) {
                    for (int blockedIndex = 0; blockedIndex < blockedArray.length(); blockedIndex++) {
                        blocked.add(blockedArray.optString(blockedIndex));
                    }
                }
                // Defaults: slot 0, active true, and primary true only when the entry's slot is 1.
                parsed.add(new PanelOrigin(
                        item.optInt("slot", 0),
                        parsedOrigin,
                        item.optBoolean("active", true),
                        item.optBoolean("primary", item.optInt("slot") == 1),
                        blocked));
            } catch (RuntimeException ignored) {
                // Entries that fail to parse are skipped.
            }
        }
        // A private brand needs at least one active origin that survived parsing. A free brand may
        // have none, because `permitsOrigin` accepts any server for it.
        if ("private".equals(mode)
                && parsed.stream().noneMatch(PanelOrigin::active)) {
            throw new IOException("No hay servidores habilitados");
        }
        // `isNull` is true both for JSON null and for a missing key, so either yields a null slot.
        final Integer matchedSlot = root.isNull("matchedSlot") ? null : root.optInt("matchedSlot");
        // `catalogBrand` is null when the key is absent.
        return new BrandResolution(brand.optString("slug"), brand.optString("identifier"),
                brand.optString("name"), "private".equals(mode), allowAny, matchedSlot,
                root.optString("catalogBrand", null), parsed);
    }

    public static URI normalizeOrigin(URI origin) {
        return UriTools.requireOrigin(origin.getScheme() + "://" + origin.getAuthority());
    }
}
