package com.zentefen.mj.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zentefen.mj.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "upload";
    public static final int VERSION_CODE = 304;
    public static final String VERSION_NAME = "16.5.1";
}
