package com.dorlevio.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dorlevio.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.0.4";
    public static final String DEFAULT_SITE = "https://streamhub.example";
    public static final String ACTIVE_SITE_DOC = "https://firestore.googleapis.com/v1/projects/sample-project/databases/(default)/documents/app_settings/active_site?key=YOUR_API_KEY";
}
