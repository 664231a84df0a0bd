package com.meldelia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.HarborCrest.harborcrest";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "harborCrest";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
}
