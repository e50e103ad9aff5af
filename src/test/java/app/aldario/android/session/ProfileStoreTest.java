/*
 * Checks that ProfileStore keeps the profile list and the selected profile across stores built on
 * the same application context, and that it caps how many profiles can be added. Each store() call
 * makes a fresh store, so anything read through it must have been saved by an earlier one.
 */
package app.aldario.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.aldario.android.domain.ViewerProfile;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A new AppSession and ProfileStore on each call, so a read through it proves persistence
     * rather than in-memory state.
     */
    private ProfileStore store() { return new ProfileStore(context, new AppSession(context, null)); }

    @Test
    public void theSelectedProfileSurvivesANewStore() {
        ProfileStore store = store();
        ViewerProfile ana = store.add("Ana", "titan_avatar_lion");
        ViewerProfile luis = store.add("Luis", "titan_avatar_robot");
        store.select(luis.id());

        ProfileStore later = store();
        assertEquals(List.of(ana, luis), later.all());
        assertEquals(luis, later.active().orElseThrow());

        // A rename of the active profile shows in a new store; deleting it leaves no active
        // profile rather than picking another.
        later.update(luis.id(), "Luis M", "titan_avatar_pilot");
        assertEquals("Luis M", store().active().orElseThrow().name());
        later.delete(luis.id());
        assertTrue(store().active().isEmpty());
        assertEquals(List.of(ana), store().all());
    }

    @Test
    public void noMoreThanTheMaximumOfProfiles() {
        ProfileStore store = store();
        // Fills the store to maxProfiles; the next add throws IllegalStateException and the count
        // stays at five.
        for (int count = 0; count < store.maxProfiles(); count++) store.add("Perfil " + count, "titan_avatar_lion");
        assertThrows(IllegalStateException.class, () -> store.add("Otro", "titan_avatar_lion"));
        assertEquals(5, store.all().size());
    }
}
