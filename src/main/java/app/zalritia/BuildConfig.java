package app.zalritia;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "app.zalritia";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.1.0";
  public static final String API = "https://api.example";
  public static final String DEV_USER = "";
  public static final String WEB = "https://api.example";
}
