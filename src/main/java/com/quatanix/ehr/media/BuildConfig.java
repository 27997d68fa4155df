package com.quatanix.ehr.media;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String API_DOMAIN = ("https://www.radio-api.example");
  public static final String APP_ID = ("com.quatanix.khr");
  public static final String BUILD_TYPE = ("release");
  public static final String FLAVOR = ("khr");
  public static final String LIBRARY_PACKAGE_NAME = ("com.quatanix.ehr.media");
}
