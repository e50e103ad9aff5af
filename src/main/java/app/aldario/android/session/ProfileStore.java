/*
 * Keeps up to five viewer profiles as one JSON array under a single preferences key, and ties them
 * to the session's active profile id. Each change reads the whole list through all, edits a copy
 * and rewrites the array with write. all, add, update and delete are synchronized, so two of those
 * changes cannot interleave between read and write. Selection lives only in the session, so active
 * looks the id up again on each call.
 */
package app.aldario.android.session;

import android.content.Context;
import android.content.SharedPreferences;

import app.aldario.android.domain.ViewerProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local viewer profiles in creation order; the active one is the session's active profile. */
public final class ProfileStore {
    private static final String PREFS = "ydt_profiles";
    private static final int MAX_PROFILES = 5;
    private final SharedPreferences preferences;
    private final AppSession session;

    public ProfileStore(Context context, AppSession session) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.session = session;
    }

    public synchronized List<ViewerProfile> all() {
        final List<ViewerProfile> profiles = new ArrayList<>();
        try {
            // A missing key reads as an empty array.
            final JSONArray array = new JSONArray(preferences.getString("the-titan-oficial:profiles", "[]"));
            for (int index = 0; index < array.length(); index++) {
                final JSONObject item = array.getJSONObject(index);
                // Each entry needs string id, name and avatar, and getString throws when one is
                // missing.
                profiles.add(new ViewerProfile(item.getString("id"), item.getString("name"), item.getString("avatar")));
            }
        } catch (JSONException | IllegalArgumentException ignored) {
            // Unreadable entries end the list where they start.
        }
        return List.copyOf(profiles);
    }

    public int maxProfiles() { return MAX_PROFILES; }

    public synchronized ViewerProfile add(String name, String avatar) {
        final List<ViewerProfile> profiles = new ArrayList<>(all());
        // The limit counts readable profiles only; adding to a full list throws before anything is
        // written.
        if (profiles.size() >= MAX_PROFILES) throw new IllegalStateException("Se alcanzó el máximo de perfiles");
        final ViewerProfile profile = new ViewerProfile(UUID.randomUUID().toString(), name, avatar);
        profiles.add(profile);
        write(profiles);
        return profile;
    }

    public synchronized ViewerProfile update(String id, String name, String avatar) {
        final ViewerProfile profile = new ViewerProfile(id, name, avatar);
        final List<ViewerProfile> profiles = new ArrayList<>(all());
        // An unknown id changes nothing in the list, yet the list is still written back and the
        // new profile returned.
        profiles.replaceAll(item -> item.id().equals(profile.id()) ? profile : item);
        write(profiles);
        return profile;
    }

    public synchronized void delete(String id) {
        final List<ViewerProfile> profiles = new ArrayList<>(all());
        profiles.removeIf(item -> item.id().equals(id));
        write(profiles);
        // Deleting the active profile clears the session's selection to an empty id.
        if (session.activeProfile().equals(id)) session.setActiveProfile("");
    }

    public void select(String id) { session.setActiveProfile(id); }

    /** Empty when no profile is active or the active one was deleted. */
    public Optional<ViewerProfile> active() {
        final String id = session.activeProfile();
        return all().stream().filter(profile -> profile.id().equals(id)).findFirst();
    }

    private void write(List<ViewerProfile> profiles) {
        final JSONArray array = new JSONArray();
        try {
            for (ViewerProfile profile : profiles) {
                // The avatar is stored from avatarResource and read back by all into the same
                // constructor slot.
                array.put(new JSONObject().put("id", profile.id()).put("name", profile.name())
                        .put("avatar", profile.avatarResource()));
            }
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
        preferences.edit().putString("the-titan-oficial:profiles", array.toString()).apply();
    }
}
