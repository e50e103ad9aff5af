/*
 * Holds the login data for a content source, either access, username and password or a single
 * playlist URL. It decides whether enough was given for the chosen method and lets callers wipe
 * the stored password.
 */
package app.aldario.android.domain;

import java.net.URI;
import java.util.Arrays;
import java.util.Objects;

public record SourceCredentials(
        SourceMethod method,
        String access,
        String username,
        char[] password,
        String playlistUrl
) {
    public SourceCredentials {
        method = Objects.requireNonNull(method, "method");
        access = clean(access);
        username = clean(username);
        // Cloning means later changes to the caller's array do not reach this record, and a null
        // password becomes an empty array.
        password = password == null ? new char[0] : password.clone();
        playlistUrl = clean(playlistUrl);
    }

    public boolean isComplete() {
        if (method == SourceMethod.M3U) {
            // M3U needs only an http or https URL with a host, and the other fields are ignored.
            return validHttpUrl(playlistUrl);
        }
        return !access.isBlank() && !username.isBlank() && password.length > 0;
    }

    public void clearSecret() {
        // Overwrites the stored copy in place, so any passwordCopy taken afterwards holds only
        // zero chars.
        Arrays.fill(password, '\0');
    }

    public char[] passwordCopy() {
        return password.clone();
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private static boolean validHttpUrl(String value) {
        try {
            URI uri = URI.create(value);
            return (
                    "http".equalsIgnoreCase(uri.getScheme())
                            || "https".equalsIgnoreCase(uri.getScheme())
            ) && uri.getHost() != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
