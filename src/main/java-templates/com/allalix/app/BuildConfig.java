package com.allalix.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.allalix.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "1.32";
  public static final String APP_URL = "${app.url}";
  public static final boolean SELF_UPDATE = true;
}
