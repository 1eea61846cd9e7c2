package com.zenlabex.jp.sbrowser4android.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;
import com.zenlabex.jp.sbrowser4android.ui.parts.SdeUiCustomEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;

/** The top screen as the app starts it, and the JavaScript bridge as a page calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class)
public class SdeCntlTopActivityTest {
    private static final String ACK = "javascript:sde.smt.local.SetNativeReceptionFlg()";
    private SdeCntlTopActivityPub top;

    @Before
    public void setUp() {
        top = ETopScreen.launch();
    }

    @Test
    public void startShowsToolbarMenuAndFirstTabOnStartUrl() {
        assertEquals(View.VISIBLE, top.findViewById(R.id.linearlayout_toolbar).getVisibility());
        assertTrue(((ListView) top.findViewById(R.id.menu_list)).getCount() > 0);
        assertEquals(1, top.mWidgetManager.getWidgetList().size());
        assertEquals("file:///android_asset/start.html", shadowOf(top.getmWidgetWebView()).getLastLoadedUrl());

        DrawerLayout drawer = top.findViewById(R.id.drawer_layout);
        top.findViewById(R.id.current_tab_close).performClick();
        ETopScreen.settle();
        drawer.computeScroll(); // the drawer slides on drawing, which the host does not do
        assertTrue(drawer.isDrawerVisible(Gravity.RIGHT));
    }

    @Test
    public void bridgeCallAnswersItsCallback() throws Exception {
        SdeUiWidgetWebView tab = top.getmWidgetWebView();
        navigate(tab, "sde-smt-fw://com.zenlabex.jp.sde4sd.commons.brightness.sdebrightness/get?callback=page%2Ecb");
        assertTrue(shadowOf(tab).getLastEvaluatedJavascript().startsWith("page.cb("));
    }

    @Test
    public void unregisteredBridgeHostIsRefused() throws Exception {
        SdeUiWidgetWebView tab = top.getmWidgetWebView();
        navigate(tab, "sde-smt-fw://com.example.unknown/get?callback=cb");
        assertNull(shadowOf(tab).getLastEvaluatedJavascript());
    }

    @Test
    public void addressBarLoadsAllowedUrlAndRefusesOthers() {
        SdeUiCustomEditText bar = top.findViewById(R.id.edit_uritext);
        bar.setText("http://127.0.0.1:8080/page.html");
        bar.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("http://127.0.0.1:8080/page.html", shadowOf(top.getmWidgetWebView()).getLastLoadedUrl());

        bar.setText("http://example.com/");
        bar.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNotEquals("http://example.com/", shadowOf(top.getmWidgetWebView()).getLastLoadedUrl());
    }

    /** A navigation of the tab as the WebView reports it; waits for the bridge's acknowledgement. */
    private static void navigate(SdeUiWidgetWebView tab, String url) throws InterruptedException {
        assertTrue(shadowOf(tab).getWebViewClient().shouldOverrideUrlLoading(tab, request(url)));
        for (int i = 0; i < 300 && !ACK.equals(shadowOf(tab).getLastLoadedUrl()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ACK, shadowOf(tab).getLastLoadedUrl());
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
