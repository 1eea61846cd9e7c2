/*
 * Decides whether a URL may be shown by matching it against the security profile's whitelist
 * patterns, and on a refusal either loads the profile's whitelist error URL or shows an alert.
 * execWhiteList asks checkUrl, which builds a new profile parser on every call and passes its list
 * to matchUrl.
 */
package com.zenlabex.jp.sbrowser4android.common;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.zenlabex.jp.sbrowser4android.R;

import java.util.List;
import java.util.regex.Pattern;

/**
 * @brief ホワイトリスト (セキュリティプロファイルの whitelist) による URL の許可判定.
 * 各項目は URL 全体と照合するパターンで、"*" は任意の文字列 (例: "http://127.0.0.1:*").
 */
public class SdeCmnWhiteList {

    private static final String TAG = "SdeCmnWhiteList";

    /**
     * @brief URLを判定し、許可しない場合はホワイトリストエラーURLを表示する (無ければエラー表示)
     * @return true: 許可 (呼び出し元が表示する)、false: 不許可
     */
    public static boolean execWhiteList(Context context, String url, WebView webView) {
        if (checkUrl(context, url)) {
            return true;
        }
        String errorUrl = new SdeCmnSecurityProfileParser(context).getWhitelistErrorUrl();
        // The error URL is used only when it is non-empty and a web view was given; otherwise the
        // alert needs an Activity, so a plain context just gets false.
        if (!errorUrl.isEmpty() && webView != null) {
            webView.loadUrl(errorUrl);
        } else if (context instanceof Activity) {
            errorExec((Activity) context, url, webView);
        }
        return false;
    }

    /**
     * @return URLがホワイトリストにある場合true
     */
    public static boolean checkUrl(Context context, String url) {
        boolean ret = matchUrl(new SdeCmnSecurityProfileParser(context).getWhiteList(), url);
        SdeCmnLogTrace.d(TAG, "checkUrl# " + url + " = " + ret);
        return ret;
    }

    /**
     * @brief 許可されていないURLであることを表示する
     */
    public static void errorExec(Activity activity, String url, WebView widget) {
        SdeCmnLogTrace.w(TAG, "errorExec# not allowed url = " + url);
        SdeCmnDialog.showAlertDialog(activity, R.string.notice, R.string.warning_msg_not_allowed_url);
    }

    /**
     * @return URLがいずれかのパターンに一致する場合true ("*" は任意の文字列、大文字小文字は区別しない)
     */
    static boolean matchUrl(List<String> patterns, String url) {
        if (url == null) {
            return false;
        }
        for (String pattern : patterns) {
            String[] parts = pattern.split("\\*", -1);
            for (int i = 0; i < parts.length; i++) {
                // Quoting keeps characters such as "." and "?" literal, so only "*" acts as a
                // wildcard.
                parts[i] = Pattern.quote(parts[i]);
            }
            String regex = String.join(".*", parts);
            // matches() must cover the whole URL, not a substring, and DOTALL lets a wildcard span
            // line breaks as well.
            if (Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(url).matches()) {
                return true;
            }
        }
        return false;
    }
}
