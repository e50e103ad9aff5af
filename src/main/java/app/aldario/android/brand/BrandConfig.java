/*
 * Supplies the build's fixed brand settings: current() builds a new record on each call from
 * constant slug, identifier, display name, privacy link and support link, with no input or shared
 * state.
 */
package app.aldario.android.brand;

/**
 * Fixed brand settings of this build.
 */
public record BrandConfig(
        String slug,
        String identifier,
        String displayName,
        String privacyUrl,
        String supportUrl
) {

    public static BrandConfig current() {
        return new BrandConfig(
                "northwind-stream",
                "northwindstream",
                "Northwind Stream",
                "https://access.brandportal.example/android/northwind-stream/privacy",
                "https://access.brandportal.example/android/northwind-stream/support"
        );
    }
}
