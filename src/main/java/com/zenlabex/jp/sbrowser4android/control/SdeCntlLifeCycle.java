package com.zenlabex.jp.sbrowser4android.control;

import android.content.Context;
import android.content.res.Configuration;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.pub.common.SdeCmnSettingManagerPub;
import com.zenlabex.jp.sbrowser4android.data.SdeDataManager;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiUtility;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * class to manage life cycle among javascript and java.
 *
 *
 */
public class SdeCntlLifeCycle {

    private static final String TAG = "SdeCntlLifeCycle";
    /** lifecycle method onStart() */
    private static final String FUNCTION_ON_START = "sde.smt.local.SDKOnStart";
    /** lifecycle method onEnd() */
    private static final String FUNCTION_ON_END = "sde.smt.local.SDKOnEnd";
    /** lifecycle method onStop() */
    private static final String FUNCTION_STOP = "sde.smt.local.SDKStop";
    /** lifecycle method onRestart() */
    private static final String FUNCTION_RESTART = "sde.smt.local.SDKRestart";
    /**  method InitWidgetParam() */
    private static final String FUNCTION_INI_WIDGET = "sde.smt.local.InitWidgetParam";
    /**  method InitHeadAndFoot() */
    private static final String FUNCTION_INI_BAR = "sde.smt.local.InitHeadAndFoot";
    /** WebView Orientation change */
    private static final String FUNCTION_ON_ORIENTATION_CHANGED = "sde.smt.local.SDKOnOrientationChanged";

    /** Script that waits until the given function is defined and then calls it; each call keeps its own timer */
    private static final String JS_FORMAT = "javascript: (function () {"
            + "var sdeOnStartInterval = null;"
            + "    sdeOnStartInterval = setInterval(function () {"
            + "if (typeof %s === 'function' ) { "
            + "clearInterval(sdeOnStartInterval);"
            + "sdeOnStartInterval = null;"
            + "%s(%s);"
            + "}}, 10);})();";

    /**
     * Expands to two JavaScript object literals separated by a comma, so the called function
     * receives two arguments: the screen settings and an object holding baseurl. Placeholder order
     * is portrait width and height, landscape width and height, direction, fix flag, then base
     * URL.
     */
    private static final String ARGUS_FORMAT = "{screenSizePortrait:{width:%d, height:%d}, screenSizeLandscape:{width:%d, height:%d}, screenDirection:%d, screenFixFlg:%d}, {baseurl:'%s'}";

    private SdeCntlLifeCycle() {
        // do nothig
    }

    /**
     * Escape a value for use inside a single-quoted JavaScript string literal.
     *
     * @param value value to escape
     * @return escaped value
     */
    private static String escapeJsString(String value) {
        // A null value becomes the text "null", so JavaScript receives the string 'null' rather
        // than an empty string or an error.
        String src = String.valueOf(value);
        StringBuilder sb = new StringBuilder(src.length() + 16);
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // Angle brackets and percent signs are written as hex escapes because the result
                // is loaded as a javascript: URL. Percent sequences in such a URL can be decoded
                // before the script runs, and the hex escape keeps a literal percent sign.
                case '<': sb.append("\\x3c"); break;
                case '>': sb.append("\\x3e"); break;
                case '%': sb.append("\\x25"); break;
                // U+2028 and U+2029 count as line terminators inside older JavaScript string
                // literals and would end the literal, so they are written as escapes.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * onStart lifecycle method
     *
     * @param webView A webview whose onStart method will be called.
     * @param screenDirectionSubScreen 方向
     * @param screenFixFlgSubScreen 固定フラグ
     */
    public static void onStart(SdeUiWidgetWebView webView, int screenDirectionSubScreen, int screenFixFlgSubScreen) {
        SdeCmnLogTrace.d(TAG, "onStart#IN");
        if (webView == null) {
            SdeCmnLogTrace.w(TAG, "onStart#OUT Invalid parameter");
            return;
        }
        Context context = webView.mActivity.getApplicationContext();
        // Sizes from argument 1 fill the screenSizePortrait slot and sizes from argument 2 fill
        // the screenSizeLandscape slot, following the order of ARGUS_FORMAT.
        int portraitHeight = SdeUiUtility.getAvailableScreenHeight(context, Configuration.ORIENTATION_PORTRAIT);
        int portraitWidth = SdeUiUtility.getAvailableScreenWidth(context, Configuration.ORIENTATION_PORTRAIT);
        int landscapeHeight = SdeUiUtility.getAvailableScreenHeight(context, Configuration.ORIENTATION_LANDSCAPE);
        int landscapeWidth = SdeUiUtility.getAvailableScreenWidth(context, Configuration.ORIENTATION_LANDSCAPE);
        String argus = String.format(ARGUS_FORMAT, portraitWidth, portraitHeight, landscapeWidth, landscapeHeight,
                screenDirectionSubScreen, screenFixFlgSubScreen, escapeJsString(SdeCmnSettingManagerPub.getBasePath()));
        // The function name is passed twice, once for the typeof check and once for the call. The
        // script polls every 10 ms and clears its own timer only after the function is defined, so
        // each call runs onStart exactly once, and only after the page defines it.
        String url = String.format(JS_FORMAT, FUNCTION_ON_START, FUNCTION_ON_START, argus);
        webView.loadUrl(url);
        SdeCmnLogTrace.d(TAG, "onStart#OUT Screen:" + webView.mActivity.mScreenName
                + ", WidgetName:" + webView.getTag());
    }

    /**
     * onEnd lifecycle method
     *
     * @param activity A screen whose onEnd method will be called.
     */
    public static void onEnd(SdeCntlActivity activity) {
        SdeCmnLogTrace.d(TAG, "onEnd#IN");
        if (activity == null) {
            SdeCmnLogTrace.w(TAG, "onEnd#OUT Invalid parameter");
            return;
        }
        // Null entries in the widget list are skipped, and an empty list does nothing.
        List<SdeUiWidgetWebView> webviewList = activity.mWidgetManager.getWidgetList();
        for (int index = 0; index < webviewList.size(); index++) {
            SdeUiWidgetWebView webview = webviewList.get(index);
            if (webview != null) {
                webview.doJavaScript(FUNCTION_ON_END, true);
            }
        }
        SdeCmnLogTrace.d(TAG, "onEnd#OUT Screen:" + activity.mScreenName);
    }

    /**
     * onStop lifecycle method
     *
     * @param activity A screen whose onStop method will be called.
     */
    public static void onStop(SdeCntlActivity activity) {
        SdeCmnLogTrace.d(TAG, "onStop#IN");
        if (activity == null) {
            SdeCmnLogTrace.w(TAG, "onStop#OUT Invalid parameter");
            return;
        }
        List<SdeUiWidgetWebView> webviewList = activity.mWidgetManager.getWidgetList();
        for (int index = 0; index < webviewList.size(); index++) {
            SdeUiWidgetWebView webview = webviewList.get(index);
            if (webview != null) {
                webview.doJavaScript(FUNCTION_STOP, true);
            }
        }
        SdeCmnLogTrace.d(TAG, "onStop#OUT Screen:" + activity.mScreenName);
    }

    /**
     * onRestart lifecycle method
     *
     * @param activity A screen whose onRestart method will be called.
     */
    public static void onRestart(SdeCntlActivity activity) {
        SdeCmnLogTrace.d(TAG, "onRestart#IN");
        if (activity == null) {
            SdeCmnLogTrace.w(TAG, "onRestart#OUT Invalid parameter");
            return;
        }
        List<SdeUiWidgetWebView> webviewList = activity.mWidgetManager.getWidgetList();
        for (int index = 0; index < webviewList.size(); index++) {
            SdeUiWidgetWebView webview = webviewList.get(index);
            if (webview != null) {
                webview.doJavaScript(FUNCTION_RESTART, true);
            }
        }
        SdeCmnLogTrace.d(TAG, "onRestart#OUT Screen:" + activity.mScreenName);
    }

    /**
     * Initialize widget param.
     *
     * @param widget Target WebView
     * @param url Target URL
     * @param widgetName Widget name
     * @param systemUrlParam system url param
     * @param historyParam history param
     */
    public static void initWidgetParam(SdeUiWidgetWebView widget, String url, String widgetName,
            String systemUrlParam, HashMap<String, String> historyParam) {
        SdeCmnLogTrace.d(TAG, "initWidgetParam#IN");
        if (widget == null) {
            SdeCmnLogTrace.w(TAG, "initWidgetParam#OUT Invalid parameter");
            return;
        }
        // ハッシュ分のJSONを作成し、１つのJSON文字列を生成。
        String param = "javascript:" + FUNCTION_INI_WIDGET + "('" + escapeJsString(url) + "', '"
                + escapeJsString(widgetName) + "', '" + escapeJsString(systemUrlParam) + "'";

        // When the history map is null or empty, the fourth argument is left out entirely instead
        // of passing an empty object.
        if (historyParam != null && !historyParam.isEmpty()) {
            String json = "";
            for (Map.Entry<String, String> obj : historyParam.entrySet()) {
                String key = obj.getKey();
                // A stored value takes precedence. The map's own value is used only when
                // SdeDataManager returns null for that key.
                String value = SdeDataManager.getStringData(key);
                if (null == value) {
                    value = obj.getValue();
                }
                // The first entry opens the brace and later entries are prefixed with a comma.
                // Entry order follows HashMap iteration and is not fixed.
                if (json.length() < 1) {
                    json = "{'" + escapeJsString(key) + "':'" + escapeJsString(value) + "'";
                } else {
                    json += (",'" + escapeJsString(key) + "':'" + escapeJsString(value) + "'");
                }
            }
            // JSON末尾の括弧
            json += "}";
            param += (", " + json);
        }
        param += ")";
        widget.loadUrl(param);
        // The whole script is logged, including the escaped parameter values.
        SdeCmnLogTrace.d(TAG, "initWidgetParam# Url:" + param);
        SdeCmnLogTrace.d(TAG, "initWidgetParam#OUT Screen:" + widget.mActivity.mScreenName
                + ", Widget:" + widget.getTag());
    }

    /**
     * Initialize Bar.
     *
     * @param widget Target WebView
     * @param uri Uri, html to display on bar
     */
    public static void initBar(SdeUiWidgetWebView widget, String uri) {
        SdeCmnLogTrace.d(TAG, "initBar#IN");
        if (widget == null) {
            SdeCmnLogTrace.w(TAG, "initBar#OUT Invalid parameter");
            return;
        }
        widget.doJavaScript(FUNCTION_INI_BAR, true, new String[] {uri});
        SdeCmnLogTrace.d(TAG, "initBar#OUT WidgetName:" + widget.getTag());
    }

    /**
     * Notify orientation changed.
     *
     * @param webView Target widget
     * @param orientation after orientation
     */
    public static void onOrientationChanged(SdeUiWidgetWebView webView, int orientation) {
        SdeCmnLogTrace.d(TAG, "onOrientationChanged#IN");
        if (webView == null) {
            SdeCmnLogTrace.w(TAG, "onOrientationChanged#OUT Invalid parameter");
            return;
        }
        // 通知
        webView.doJavaScript(FUNCTION_ON_ORIENTATION_CHANGED, orientation);
        SdeCmnLogTrace.d(TAG, "onOrientationChanged#OUT WidgetName:" + webView.getTag());
    }

    /**
     * Notify message.
     *
     * @param activity Target Activity
     * @param notification lifecycle function
     * @param args Arguments
     */
    public static void notifyJavaScript(SdeCntlActivity activity, String notification,
            String args) {
        SdeCmnLogTrace.d(TAG, "notifyJavaScript#IN");
        if (activity == null) {
            // nop
            SdeCmnLogTrace.d(TAG, "");
            return;
        }
        List<SdeUiWidgetWebView> webviewList = activity.mWidgetManager.getWidgetList();
        if (webviewList.size() > 0) {
            for (SdeUiWidgetWebView it : webviewList) {
                if (it != null) {
                    // Unlike the lifecycle calls, which pass true, this call passes false, and the
                    // arguments go in as a single-element array.
                    it.doJavaScript(notification, false, new String[] {args});
                }
            }
        }
        SdeCmnLogTrace.d(TAG, "notifyJavaScript#OUT");
    }
}
