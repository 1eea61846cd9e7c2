/*
 * Checks the URL rules the app reads from the imported security profile, using a plain activity
 * and WebView. Each test first imports the shipped profile with only the white-list error URL
 * replaced. It then asks the white list, the JavaScript-bridge allow list and the default-browser
 * list about sample URLs, and inspects what the WebView loaded, which dialog appeared and which
 * intent was started.
 */
package com.zenlabex.jp.sbrowser4android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.zenlabex.jp.sbrowser4android.control.TopScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** URL policy from the profile: white list, JS bridge pages, default-browser URLs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdeCmnWhiteListTest {

    private Activity activity;
    private WebView webView;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
    }

    /**
     * Rewrites only whitelistErrorUrl in the shipped profile and parses it, so every other rule is
     * the shipped one.
     */
    private void profile(String errorUrl) throws Exception {
        TopScreen.useProfile(activity, "whitelistErrorUrl", errorUrl);
    }

    @Test
    public void admitsStartPageAndLocalPagesRefusesOthers() throws Exception {
        // With an empty error URL, a refused page is not replaced by any load; an alert dialog
        // appears instead.
        profile("");
        assertTrue(SdeCmnWhiteList.execWhiteList(activity, "file:///android_asset/start.html", webView));
        assertTrue(SdeCmnWhiteList.checkUrl(activity, "http://127.0.0.1:8080/page.html"));
        // A host that merely starts with the allowed address is refused, so the host must match as
        // a whole.
        assertFalse(SdeCmnWhiteList.checkUrl(activity, "http://127.0.0.1.example.com/"));
        assertFalse(SdeCmnWhiteList.execWhiteList(activity, "http://example.com/", webView));
        // The refused URL never reached the WebView, and no error page was loaded either.
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusedUrlLoadsWhiteListErrorUrl() throws Exception {
        // With an error URL set, a refused URL sends the WebView to that page instead of showing
        // only a dialog.
        profile("file:///android_asset/start.html");
        assertFalse(SdeCmnWhiteList.execWhiteList(activity, "http://example.com/", webView));
        assertEquals("file:///android_asset/start.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void jsBridgeAndDefaultBrowserDecisions() throws Exception {
        profile("");
        // A local page is allowed to call the bridge, and an outside host is not.
        assertTrue(SdeCmnJSAllow.checkUrl(activity, "http://localhost:8080/app/index.html"));
        assertFalse(SdeCmnJSAllow.checkUrl(activity, "http://example.com/"));

        // An allowed local page outside the external path is not handed to another browser, so the
        // call returns false.
        assertFalse(SdeCmnDefaultBrowserUrl.execDefaultBrowserUrl(activity, "http://127.0.0.1:8080/page", webView));
        String external = "http://127.0.0.1:8080/external/doc.html";
        // A URL under /external/ returns true and is handed to the system as an ACTION_VIEW intent
        // carrying the same URL.
        assertTrue(SdeCmnDefaultBrowserUrl.execDefaultBrowserUrl(activity, external, webView));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(external, started.getDataString());
    }
}
