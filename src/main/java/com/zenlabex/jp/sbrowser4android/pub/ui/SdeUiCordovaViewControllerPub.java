package com.zenlabex.jp.sbrowser4android.pub.ui;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.zenlabex.jp.sbrowser4android.control.SdeCntlTopActivity;

/**
 * Cordova host of a tab. Cordova is not part of this app (SdeUiUtility.isCordovaPlugin() is
 * false), so there is no configuration to load and no Cordova web view.
 */
public class SdeUiCordovaViewControllerPub {

    public SdeUiCordovaViewControllerPub(SdeCntlTopActivity activity, RelativeLayout layout, String widgetName, int index) {
    }

    /**
     * Loads the Cordova configuration; there is none.
     */
    public static void loadConfig(Activity activity) {
    }

    /**
     * @return the Cordova web view; none without Cordova
     */
    public WebView getWebView() {
        return null;
    }
}
