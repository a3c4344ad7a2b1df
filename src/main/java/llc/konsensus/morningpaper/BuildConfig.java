package llc.konsensus.morningpaper;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "llc.konsensus.morningpaper";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "apk";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.4.0";
}
