package com.welsabex.android;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.welsabex.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "grape";
    public static final int VERSION_CODE = 2021051800;
    public static final String VERSION_NAME = "3.8.1";
    public static final boolean EXTERNAL_AUTH = false;
    public static final String EXTERNAL_AUTH_ACTION = "";
    public static final String EXTERNAL_AUTH_PACKAGE_ID = "";
    public static final String EXTERNAL_AUTH_PACKAGE_STORE_ID = "";
    public static final String EXTERNAL_AUTH_PREFS_NAME = "";
    public static final String EXTERNAL_AUTH_PREFS_KEY = "";
    public static final String EXTERNAL_AUTH_TARGET_CLASS_PATH = "";
}
