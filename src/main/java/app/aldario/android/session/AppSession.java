/*
 * Keeps the source credentials and brand for the current session in volatile fields, and stores
 * the locale and active profile in private SharedPreferences. Calling open always runs close
 * first, which runs the close action and wipes the previous secret before new values are set.
 */
package app.aldario.android.session;

import android.content.Context;
import android.content.SharedPreferences;

import app.aldario.android.domain.BrandResolution;
import app.aldario.android.domain.SourceCredentials;

import java.util.Optional;

import java.util.Locale;

/** Source session owns secrets; preferences retain only non-secret UI state. */
public final class AppSession {
    private static final String PREFS = "ydt_user_preferences";
    private final SharedPreferences preferences;
    private final Runnable closeAction;
    private volatile SourceCredentials credentials;
    private volatile BrandResolution brand;

    public AppSession(Context context, Runnable closeAction) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A null close action becomes a no-op, so close can run it without a check.
        this.closeAction = closeAction == null ? () -> {} : closeAction;
    }
    public void open(SourceCredentials credentials, BrandResolution brand) { close(); this.credentials = credentials; this.brand = brand; }
    public void close() {
        closeAction.run();
        // The old credentials are copied to a local first, so the fields are nulled before the
        // secret is cleared.
        SourceCredentials previous = credentials; credentials = null; brand = null;
        if (previous != null) previous.clearSecret();
    }
    public Optional<SourceCredentials> credentials() { return Optional.ofNullable(credentials); }
    public Optional<BrandResolution> brand() { return Optional.ofNullable(brand); }
    /**
     * An unset language defaults to "es", and any stored value other than "en" also gives Spanish.
     */
    public Locale locale() { return "en".equals(preferences.getString("language", "es")) ? Locale.ENGLISH : Locale.forLanguageTag("es"); }
    /**
     * Any language other than English is stored as "es".
     */
    public void setLocale(Locale value) { preferences.edit().putString("language", "en".equals(value.getLanguage()) ? "en" : "es").apply(); }
    public String activeProfile() { return preferences.getString("active_profile", ""); }
    /**
     * A null id is stored as an empty string, and other ids are trimmed.
     */
    public void setActiveProfile(String id) { preferences.edit().putString("active_profile", id == null ? "" : id.trim()).apply(); }
}
