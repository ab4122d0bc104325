package com.fenrovan.spot;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ca.sellarix.edmonton311";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "edmonton";
  public static final int VERSION_CODE = 1706;
  public static final String VERSION_NAME = "3.25.7 (1706.4.3)";
}
