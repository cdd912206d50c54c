package app.zalritia;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "app.zalritia";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.1.0";
  // The setting zalritia.api (system property) or ZALRITIA_API (environment) points API and WEB
  // at another server, such as the stub server on this machine; the defaults stay as given.
  public static final String API = setting("https://api.example");
  public static final String DEV_USER = "";
  public static final String WEB = setting("https://api.example");

  private static String setting(String given) {
    String v = System.getProperty("zalritia.api", System.getenv("ZALRITIA_API"));
    return v == null || v.isEmpty() ? given : v;
  }
}
