package com.zenlabex.jp.sbrowser4android;

/**
 * 自動生成されるBuildConfigクラス
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zenlabex.android.hotelbiz.smoothci";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "product";
    public static final int VERSION_CODE = 48;
    public static final String VERSION_NAME = "3.7.4-product";
}
