package com.zenlabex.jp.sbrowser4android.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowAlertDialog;

/** The top screen as the app starts it, and the JavaScript bridge as a page calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class)
public class SdeCntlTopActivityTest {
    /**
     * Set anew before each test, since tests add tabs and load pages.
     */
    private SdeCntlTopActivityPub top;

    @Before
    public void setUp() {
        top = TopScreen.launch();
    }

    @Test
    public void startShowsToolbarMenuAndFirstTabOnStartUrl() {
        assertEquals(View.VISIBLE, top.findViewById(R.id.linearlayout_toolbar).getVisibility());
        assertTrue(((ListView) top.findViewById(R.id.menu_list)).getCount() > 0);
        // Exactly one tab exists at start, and it has loaded the bundled start page.
        assertEquals(1, top.mWidgetManager.getWidgetList().size());
        assertEquals("file:///android_asset/start.html", shadowOf(top.getmWidgetWebView()).getLastLoadedUrl());

        DrawerLayout drawer = top.findViewById(R.id.drawer_layout);
        // Closing the only tab is expected to leave the right-hand drawer open.
        top.findViewById(R.id.current_tab_close).performClick();
        TopScreen.settle();
        drawer.computeScroll(); // the drawer slides on drawing, which the host does not do
        assertTrue(drawer.isDrawerVisible(Gravity.RIGHT));
    }

    @Test
    public void bridgeCallAnswersItsCallback() throws Exception {
        // The callback value is URL-encoded: %2E decodes to a dot, so the answer must call
        // page.cb.
        String js = TopScreen.call(top, "com.zenlabex.jp.sde4sd.commons.brightness.sdebrightness/get?callback=page%2Ecb");
        // The acknowledgement is loaded as a URL, and the answer arrives separately as evaluated
        // JavaScript, which call returns.
        assertEquals(TopScreen.ACK, shadowOf(top.getmWidgetWebView()).getLastLoadedUrl());
        assertTrue(js.startsWith("page.cb("));
    }

    @Test
    public void unregisteredBridgeHostIsRefused() throws Exception {
        // An unknown host is still acknowledged, but no JavaScript answer is evaluated, so js is
        // null.
        String js = TopScreen.call(top, "com.example.unknown/get?callback=cb");
        assertEquals(TopScreen.ACK, shadowOf(top.getmWidgetWebView()).getLastLoadedUrl());
        assertNull(js);
    }

    /** Keeps whether the app turned on remote debugging of its web views. */
    @Implements(WebView.class)
    public static class RemoteDebugging extends ShadowWebView {
        /**
         * Starts false and changes only when the app calls setWebContentsDebuggingEnabled while
         * this shadow is active.
         */
        static boolean on;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            on = enabled;
        }
    }

    @Test
    @Config(shadows = RemoteDebugging.class)
    public void releaseTabIsNotDebuggableAndRefusesBadCertificateUnasked() throws Exception {
        // The launch in setUp has already run, so false means the app never enabled debugging.
        assertFalse(RemoteDebugging.on);

        // With ssl_security_warning set to 0 the user is not asked, so the handler must be
        // cancelled outright.
        TopScreen.useProfile(top, "ssl_security_warning", "0");
        SdeUiWidgetWebView tab = top.getmWidgetWebView();
        // A one-element array, so the anonymous handler can record the answer it got.
        String[] answer = new String[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answer[0] = "proceed"; }
            @Override public void cancel() { answer[0] = "cancel"; }
        };
        // Calls the app's WebViewClient as the WebView would for an untrusted certificate; the
        // certificate object is null.
        shadowOf(tab).getWebViewClient().onReceivedSslError(tab, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://127.0.0.1/"));
        assertEquals("cancel", answer[0]);
    }

    @Test
    public void linkMenuOpensTheLinkInANewTab() {
        SdeUiWidgetWebView tab = top.getmWidgetWebView();
        // Makes the tab report that the press landed on an anchor with this URL.
        shadowOf(tab).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.ANCHOR_TYPE, "http://127.0.0.1:8080/b.html"));
        tab.showContextMenu(); // what a long press on the link leads to
        TopScreen.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // "Open in new tab"
        TopScreen.settle();
        // The link opened in a second tab, which is now current.
        assertEquals(2, top.mWidgetManager.getWidgetList().size());
        assertEquals("http://127.0.0.1:8080/b.html", shadowOf(top.getmWidgetWebView()).getLastLoadedUrl());
    }

    @Test
    public void addressBarLoadsAllowedUrlAndRefusesOthers() {
        SdeUiCustomEditText bar = top.findViewById(R.id.edit_uritext);
        bar.setText("http://127.0.0.1:8080/page.html");
        // Masking the IME options leaves only the action id, which is what the keyboard's key
        // would send.
        bar.onEditorAction(bar.getImeOptions() & EditorInfo.IME_MASK_ACTION); // the keyboard's action key
        assertEquals("http://127.0.0.1:8080/page.html", shadowOf(top.getmWidgetWebView()).getLastLoadedUrl());

        bar.setText("http://example.com/");
        // For a URL the app does not allow, the load is expected not to happen, so the last loaded
        // URL stays something else.
        bar.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNotEquals("http://example.com/", shadowOf(top.getmWidgetWebView()).getLastLoadedUrl());
    }

    @Test
    public void interruptedPagePermissionRequestIsDenied() {
        // The anonymous request records whether the app granted or denied it.
        String[] answer = {null};
        PermissionRequest camera = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("file:///android_asset/start.html"); }
            public String[] getResources() { return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answer[0] = "grant"; }
            public void deny() { answer[0] = "deny"; }
        };
        // Asks the user first; the positive button leads the app to request the camera permission,
        // leaving one pending request.
        top.requestPermissionsForPage(camera);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TopScreen.settle();
        // the system interrupts the request: empty permission and result arrays
        top.onRequestPermissionsResult(top.mPendingRequests.keyAt(0), new String[0], new int[0]);
        TopScreen.settle();
        // With no grant in the arrays, the app must deny the page instead of leaving it waiting.
        assertEquals("deny", answer[0]);
    }
}
