package com.milato.hihz;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gact.wificamera";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "GACT";
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "10.44";
}
