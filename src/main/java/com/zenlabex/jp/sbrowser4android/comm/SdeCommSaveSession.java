package com.zenlabex.jp.sbrowser4android.comm;

import android.webkit.CookieManager;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

/**
 * Keeps the web session: writes the WebView's cookies to storage.
 */
public class SdeCommSaveSession {
    private static final String TAG = "SdeCommSaveSession";

    /** Called after each page load. */
    public static void saveSession() {
        SdeCmnLogTrace.d(TAG, "saveSession#IN");
        CookieManager.getInstance().flush();
        SdeCmnLogTrace.d(TAG, "saveSession#OUT");
    }
}
