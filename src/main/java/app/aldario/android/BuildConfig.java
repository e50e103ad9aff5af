package app.aldario.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "app.aldario.titan";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "titan";

  public static final int VERSION_CODE = 115;

  public static final String VERSION_NAME = "1.0.15";

  public static final String BRAND_NAME = "Example Brand";

  public static final String BRAND_SLUG = "example-brand";

  public static final String BRAND_IDENTIFIER = "examplebrand";

  public static final String SUPPORT_URL = "https://portal.brand.example/android/example-brand/support";

  public static final String PRIVACY_URL = "https://portal.brand.example/android/example-brand/privacy";
}
