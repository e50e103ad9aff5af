/*
 * Drives LoginActivity under Robolectric by typing into its fields and tapping its labels, all
 * found by their Spanish strings. Each test then checks what sign-in left behind: the activity
 * started next, the session's credentials and brand on YdtApplication, and the catalog snapshot.
 * Before a screen opens, some tests edit StandIns.brand() so the same sign-in meets a failing
 * origin or the free access mode. Results appear only after the tap returns, so the tests wait
 * with Screens.await or Screens.started instead of asserting at once.
 */
package app.aldario.android.ui;

import static app.aldario.android.ui.Screens.await;
import static app.aldario.android.ui.Screens.root;
import static app.aldario.android.ui.Screens.shows;
import static app.aldario.android.ui.Screens.tap;
import static app.aldario.android.ui.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import app.aldario.android.R;
import app.aldario.android.YdtApplication;
import app.aldario.android.brand.BrandConfig;
import app.aldario.android.domain.SourceCredentials;
import app.aldario.android.domain.SourceMethod;
import app.aldario.android.security.AccessCodeStore;
import app.aldario.android.security.SessionCredentialStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private YdtApplication app;

    /**
     * StandIns.start() runs before every test. The cast holds because the Robolectric application
     * here is YdtApplication, whose session and stores the assertions read.
     */
    @Before
    public void start() throws Exception {
        StandIns.start();
        app = (YdtApplication) RuntimeEnvironment.getApplication();
    }

    /** The app's strings in its default language, Spanish, as its screens show them. */
    private String text(int id) { return Screens.spanish(id); }

    /**
     * Static so other tests can call it with any root view. It needs the Xtream form on screen:
     * after switching to the playlist option, the access, username and password fields are gone,
     * as the first test shows.
     */
    static void signIn(View root, String access, String username, String password) {
        type(root, Screens.spanish(R.string.access_hint), access);
        type(root, Screens.spanish(R.string.username), username);
        type(root, Screens.spanish(R.string.password), password);
        tap(root, Screens.spanish(R.string.continue_label));
    }

    @Test
    public void showsTheFormAndSwitchesToAPlaylist() {
        LoginActivity login = Screens.open(LoginActivity.class);
        View root = root(login);
        // The brand logo is found by its content description, the brand name, not by a view id.
        assertNotNull(Screens.find(root, ImageView.class, view -> "Northwind Stream".contentEquals(view.getContentDescription())));
        assertTrue(shows(root, text(R.string.xtream_codes)));
        assertNotNull(Screens.field(root, text(R.string.username)));
        // The Xtream form is the default: it has a username field but no playlist URL field until
        // the playlist option is tapped.
        assertNull(Screens.field(root, text(R.string.playlist_url)));

        tap(root, text(R.string.m3u_playlist));

        assertNotNull(Screens.field(root, text(R.string.playlist_url)));
        assertNull(Screens.field(root, text(R.string.access_hint)));
        assertNull(Screens.field(root, text(R.string.username)));
        assertNull(Screens.field(root, text(R.string.password)));
        assertTrue(shows(root, text(R.string.continue_label)));
    }

    @Test
    public void aDemoAccountOpensTheSessionWithTheCatalogService() {
        LoginActivity login = Screens.open(LoginActivity.class);
        signIn(root(login), "northwindstream", "demo", "demo123");

        // Screens.started returns the intent that opened ProfileActivity; its validated_items
        // extra is expected to be 10 for this account.
        Intent next = Screens.started(login, ProfileActivity.class);

        SourceCredentials credentials = app.session().credentials().orElseThrow();
        // The typed access "northwindstream" is not an address; the stored credentials hold the
        // server origin it resolved to.
        assertEquals("http://tv.northwind.example", credentials.access());
        assertEquals(10, next.getIntExtra("validated_items", 0));
        // The demo sign-in leaves a prepared catalog version, unlike the free brand test below,
        // where it stays null.
        assertNotNull("the catalog service's version", app.catalogStore().snapshot().preparedVersion());
        assertEquals("northwind-stream", app.session().brand().orElseThrow().slug());
    }

    @Test
    public void anOriginThatFailsGivesWayToTheNextActiveOne() throws Exception {
        // The first origin's address is replaced before the screen opens so that origin fails;
        // sign-in must then settle on the backup origin.
        StandIns.brand().getJSONArray("origins").getJSONObject(0).put("origin", "http://down.northwind.example");
        LoginActivity login = Screens.open(LoginActivity.class);
        signIn(root(login), "northwindstream", "demo", "demo123");

        Screens.started(login, ProfileActivity.class);

        assertEquals("http://backup.northwind.example", app.session().credentials().orElseThrow().access());
        assertNotNull(app.catalogStore().snapshot().preparedVersion());
    }

    @Test
    public void anAccountThatNeedsACodeAsksForItOnce() {
        LoginActivity login = Screens.open(LoginActivity.class);
        signIn(root(login), "northwindstream", "familia", "familia123");
        // A one-element array lets the lambda store the dialog it finds, because a lambda can
        // capture only effectively final locals.
        Dialog[] dialog = new Dialog[1];
        await(() -> (dialog[0] = ShadowDialog.getLatestDialog()) != null && dialog[0].isShowing());
        View modal = dialog[0].getWindow().getDecorView();
        EditText code = Screens.field(modal, text(R.string.access_code_hint));
        assertTrue(code.getTransformationMethod() instanceof PasswordTransformationMethod);

        // A wrong code puts the access error on the field and leaves the dialog open for another
        // try.
        code.setText("1111");
        tap(modal, text(R.string.validate));
        await(() -> code.getError() != null);
        assertEquals(text(R.string.access_error), code.getError().toString());
        assertTrue(dialog[0].isShowing());

        code.setText("4821");
        tap(modal, text(R.string.validate));
        Screens.started(login, ProfileActivity.class);
        // The accepted code is stored under the brand slug and the username.
        assertEquals("4821", new AccessCodeStore(app).load("northwind-stream", "familia"));

        // Only the saved session is cleared, so the next sign-in runs again while the stored code
        // remains. The latest dialog still being the first one shows that no second prompt
        // appeared.
        new SessionCredentialStore(app).clear("northwind-stream");
        LoginActivity again = Screens.open(LoginActivity.class);
        signIn(root(again), "northwindstream", "familia", "familia123");
        Screens.started(again, ProfileActivity.class);
        assertEquals(dialog[0], ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFreeBrandValidatesTheServerAsTypedWithItsOwnCatalog() throws Exception {
        // In free mode the access field is taken as the server address itself, so the credentials
        // keep it exactly as typed.
        StandIns.brand().put("accessMode", "free");
        LoginActivity login = Screens.open(LoginActivity.class);
        signIn(root(login), "http://free.panel.example", "demo", "demo123");

        Screens.started(login, ProfileActivity.class);

        assertEquals("http://free.panel.example", app.session().credentials().orElseThrow().access());
        assertEquals(10, app.catalogStore().snapshot().size());
        // A null prepared version marks a catalog that the panel supplied rather than the prepared
        // one.
        assertNull("the panel's own lists", app.catalogStore().snapshot().preparedVersion());
        // Opening the login screen again goes straight to ProfileActivity, which shows the free
        // session was kept.
        Screens.started(Screens.open(LoginActivity.class), ProfileActivity.class);
    }

    @Test
    public void aPlaylistBecomesTheCatalog() {
        LoginActivity login = Screens.open(LoginActivity.class);
        View root = root(login);
        tap(root, text(R.string.m3u_playlist));
        type(root, text(R.string.playlist_url), "http://tv.northwind.example/lists/northwind.m3u");
        tap(root, text(R.string.continue_label));

        Screens.started(login, ProfileActivity.class);

        assertEquals(SourceMethod.M3U, app.session().credentials().orElseThrow().method());
        assertEquals(4, app.catalogStore().snapshot().size());
        // The playlist yields 4 items, and each carries a direct stream address.
        assertTrue(app.catalogStore().snapshot().all().stream().allMatch(item -> item.directStream() != null));
    }

    @Test
    public void mistakesShowTheirErrorAndLeaveTheFormUsable() {
        LoginActivity login = Screens.open(LoginActivity.class);
        View root = root(login);
        // Tapping continue on the empty form only shows the invalid-fields message.
        tap(root, text(R.string.continue_label));
        assertTrue(shows(root, text(R.string.invalid_fields)));

        // A wrong password shows the validation error and re-enables continue, so the form can be
        // used again.
        signIn(root, "northwindstream", "demo", "wrong");
        await(() -> shows(root, "No fue posible validar la cuenta"));
        assertTrue(Screens.text(root, text(R.string.continue_label)).isEnabled());

        // An access name that matches no brand surfaces an HTTP 404 message. After both failures,
        // no activity was started and the session holds no credentials.
        signIn(root, "otramarca", "demo", "demo123");
        await(() -> shows(root, "HTTP 404"));
        assertTrue(Screens.text(root, text(R.string.continue_label)).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(app.session().credentials().isEmpty());
    }

    @Test
    public void aSavedSessionReopensTheCatalogWhenAProfileIsActive() {
        LoginActivity first = Screens.open(LoginActivity.class);
        signIn(root(first), "northwindstream", "demo", "demo123");
        Screens.started(first, ProfileActivity.class);

        // With a saved session and no active profile, the login screen skips the form and opens
        // ProfileActivity. Once a profile is selected, it opens ExperienceActivity instead.
        LoginActivity withoutProfile = Screens.open(LoginActivity.class);
        Screens.started(withoutProfile, ProfileActivity.class);

        app.profileStore().select(app.profileStore().add("Ana", "titan_avatar_lion").id());
        LoginActivity withProfile = Screens.open(LoginActivity.class);
        Screens.started(withProfile, ExperienceActivity.class);
        assertTrue(app.session().credentials().isPresent());
    }

    @Test
    public void aSavedSessionThatFailsRefillsTheFields() throws Exception {
        // The saved password is one the server rejects. Opening the screen tries this session by
        // itself, and continue becomes enabled only when that attempt ends.
        new SessionCredentialStore(app).save("northwind-stream", new SourceCredentials(SourceMethod.XTREAM,
                "http://tv.northwind.example", "demo", "changed".toCharArray(), ""));
        LoginActivity login = Screens.open(LoginActivity.class);
        View root = root(login);

        await(() -> Screens.text(root, text(R.string.continue_label)).isEnabled());

        // The access field gets the brand's access name back, not the saved server address, while
        // the rejected password is refilled as saved.
        assertEquals("northwindstream", Screens.field(root, text(R.string.access_hint)).getText().toString());
        assertEquals("demo", Screens.field(root, text(R.string.username)).getText().toString());
        assertEquals("changed", Screens.field(root, text(R.string.password)).getText().toString());
        assertTrue(shows(root, "Usuario o contraseña incorrectos"));
        assertTrue(app.session().credentials().isEmpty());
    }

    @Test
    public void theLegalLinksOpenTheBrandPages() {
        LoginActivity login = Screens.open(LoginActivity.class);
        tap(root(login), text(R.string.privacy));
        assertEquals(BrandConfig.current().privacyUrl(), shadowOf(login).getNextStartedActivity().getDataString());
        tap(root(login), text(R.string.support));
        assertEquals(BrandConfig.current().supportUrl(), shadowOf(login).getNextStartedActivity().getDataString());
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the third tap finds no browser. The screen must survive that without finishing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(root(login), text(R.string.privacy));
        assertFalse("no browser", login.isFinishing());
    }
}
