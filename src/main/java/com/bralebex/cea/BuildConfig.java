package com.bralebex.cea;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bralebex.cea";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 77;
  public static final String VERSION_NAME = "8.8-release";
  public static final String CONNECTOR_URL = "https://connector-tmp.example/";
}
