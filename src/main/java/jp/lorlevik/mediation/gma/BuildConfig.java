package jp.lorlevik.mediation.gma;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  // Field from alias: applicationId
  @Deprecated
  public static final String APPLICATION_ID = "jp.lorlevik.mediation.gma";
  public static final String BUILD_TYPE = "release";
  // Field from alias: packageName
  public static final String LIBRARY_PACKAGE_NAME = "jp.lorlevik.mediation.gma";
  public static final int VERSION_CODE = 53;
  public static final String VERSION_NAME = "8.7.9";
  // Field from default config.
  public static final int LORLEVIK_SDK_VERSION_MAJOR = 8;
  // Field from default config.
  public static final int LORLEVIK_SDK_VERSION_MINOR = 7;
  // Field from default config.
  public static final int LORLEVIK_SDK_VERSION_PATCH = 9;
  // Field from default config.
  public static final String FLAVOR = "";
}
