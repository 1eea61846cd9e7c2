package com.zenlabex.jp.sbrowser4android.data;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every URL the app loads into a tab and every script it runs there, so a callback the bridge answers with
 * loadUrl("javascript:cb(..)") is seen though the bridge's acknowledgement follows it.
 */
@Implements(WebView.class)
public class PageAnswers extends ShadowWebView {
    public static final List<String> LOADED = new CopyOnWriteArrayList<>();

    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        LOADED.add(url);
        super.loadUrl(url, headers);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        LOADED.add("javascript:" + script);
        super.evaluateJavascript(script, callback);
    }

    /** Waits for the app to call the page's function callback (once); returns the arguments' text. */
    public static String answer(String callback) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (String url : LOADED) {
                if (url.startsWith("javascript:" + callback + "(")) {
                    LOADED.remove(url);
                    return url.substring("javascript:".length() + callback.length() + 1, url.length() - 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return null;
    }
}
