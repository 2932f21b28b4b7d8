package com.example;

/**
 * Automatic Build Configuration.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.aistudio.heybuddy.vxqmkr";
  public static final String BUILD_TYPE = "release";
  public static final String HEYBUDDY_API_BASE_URL = "https://api.example/api/v1";
  public static final String HEYBUDDY_WS_DISPATCH_URL = "wss://api.example/v1/stream";
  public static final String HEYBUDDY_UPDATE_MANIFEST_URL = "https://api.example/api/v1/updates/customer/latest";
  public static final String HEYBUDDY_MERCHANT_UPI_VPA = "merchant.payee@examplebank";
  public static final String MAPBOX_ACCESS_TOKEN = "YOUR_API_KEY";
  public static final String OLA_MAPS_API_KEY = "YOUR_API_KEY";
  public static final String GOOGLE_MAPS_API_KEY = "YOUR_API_KEY";
  public static final String GEMINI_API_KEY = "YOUR_API_KEY";
  public static final String RAZORPAY_KEY_ID = "YOUR_API_KEY";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.2.0";
}
