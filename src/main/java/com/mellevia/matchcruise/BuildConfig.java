package com.mellevia.matchcruise;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mellevia.matchcruise";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.16.0";
  public static final int VERSION_CODE = 93;
}
