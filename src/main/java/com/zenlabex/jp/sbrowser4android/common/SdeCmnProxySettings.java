/*
 * Applies the profile's proxy host and port as http and https proxy system properties. It does
 * nothing when the host is empty.
 */
package com.zenlabex.jp.sbrowser4android.common;

import android.content.Context;
import android.webkit.WebView;

/**
 * @brief セキュリティプロファイルのプロキシ (proxy_host, proxy_port) を設定する. 設定が無ければ何もしない.
 */
public class SdeCmnProxySettings {

    private static final String TAG = "SdeCmnProxySettings";

    public static void setProxy(Context context, WebView webView) {
        SdeCmnSecurityProfileParser parser = new SdeCmnSecurityProfileParser(context);
        String host = parser.getProxy_host();
        if (host.isEmpty()) {
            return;
        }
        // A missing or non-numeric proxy_port reads as 0, so the port set is "0".
        String port = String.valueOf(parser.getProxy_port());
        SdeCmnLogTrace.d(TAG, "setProxy# " + host + ":" + port);
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", port);
    }
}
