package com.Zenritro.RopulseDM;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.Zenritro.RopulseDM";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Ropuls";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.9";
}
