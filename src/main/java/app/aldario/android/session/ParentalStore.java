package app.aldario.android.session;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Device-local parental lock. The PIN is never stored in plaintext; it is
 * prefixed with a fixed string and SHA-256 hashed.
 */
public final class ParentalStore {
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private final SharedPreferences preferences;

    public ParentalStore(Context context) {
        preferences = context.getSharedPreferences("ydt_parental", Context.MODE_PRIVATE);
    }

    public boolean enabled() {
        return preferences.getBoolean(key("enabled"), false);
    }

    /**
     * Accepts only exactly four ASCII digits that match the confirmation, and only while the lock
     * is off, so an active PIN is replaced only after deactivate has checked it. A new PIN
     * overwrites the stored hash.
     */
    public boolean activate(String pin, String confirmation) {
        if (enabled() || pin == null || !pin.matches("\\d{4}") || !pin.equals(confirmation)) return false;
        preferences.edit()
            .putString(key("pin"), digest(pin))
            .putBoolean(key("enabled"), true)
            .apply();
        return true;
    }

    /**
     * Disabling needs the current PIN, and the stored hash is kept.
     */
    public boolean deactivate(String pin) {
        if (!verify(pin)) return false;
        preferences.edit().putBoolean(key("enabled"), false).apply();
        return true;
    }

    public boolean verify(String pin) {
        String stored = preferences.getString(key("pin"), "");
        // With no stored hash this is always false, so deactivate fails until a PIN is set.
        return pin != null && !stored.isEmpty() && stored.equals(digest(pin));
    }

    private String digest(String pin) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] value = digest.digest(("the-titan-oficial:" + pin).getBytes(StandardCharsets.UTF_8));
            char[] text = new char[value.length * 2];
            for (int i = 0; i < value.length; i++) {
                // Bytes are signed, so they are masked to 0..255. For example, -1 becomes 255,
                // which is "ff". The 32 bytes give 64 hex characters.
                int unsigned = value[i] & 0xff;
                text[i * 2] = HEX[unsigned >>> 4];
                text[i * 2 + 1] = HEX[unsigned & 0x0f];
            }
            return new String(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String key(String name) { return "the-titan-oficial:" + name; }
}
