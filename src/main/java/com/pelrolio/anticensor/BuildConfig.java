package com.pelrolio.anticensor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "anticensor.service.example";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.1.4";
  // Fields from the variant
  public static final String API_BASE_URL = "https://api.acg.service.example/api/v1";
  public static final String AUTH_CALLBACK_URI = "exampleanticensor://auth/callback";
  public static final String PURCHASE_CALLBACK_URI = "exampleanticensor://purchase/callback";
  public static final String REMOTE_CONFIG_URL = "https://app.mirror.example/app.txt";
  public static final String UPDATE_CONFIG_URL = "https://app.mirror.example/node.txt";
}
