package com.lorberex.otokucall;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorberex.otokucall";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.3";
  public static final int VERSION_CODE = 203;
}
