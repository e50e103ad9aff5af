/*
 * Keeps two fixed lists of avatar resource names and returns the TITAN list from current();
 * first() returns the first entry of whatever current() returns.
 */
package app.aldario.android.domain;

import java.util.List;

/** Profile avatar resource names. */
public final class ProfileAvatars {
    private static final List<String> TITAN = List.of(
            "titan_avatar_android", "titan_avatar_astronaut", "titan_avatar_explorer",
            "titan_avatar_inventor", "titan_avatar_lion", "titan_avatar_navigator",
            "titan_avatar_pilot", "titan_avatar_robot", "titan_avatar_scientist",
            "titan_avatar_tiger");
    private static final List<String> YOUR_TEAM = List.of(
            "your_avatar_alien", "your_avatar_artist", "your_avatar_dj", "your_avatar_engineer",
            "your_avatar_explorer", "your_avatar_filmmaker", "your_avatar_gamer",
            "your_avatar_navigator", "your_avatar_pilot", "your_avatar_robot");

    /**
     * The private constructor prevents instances, so callers use only the static methods.
     */
    private ProfileAvatars() {}

    public static List<String> current() {
        return TITAN;
    }

    public static String first() {
        // This throws only if current() returns an empty list; TITAN has ten entries.
        return current().get(0);
    }
}
