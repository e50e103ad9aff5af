package app.aldario.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.aldario.android.R;
import app.aldario.android.YdtApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives the app's screens as a person would: finds views by what they show and waits for work. */
final class Screens {
    private Screens() {}

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void await(BooleanSupplier condition) { await(condition, Duration.ofMillis(5)); }

    /**
     * The same, with the clock moving a millisecond a round: a player under Robolectric plays
     * many times faster than its clock, so its tests let little time pass.
     */
    static void settle(BooleanSupplier condition) { await(condition, Duration.ofMillis(1)); }

    private static void await(BooleanSupplier condition, Duration step) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            // A few milliseconds of the main looper's clock each round let layout passes run.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(15);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
    }

    /** Lets time pass on the main looper, for delayed work such as a carousel tick. */
    static void pass(Duration time) { shadowOf(Looper.getMainLooper()).idleFor(time); }

    static <T extends Activity> T open(Class<T> type) { return Robolectric.buildActivity(type).setup().get(); }

    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Waits until the activity starts another of the given type, and opens it. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = started(from, type);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static Intent started(Activity from, Class<?> type) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).peekNextStartedActivity()) != null);
        shadowOf(from).getNextStartedActivity();
        assertNotNull(next[0].getComponent());
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Signs in with a demo account through the login screen, as a viewer does. */
    static void signIn(String username, String password) {
        LoginActivity login = open(LoginActivity.class);
        LoginActivityTest.signIn(root(login), "northwindstream", username, password);
        started(login, ProfileActivity.class);
    }

    /** Signs in with the demo account and makes the profile Ana the active one. */
    static YdtApplication signedInAsAna() {
        YdtApplication app = (YdtApplication) RuntimeEnvironment.getApplication();
        signIn("demo", "demo123");
        app.profileStore().select(app.profileStore().add("Ana", "titan_avatar_lion").id());
        return app;
    }

    /** A signed-in viewer with an active profile on the catalog screen, once the catalog is shown. */
    static ExperienceActivity catalogScreen() {
        signedInAsAna();
        ExperienceActivity screen = open(ExperienceActivity.class);
        await(() -> shows(root(screen), spanish(R.string.content_matrix)));
        return screen;
    }

    static List<View> views(View root) {
        List<View> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    private static void collect(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), found);
        }
    }

    /** The app's text in Spanish, the language its screens start in. */
    static String spanish(int id, Object... arguments) {
        Configuration configuration = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        configuration.setLocale(new Locale("es"));
        return RuntimeEnvironment.getApplication().createConfigurationContext(configuration).getString(id, arguments);
    }

    static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        for (View view : views(root)) {
            if (type.isInstance(view) && view.isShown() && test.test(type.cast(view))) return type.cast(view);
        }
        return null;
    }

    /** The shown view whose text contains the given text. */
    static TextView text(View root, String text) {
        return find(root, TextView.class, view -> view.getText() != null && view.getText().toString().contains(text));
    }

    static boolean shows(View root, String text) { return text(root, text) != null; }

    static EditText field(View root, String hint) {
        return find(root, EditText.class, view -> view.getHint() != null && hint.contentEquals(view.getHint()));
    }

    static View described(View root, String description) {
        return find(root, View.class, view -> view.getContentDescription() != null
                && description.contentEquals(view.getContentDescription()));
    }

    /** Clicks the shown view with that text, after waiting for it to appear. */
    static void tap(View root, String text) {
        TextView[] view = new TextView[1];
        await(() -> (view[0] = text(root, text)) != null && view[0].isEnabled());
        click(view[0]);
    }

    static void click(View view) {
        assertNotNull(view);
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View parent) target = parent;
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(View root, String hint, String value) {
        EditText field = field(root, hint);
        assertNotNull("no field " + hint, field);
        field.setText(value);
    }
}
