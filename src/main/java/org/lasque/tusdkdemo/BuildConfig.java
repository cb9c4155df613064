package org.lasque.tusdkdemo;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "org.lasque.tusdkdemo";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 20210728;
    public static final String VERSION_NAME = "4.1.0";
}
