/*
 * Decides whether a page may call the JavaScript bridge by matching its URL against the profile's
 * js_allow_url list through SdeCmnWhiteList.
 */
package com.zenlabex.jp.sbrowser4android.common;

import android.app.Activity;

/**
 * @brief JavaScriptブリッジ (sde-smt-fw://) を呼べるページの判定 (セキュリティプロファイルの js_allow_url)
 */
public class SdeCmnJSAllow {

    private static final String TAG = "SdeCmnJSAllow";

    /**
     * @param url 呼び出し元ページのURL
     * @return 許可する場合true
     */
    public static boolean checkUrl(Activity activity, String url) {
        // A new parser instance reads the shared, already loaded profile.
        boolean ret = SdeCmnWhiteList.matchUrl(
                new SdeCmnSecurityProfileParser(activity).getJsAllowList(), url);
        SdeCmnLogTrace.d(TAG, "checkUrl# " + url + " = " + ret);
        return ret;
    }
}
