package com.fenrimex.padovacs;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fenrimex.padovacs";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 211801442;
  public static final String VERSION_NAME = "4.6.4";
}
