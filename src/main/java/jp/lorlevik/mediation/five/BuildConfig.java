package jp.lorlevik.mediation.five;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  // Field from alias: applicationId
  @Deprecated
  public static final String APPLICATION_ID = "jp.lorlevik.mediation.five";
  public static final String BUILD_TYPE = "debug";
  // Field from alias: packageName
  public static final String LIBRARY_PACKAGE_NAME = "jp.lorlevik.mediation.five";
  public static final int VERSION_CODE = 53;
  public static final String VERSION_NAME = "8.7.9";
  // Field from default config.
  public static final String FLAVOR = "";
}
