/*
 * Persists one set of source credentials per brand as a JSON string in the private ydt_session
 * preferences, and reads it back into SourceCredentials. Save, load and clear address the same
 * per-brand key, so a second save for a brand replaces the first.
 */
package app.aldario.android.security;

import android.content.Context;
import android.content.SharedPreferences;

import app.aldario.android.domain.SourceCredentials;
import app.aldario.android.domain.SourceMethod;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** The last opened source per brand, so the next launch can validate and reopen it. */
public final class SessionCredentialStore {
    private final SharedPreferences preferences;

    public SessionCredentialStore(Context context) {
        preferences = context.getSharedPreferences("ydt_session", Context.MODE_PRIVATE);
    }

    public void save(String brand, SourceCredentials credentials) throws JSONException {
        // The password is copied out and written into the JSON as a string, and the char copy is
        // zeroed before the preferences write.
        final char[] password = credentials.passwordCopy();
        final JSONObject value = new JSONObject().put("method", credentials.method().name())
                .put("access", credentials.access()).put("username", credentials.username())
                .put("password", new String(password)).put("playlistUrl", credentials.playlistUrl());
        Arrays.fill(password, '\0');
        preferences.edit().putString(key(brand), value.toString()).apply();
    }

    /** Null when nothing was saved for the brand, or what was saved cannot be read. */
    public SourceCredentials load(String brand) {
        final String raw = preferences.getString(key(brand), null);
        if (raw == null) return null;
        try {
            final JSONObject value = new JSONObject(raw);
            // Fields other than method fall back to empty strings; a missing method makes
            // getString throw JSONException, and an unknown one makes valueOf throw
            // IllegalArgumentException, so load returns null in both cases.
            return new SourceCredentials(SourceMethod.valueOf(value.getString("method")),
                    value.optString("access"), value.optString("username"),
                    value.optString("password").toCharArray(), value.optString("playlistUrl"));
        } catch (JSONException | IllegalArgumentException exception) {
            return null;
        }
    }

    public void clear(String brand) { preferences.edit().remove(key(brand)).apply(); }

    private String key(String brand) { return "the-titan-oficial:" + brand; }
}
