package com.cyletec.precheckin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyletec.precheckin.prod";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hangProd";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "1.4";
}
