package app.aldario.android.security;

import android.content.Context;
import android.content.SharedPreferences;

/** The four-digit access code the panel accepted, kept per brand and username. */
public final class AccessCodeStore {
    private final SharedPreferences preferences;

    public AccessCodeStore(Context context) {
        preferences = context.getSharedPreferences("ydt_access_codes", Context.MODE_PRIVATE);
    }

    /** Null when no code was saved for this brand and username. */
    public String load(String brand, String username) { return preferences.getString(key(brand, username), null); }
    public void save(String brand, String username, String code) { preferences.edit().putString(key(brand, username), code).apply(); }
    public void remove(String brand, String username) { preferences.edit().remove(key(brand, username)).apply(); }

    private String key(String brand, String username) { return "the-titan-oficial:" + brand + ":" + username; }
}
