package com.zenlabex.jp.sbrowser4android.data;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Area C tests: keeps every URL the app loads into a tab and every script it runs there, so a callback the bridge answers with
 * loadUrl("javascript:cb(..)") is seen though the bridge's acknowledgement follows it.
 */
@Implements(WebView.class)
public class PageAnswers extends ShadowWebView {
    public static final List<String> LOADED = new CopyOnWriteArrayList<>();
    /** The server serve started last */
    public static HttpServer server;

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

    /** Serves body at path on 127.0.0.1 (404 elsewhere); returns the base URL. */
    public static String serve(String path, byte[] body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean found = ex.getRequestURI().getPath().equals(path);
            ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                if (found) out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
