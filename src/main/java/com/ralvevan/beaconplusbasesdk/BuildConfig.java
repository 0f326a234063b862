package com.ralvevan.beaconplusbasesdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralvevan.beaconplusbasesdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.0.7";
  // Field from default config.
  public static final String BP_SERVER_URL = "https://platform-init.beaconsdk.example/";
}
