package com.android.nfc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.android.nfc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ballPallExportAall";
  public static final int VERSION_CODE = 130001721;
  public static final String VERSION_NAME = "13.0.17.240221";
  // Fields from product flavor: ball
  public static final String FLAVOR_brand = "ball";
  // Fields from product flavor: pall
  public static final String FLAVOR_product = "pall";
  // Fields from product flavor: export
  public static final String FLAVOR_region = "export";
  // Fields from product flavor: aall
  public static final String FLAVOR_apilevel = "aall";
}
