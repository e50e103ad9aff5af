/*
 * A viewer profile that trims id, name and avatar resource, and throws IllegalArgumentException if
 * any of them is null or blank after trimming.
 */
package app.aldario.android.domain;

public record ViewerProfile(
        String id,
        String name,
        String avatarResource
) {
    public ViewerProfile {
        id = id == null ? "" : id.trim();
        name = name == null ? "" : name.trim();
        avatarResource = avatarResource == null ? "" : avatarResource.trim();
        if (id.isEmpty() || name.isEmpty() || avatarResource.isEmpty()) {
            throw new IllegalArgumentException("El perfil está incompleto");
        }
    }
}
