/*
 * Puts a single WebView on the tab's widget layout at a requested position and size, then answers
 * later bridge calls that change its URL or visibility. create parses the geometry, builds and
 * attaches the view and loads the first page, after which seturl and setvisibility act on that
 * same WebView. destroy detaches it from its parent and then destroys it, so create comes first
 * and destroy last.
 */
package com.zenlabex.jp.sbrowser4android.ui.parts;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiUtility;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiViewManager;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import java.util.HashMap;

/**
 * A web view part placed over the page at x, y, width, height (bridge host ui.webview).
 */
public class SdeUiWebView extends SdeUiViewManager {
    private static final String TAG = "SdeUiWebView";
    /**
     * The one WebView this part owns, set at construction and used by every later call.
     */
    private final WebView mWebView;

    private SdeUiWebView(WebView webView) {
        mWebView = webView;
    }

    /**
     * Creates the part on the tab's layout and loads "url" (or "contents").
     *
     * @return the part, or null when a position or size is not a number
     */
    public static SdeUiWebView create(SdeUiWidgetWebView parent, HashMap<String, String> params) {
        int x, y, width, height;
        try {
            // Missing or empty x and y mean 0, and missing width and height mean MATCH_PARENT; a
            // present value that is not an integer, such as "10px", throws here, so create returns
            // null before any view is built.
            x = toInt(params.get(SdeUiVarSpec.KEY_X), 0);
            y = toInt(params.get(SdeUiVarSpec.KEY_Y), 0);
            width = toInt(params.get(SdeUiVarSpec.KEY_WIDTH), ViewGroup.LayoutParams.MATCH_PARENT);
            height = toInt(params.get(SdeUiVarSpec.KEY_HEIGHT), ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (NumberFormatException e) {
            SdeCmnLogTrace.w(TAG, "create# Invalid parameter " + e.getMessage());
            return null;
        }
        WebView webView = new WebView(parent.getContext());
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to
        // another app.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        parent.mWidgetLayout.addView(webView, createParams(x, y, width, height));
        SdeUiWebView part = new SdeUiWebView(webView);
        // The result of load is not checked, so with neither url nor contents the part is still
        // returned with an empty view.
        part.load(params);
        return part;
    }

    private static int toInt(String value, int defaultValue) {
        // Trims before parsing, so " 12 " gives 12; a string of only spaces is not empty here,
        // trims to "" and makes parseInt throw.
        return (value == null || value.length() == 0) ? defaultValue : Integer.parseInt(value.trim());
    }

    private boolean load(HashMap<String, String> params) {
        // url wins, and contents is used only when url is missing or empty; either one goes to
        // loadUrl unchanged.
        String url = params.get(SdeUiVarSpec.KEY_URL);
        if (url == null || url.length() == 0) {
            url = params.get(SdeUiVarSpec.KEY_CONTENTS);
        }
        if (url == null || url.length() == 0) {
            return false;
        }
        mWebView.loadUrl(url);
        return true;
    }

    /** Bridge path seturl: loads "url". */
    public boolean seturl(HashMap<String, String> params) {
        // The && short-circuits, so nothing loads when checkParameter returns false.
        return SdeUiUtility.checkParameter(params, SdeUiVarSpec.KEY_URL) && load(params);
    }

    /** Bridge path setvisibility: "false" hides the part, anything else shows it. */
    public boolean setvisibility(HashMap<String, String> params) {
        // Only the text false, in any letter case, hides the view; a missing value shows it.
        // INVISIBLE keeps the view's space in the layout.
        boolean hide = "false".equalsIgnoreCase(params.get(SdeUiVarSpec.KEY_VISIBILITY));
        mWebView.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        return true;
    }

    @Override
    public void destroy() {
        // Taking the view out of its layout comes before destroy releases its internals.
        if (mWebView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        }
        mWebView.destroy();
    }
}
