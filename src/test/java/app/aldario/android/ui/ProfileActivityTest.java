/*
 * Checks ProfileActivity after Screens.signIn with the demo account. Tests that need existing
 * profiles add them straight through app.profileStore(). The cases covered are creating the first
 * profile, picking one, and editing or deleting in manage mode. Saving or picking a profile opens
 * ExperienceActivity, and each test asserts the store's active profile or its list.
 */
package app.aldario.android.ui;

import static app.aldario.android.ui.Screens.root;
import static app.aldario.android.ui.Screens.shows;
import static app.aldario.android.ui.Screens.spanish;
import static app.aldario.android.ui.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import app.aldario.android.R;
import app.aldario.android.YdtApplication;
import app.aldario.android.domain.ViewerProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private YdtApplication app;

    @Before
    public void signIn() throws Exception {
        StandIns.start();
        app = (YdtApplication) RuntimeEnvironment.getApplication();
        Screens.signIn("demo", "demo123");
    }

    @Test
    public void theFirstLaunchCreatesAProfileWithANameAndAnAvatar() {
        ProfileActivity profiles = Screens.open(ProfileActivity.class);
        View root = root(profiles);
        assertTrue(shows(root, spanish(R.string.create_profile)));
        EditText name = Screens.field(root, spanish(R.string.profile_name));

        tap(root, spanish(R.string.save_and_continue));
        // A blank name sets the required error on the field and stores nothing.
        assertEquals(spanish(R.string.profile_name_required), name.getError().toString());
        assertTrue(app.profileStore().all().isEmpty());

        // The padded name is stored trimmed as "Ana". The fifth avatar button, described as the
        // choose-avatar text plus " 5", gives titan_avatar_lion.
        name.setText("  Ana  ");
        Screens.click(Screens.described(root, spanish(R.string.choose_avatar) + " 5"));
        tap(root, spanish(R.string.save_and_continue));

        Screens.started(profiles, ExperienceActivity.class);
        ViewerProfile created = app.profileStore().active().orElseThrow();
        assertEquals("Ana", created.name());
        assertEquals("titan_avatar_lion", created.avatarResource());
    }

    @Test
    public void choosingAProfileOpensTheCatalogScreen() {
        app.profileStore().add("Ana", "titan_avatar_lion");
        ViewerProfile luis = app.profileStore().add("Luis", "titan_avatar_robot");
        ProfileActivity profiles = Screens.open(ProfileActivity.class);
        View root = root(profiles);
        assertTrue(shows(root, spanish(R.string.who_is_watching)));
        assertTrue(shows(root, spanish(R.string.add_profile)));
        tap(root, spanish(R.string.add_profile));
        // With profiles present, back from the add form returns to the who-is-watching list
        // instead of finishing the activity.
        profiles.onBackPressed();
        assertFalse(profiles.isFinishing());
        assertTrue(shows(root, spanish(R.string.who_is_watching)));

        tap(root, "Luis");

        Screens.started(profiles, ExperienceActivity.class);
        assertEquals(luis, app.profileStore().active().orElseThrow());
    }

    @Test
    public void manageModeEditsAndDeletesAfterConfirming() {
        ViewerProfile ana = app.profileStore().add("Ana", "titan_avatar_lion");
        ProfileActivity profiles = Screens.open(ProfileActivity.class);
        // In manage mode the screen shows the finish label, and tapping a profile opens its edit
        // form instead of selecting it.
        tap(root(profiles), spanish(R.string.manage_profiles));
        assertTrue(shows(root(profiles), spanish(R.string.finish)));

        tap(root(profiles), "Ana");
        assertTrue(shows(root(profiles), spanish(R.string.edit_profile)));
        Screens.field(root(profiles), spanish(R.string.profile_name)).setText("Ana María");
        tap(root(profiles), spanish(R.string.save_and_continue));
        Screens.started(profiles, ExperienceActivity.class);
        assertEquals("Ana María", app.profileStore().all().get(0).name());
        // Editing keeps the profile's id and makes it the active one.
        assertEquals(ana.id(), app.profileStore().active().orElseThrow().id());

        ProfileActivity again = Screens.open(ProfileActivity.class);
        tap(root(again), spanish(R.string.manage_profiles));
        tap(root(again), "Ana María");
        tap(root(again), spanish(R.string.delete_profile));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        // Deleting waits for the confirmation: the profile is still stored until the positive
        // button is clicked.
        assertEquals(1, app.profileStore().all().size());
        Screens.click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));

        assertTrue(app.profileStore().all().isEmpty());
        // With no profiles left, the screen falls back to the create-profile form.
        assertTrue(shows(root(again), spanish(R.string.create_profile)));
    }
}
