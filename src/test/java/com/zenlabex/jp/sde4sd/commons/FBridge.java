package com.zenlabex.jp.sde4sd.commons;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/** Area F tests' driver: the top screen, a page's sde-smt-fw:// call, and the screens a module starts. */
public class FBridge {
    private static final String ACK = "javascript:sde.smt.local.SetNativeReceptionFlg()";
    /** The page the top screen opened, which makes the calls */
    private static String page;
    /** The top screen's controller (lifecycle steps) */
    public static ActivityController<SdeCntlTopActivityPub> controller;

    public static SdeCntlTopActivityPub launch() {
        return launch(null);
    }

    public static SdeCntlTopActivityPub launch(Intent intent) {
        controller = Robolectric.buildActivity(SdeCntlTopActivityPub.class, intent).setup();
        SdeCntlTopActivityPub top = controller.get();
        settle();
        page = top.getmWidgetWebView().getUrl();
        return top;
    }

    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The page loads sde-smt-fw://<call>; returns the last JavaScript the app evaluated in the tab. */
    public static String call(SdeCntlTopActivityPub top, String call) throws InterruptedException {
        SdeUiWidgetWebView tab = top.getmWidgetWebView();
        settle();
        // the shadow WebView takes a javascript: URL the app runs as the page's URL; the page is back in front
        tab.loadUrl(page);
        Uri url = Uri.parse("sde-smt-fw://" + call);
        assertTrue(shadowOf(tab).getWebViewClient().shouldOverrideUrlLoading(tab, new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }));
        for (int i = 0; i < 300 && !ACK.equals(shadowOf(tab).getLastLoadedUrl()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return js(top);
    }

    public static String js(SdeCntlTopActivityPub top) {
        settle();
        return shadowOf(top.getmWidgetWebView()).getLastEvaluatedJavascript();
    }

    /** Starts the activity the app asked for last and returns its controller. */
    public static <T extends Activity> ActivityController<T> started(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(String.valueOf(intent), intent != null && type.getName().equals(intent.getComponent().getClassName()));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }
}
