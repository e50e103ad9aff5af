/*
 * Base activity that applies the saved language to each subclass's context before resources load
 * and paints the status and navigation bars with the background color. It also offers two keyboard
 * helpers that fall back to the currently focused view and do nothing when neither exists.
 */
package app.aldario.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import app.aldario.android.R;

import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context base) {
        SharedPreferences preferences = base.getSharedPreferences("ydt_user_preferences", MODE_PRIVATE);
        String language = preferences.getString("language", "es");
        // Only the stored value "en" selects English; any other value, including a missing
        // preference (default "es"), yields Spanish.
        Locale locale = "en".equals(language) ? Locale.ENGLISH : Locale.forLanguageTag("es");
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        // Wrapping the base context here, before onCreate runs, makes every resource lookup in the
        // activity use the chosen locale.
        super.attachBaseContext(base.createConfigurationContext(configuration));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Ui.color(this, R.color.background));
        getWindow().setNavigationBarColor(Ui.color(this, R.color.background));
    }

    protected final void hideKeyboard(View view) {
        if (view == null) view = getCurrentFocus();
        if (view == null) return;
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected final void dismissKeyboard(View view) {
        if (view == null) view = getCurrentFocus();
        if (view == null) return;
        hideKeyboard(view);
        // Unlike hideKeyboard, this also drops focus from the view after the keyboard is hidden.
        view.clearFocus();
    }
}
