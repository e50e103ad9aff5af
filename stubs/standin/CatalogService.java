/*
 * Serves a brand's catalog for one origin and slot, built from the shared panel catalog. It
 * answers either a manifest with per-kind counts, or the items of one kind. A stale version or
 * generation gets 409.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the catalog service: a brand's prepared catalog for one of its origins and slots,
 * made from the panel's catalog, with its version, generation and counts computed from it.
 * Protected mode leaves out the origin's parental blocked categories.
 */
final class CatalogService {
    private static final Map<String, String> KINDS = Map.of("tv", "live", "movies", "vod", "series", "series");

    private CatalogService() {}

    static void handle(HttpExchange exchange, Map<String, String> query) throws Exception {
        String[] path = exchange.getRequestURI().getPath().split("/");
        JSONObject origin = StandIns.origin(query.get("origin"));
        if (path.length != 5 || !path[3].equals(StandIns.brand().getString("catalogBrand")) || origin == null
                || !String.valueOf(origin.getInt("slot")).equals(query.get("serverSlot"))) {
            StandIns.json(exchange, 404, new JSONObject().put("error", "Catálogo desconocido"));
            return;
        }
        JSONObject catalog = StandIns.catalog();
        // Version and generation both come from the hash of the catalog's JSON text. A client
        // holding values from an earlier manifest therefore gets 409 once a test edits the
        // catalog.
        String generation = Integer.toHexString(catalog.toString().hashCode());
        int version = Math.floorMod(catalog.toString().hashCode(), 1_000_000) + 1;
        Set<String> blocked = new HashSet<>();
        JSONArray blockedArray = origin.optJSONArray("parentalBlockedCategories");
        for (int index = 0; blockedArray != null && index < blockedArray.length(); index++) {
            blocked.add(blockedArray.getString(index));
        }
        if ("manifest".equals(path[4])) {
            JSONObject counts = new JSONObject();
            JSONObject protectedCounts = new JSONObject();
            for (Map.Entry<String, String> kind : KINDS.entrySet()) {
                counts.put(kind.getKey(), items(kind.getValue(), origin, Set.of()).length());
                protectedCounts.put(kind.getKey(), items(kind.getValue(), origin, blocked).length());
            }
            StandIns.json(exchange, 200, new JSONObject().put("client", path[3]).put("serverSlot", origin.getInt("slot"))
                    .put("origin", origin.getString("origin")).put("version", version).put("generatedAt", generation)
                    .put("counts", counts).put("protectedCounts", protectedCounts));
            return;
        }
        String kind = KINDS.get(path[4]);
        if (kind == null || !String.valueOf(version).equals(query.get("version")) || !generation.equals(query.get("generation"))) {
            StandIns.json(exchange, 409, new JSONObject().put("error", "Versión de catálogo vencida"));
            return;
        }
        boolean protectedMode = "protected".equals(query.get("catalogMode"));
        StandIns.json(exchange, 200, new JSONObject().put("version", version)
                .put("items", items(kind, origin, protectedMode ? blocked : Set.of())));
    }

    private static JSONArray items(String kind, JSONObject origin, Set<String> blocked) throws JSONException {
        JSONObject section = StandIns.catalog().getJSONObject(kind);
        JSONArray items = new JSONArray();
        JSONArray source = section.getJSONArray("items");
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.getJSONObject(index);
            String category = XtreamPanel.categoryName(section, item.getString("category"));
            if (blocked.contains(category)) continue;
            JSONObject entry = new JSONObject().put("id", item.getString("id")).put("name", item.getString("name"))
                    .put("categoryId", item.getString("category")).put("category", category)
                    .put("extension", item.optString("extension", kind.equals("live") ? "ts" : "mp4"));
            if (item.has("image")) entry.put("image", origin.getString("origin") + "/art/" + item.getString("image") + ".png");
            items.put(entry);
        }
        return items;
    }
}
