package com.zenlabex.jp.sde4sd.commons.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;
import com.zenlabex.jp.sbrowser4android.pub.device.SdeDevPushListenerServicePub;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;
import com.zenlabex.jp.stub.keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/** The push bridge (SdePush) as a page calls it, and a message as FCM hands it to the declared service. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SdeDataApplication.class)
public class SdePushTest {
    private static final String BRIDGE = "sde-smt-fw://com.zenlabex.jp.sde4sd.commons.push.sdepush/";
    private final Application app = RuntimeEnvironment.getApplication();
    private SdeUiWidgetWebView tab;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SdeCntlTopActivityPub top = Robolectric.buildActivity(SdeCntlTopActivityPub.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tab = top.getmWidgetWebView();
    }

    @Test
    public void deliveredMessageShowsNotificationAndComesBackFromPullMessages() throws Exception {
        Bundle b = new Bundle();
        b.putString("k", "v");
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "Title");
        b.putString("gcm.n.body", "Body");
        Robolectric.setupService(SdeDevPushListenerServicePub.class).onMessageReceived(new RemoteMessage(b));

        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("cb({'status':'status.OK','errormsg':''},"
                + "'[{\"notification\":{\"title\":\"Title\",\"body\":\"Body\"},\"data\":{\"k\":\"v\"}}]')",
                call("pullmessages?callback=cb"));
    }

    @Test
    public void initializeAppWithoutIdsAnswersNG() throws Exception {
        assertEquals("cb({'status':'status.NG','errormsg':''},'')", call("initializeapp?callback=cb"));
        assertTrue(FirebaseApp.getApps(app).isEmpty());
    }

    @Test
    public void initializeAppWithIdsInitializesFirebase() throws Exception {
        // The token itself comes from Google's servers, which are not reachable here: status.NG.
        assertEquals("cb({'status':'status.NG','errormsg':''},'')",
                call("initializeapp?callback=cb&projectid=p1&appid_android=1:1:android:1&apikey=k1"));
        assertEquals("p1", FirebaseApp.getInstance().getOptions().getProjectId());
        assertEquals("k1", FirebaseSharedPreferences.read(app).getApiKey());
    }

    /** A bridge navigation of the tab; returns the JavaScript callback it leads to. */
    private String call(String pathAndQuery) throws InterruptedException {
        shadowOf(tab).getWebViewClient().shouldOverrideUrlLoading(tab, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(BRIDGE + pathAndQuery); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        for (int i = 0; i < 1000 && shadowOf(tab).getLastEvaluatedJavascript() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(tab).getLastEvaluatedJavascript();
    }
}
