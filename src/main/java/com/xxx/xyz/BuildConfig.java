package com.xxx.xyz;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.xxx.xyz";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.0.3";
  public static final int VERSION_CODE = 13;
}
