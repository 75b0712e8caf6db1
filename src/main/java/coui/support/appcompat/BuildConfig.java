package coui.support.appcompat;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "O";
  @Deprecated
  public static final String APPLICATION_ID = "coui.support.appcompat";
  public static final String LIBRARY_PACKAGE_NAME = "coui.support.appcompat";
  public static final int VERSION_CODE = 120001;
  public static final String VERSION_NAME = "12.0.1-alpha07";
}
