package com.norrerix.prognosis;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norrerix.prognosis.infectious";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "infectious";
  public static final int VERSION_CODE = 44;
  public static final String VERSION_NAME = "4.2.5";
}
