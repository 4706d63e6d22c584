package jp.lorlevik.mediation.rvadcorsa;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "jp.lorlevik.mediation.rvadcorsa";
  public static final String BUILD_TYPE = "debug";
  @Deprecated
  public static final String APPLICATION_ID = "jp.lorlevik.mediation.rvadcorsa";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 53;
  public static final String VERSION_NAME = "8.7.9";
}
