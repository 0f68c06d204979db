package com.lanvora.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanvora.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 160;
  public static final String VERSION_NAME = "6.10";
  public static final String TMDB_API_KEY = "YOUR_TMDB_API_KEY";
}
