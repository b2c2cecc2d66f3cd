package com.tornelia.icedroidplus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tornelia.icedroidplus.QandAHotel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "QandAHotel";
  public static final int VERSION_CODE = 1604020400;
  public static final String VERSION_NAME = "4.2.4";
}
