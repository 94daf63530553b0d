package fr.fendato.android.displayoxhoo.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.fendato.android.displayoxhoo.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "masterConfig";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.00";
}
