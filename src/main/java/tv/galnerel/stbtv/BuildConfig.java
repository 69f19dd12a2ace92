package tv.galnerel.stbtv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.galnerel.stbtv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kaa";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.5.6-noname";
}
