package com.sollario.reader_sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.sollario.reader_sdk";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 10437;
  public static final String VERSION_NAME = "1.4.37";
  public static final String PDFTRON_LICENSE_KEY = "${PDFTRON_LICENSE_KEY}";
}
