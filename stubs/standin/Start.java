/*
 * Launches the app under Robolectric against the local servers. It resolves the launcher activity,
 * draws it to a PNG, and signs in through its fields. It then waits up to 30 s for the next
 * activity and draws that too.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.aldario.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here, where Robolectric stands in for the Android device: the stand-in servers
 * start, Android creates the manifest's application, the launcher activity opens, and what the
 * screen shows is written to target/start/screen.png. Then the demo account signs in there, and
 * the screen it leads to is written to target/start/next.png. Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class Start {
    @Test
    public void launch() throws Exception {
        StandIns.start();
        Application application = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        ResolveInfo launcher = application.getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        draw(activity, "screen");

        View root = activity.getWindow().getDecorView();
        fill(root, activity.getString(R.string.access_hint), "northwindstream");
        fill(root, activity.getString(R.string.username), "demo");
        fill(root, activity.getString(R.string.password), "demo123");
        find(root, view -> view instanceof TextView text
                && activity.getString(R.string.continue_label).contentEquals(text.getText())).performClick();
        Intent next = null;
        for (long end = System.currentTimeMillis() + 30_000; next == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        Class<? extends Activity> following = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        draw(Robolectric.buildActivity(following, next).setup().get(), "next");
    }

    private static void fill(View root, String hint, String value) {
        ((EditText) find(root, view -> view instanceof EditText field && hint.contentEquals(field.getHint()))).setText(value);
    }

    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        for (int index = 0; view instanceof ViewGroup group && index < group.getChildCount(); index++) {
            View found = find(group.getChildAt(index), test);
            if (found != null) return found;
        }
        return null;
    }

    private static void draw(Activity activity, String name) throws Exception {
        // Idling first lets pending layout finish, so the decor view has the nonzero width and
        // height that createBitmap needs.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println(activity.getClass().getSimpleName() + " is drawn in " + file.getAbsolutePath());
    }
}
