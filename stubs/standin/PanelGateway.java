/*
 * Resolves the brand by identifier or by origin, and checks provider access or an account's code
 * against the loaded brand and accounts. In free access mode an unknown origin still resolves,
 * with a null matched slot.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the panel gateway: resolves the brand by identifier or by one of its origins, and
 * answers the provider check and the four-digit access code for the accounts in stubs/data.
 */
final class PanelGateway {
    private PanelGateway() {}

    static void resolve(HttpExchange exchange, Map<String, String> query) throws Exception {
        JSONObject brand = StandIns.brand();
        boolean free = "free".equals(brand.getString("accessMode"));
        Object matchedSlot = JSONObject.NULL;
        String identifier = query.get("identifier");
        if (identifier != null) {
            if (!identifier.equals(brand.getString("identifier")) && !identifier.equals(brand.getString("slug"))) {
                StandIns.json(exchange, 404, new JSONObject().put("error", "Marca desconocida"));
                return;
            }
        } else {
            JSONObject origin = StandIns.origin(query.get("origin"));
            if (origin == null && !free) {
                StandIns.json(exchange, 404, new JSONObject().put("error", "Servidor desconocido"));
                return;
            }
            if (origin != null) matchedSlot = origin.getInt("slot");
        }
        StandIns.json(exchange, 200, new JSONObject().put("schemaVersion", 3)
                .put("brand", new JSONObject().put("slug", brand.getString("slug"))
                        .put("identifier", brand.getString("identifier")).put("name", brand.getString("name"))
                        .put("accessMode", brand.getString("accessMode")))
                .put("allowAnyServer", free).put("matchedSlot", matchedSlot)
                .put("catalogBrand", brand.getString("catalogBrand"))
                .put("allowedOrigins", brand.getJSONArray("origins")));
    }

    /** The provider check ("authorization": "provider") or a code check for one account. */
    static void validate(HttpExchange exchange, Map<String, String> query) throws Exception {
        JSONObject request = new JSONObject(new String(StandIns.body(exchange), StandardCharsets.UTF_8));
        JSONObject account = StandIns.account(request.optString("username"), null);
        if (!StandIns.brand().getString("slug").equals(request.optString("brand")) || account == null) {
            StandIns.json(exchange, 400, new JSONObject().put("valid", false));
            return;
        }
        if ("provider".equals(request.optString("authorization"))) {
            JSONObject origin = StandIns.origin(request.optString("origin"));
            if (origin == null || !origin.optBoolean("active", true)) {
                StandIns.json(exchange, 403, new JSONObject().put("valid", false));
                return;
            }
            boolean skip = account.optBoolean("skipCode", false);
            StandIns.json(exchange, 200, new JSONObject().put("valid", true).put("requiresCode", !skip));
            return;
        }
        // An account with no code, or an empty one, never passes the code check.
        String code = account.optString("code", "");
        StandIns.json(exchange, 200, new JSONObject().put("valid", !code.isEmpty() && code.equals(request.optString("code"))));
    }
}
