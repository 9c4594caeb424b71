package org.raldavel.film;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "org.raldavel.film";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.3.1-beta3";

  public static final int VERSION_CODE = 147;

  public static final String REPORT_TOKEN = "REPORT_TOKEN_PLACEHOLDER";

  public static final String REPORT_URL = "https://report.example/";
}
