/*
 * Sends URLs that match the profile's default_browser_url list to another app through an
 * ACTION_VIEW intent, and tells the caller whether it took the URL.
 */
package com.zenlabex.jp.sbrowser4android.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

/**
 * @brief 既定のブラウザで開くURL (セキュリティプロファイルの default_browser_url)
 */
public class SdeCmnDefaultBrowserUrl {

    private static final String TAG = "SdeCmnDefaultBrowserUrl";

    /**
     * @return 既定のブラウザで開くURLの場合 (開いて) true
     */
    public static boolean execDefaultBrowserUrl(Activity activity, String url, WebView webView) {
        if (!SdeCmnWhiteList.matchUrl(new SdeCmnSecurityProfileParser(activity).getDefaultBrowserList(), url)) {
            return false;
        }
        SdeCmnLogTrace.d(TAG, "execDefaultBrowserUrl# " + url);
        // Returns true even when no app can take the intent, so a matched URL still counts as
        // handled and the failure only reaches the trace log.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            SdeCmnLogTrace.e(TAG, "execDefaultBrowserUrl# no browser", e);
        }
        return true;
    }
}
