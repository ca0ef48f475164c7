package com.dravinix.ayra;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dravinix.ayra.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "user";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.12";
  public static final boolean OWNER = false;
}
