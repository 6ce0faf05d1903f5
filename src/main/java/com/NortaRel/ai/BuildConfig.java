package com.NortaRel.ai;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.NortaRel.ai.web";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String SETSKOPAY_ENVIRONMENT = "Staging";
    public static final String SETSKOPAY_API_BASE_URL = "https://api-stage.billing.example";
    public static final String SETSKOPAY_AUTH_BASE_URL = "https://auth-stage.billing.example";
    public static final String SETSKOPAY_PAY_BASE_URL = "https://checkout-stage.billing.example";
    public static final Boolean SETSKOPAY_ENABLED = true;
    public static final String AI11READER_API_BASE_URL = "https://api.books-app.example";
    public static final String AI11READER_WEB_BASE_URL = "https://books-app.example";
}
