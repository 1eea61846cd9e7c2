/*
 * Tests the push bridge under Robolectric by navigating the top screen's tab to a URL under BRIDGE
 * and reading the JavaScript callback the page gets back. One test hands a message straight to the
 * declared messaging service, then checks the posted notification and what pullmessages returns.
 * Two tests check initializeapp with and without Firebase ids, and one drives the permission
 * screen through a recreation. setUp has to run first: it installs the key store provider, grants
 * the notification permission and opens the screen that call() navigates.
 */
package com.zenlabex.jp.sde4sd.commons.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;
import com.zenlabex.jp.sbrowser4android.pub.device.SdeDevPushListenerServicePub;
import com.zenlabex.jp.stub.keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** The push bridge (SdePush) as a page calls it, and a message as FCM hands it to the declared service. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SdeDataApplication.class)
public class SdePushTest {
    /**
     * Prefix of every bridge URL; call() appends the method and query, e.g.
     * "pullmessages?callback=cb".
     */
    private static final String BRIDGE = "com.zenlabex.jp.sde4sd.commons.push.sdepush/";
    private final Application app = RuntimeEnvironment.getApplication();
    private SdeCntlTopActivityPub top;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        // Notifications need this runtime permission on SDK 35, and the first test reads the
        // notification the service posts.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        top = TopScreen.launch();
    }

    @Test
    public void deliveredMessageShowsNotificationAndComesBackFromPullMessages() throws Exception {
        Bundle b = new Bundle();
        b.putString("k", "v");
        // A bundle with "gcm.n.e" set to "1" is read by RemoteMessage as a notification message,
        // and the gcm.n.title and gcm.n.body keys become its title and body. "k" stays a plain
        // data pair, so only {"k":"v"} shows up under data below.
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "Title");
        b.putString("gcm.n.body", "Body");
        // setupService creates the service, and the message goes straight to onMessageReceived, as
        // FCM would deliver it.
        Robolectric.setupService(SdeDevPushListenerServicePub.class).onMessageReceived(new RemoteMessage(b));

        // Index 0 because this single message should leave exactly one notification.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        // The answer is the status object, then one single-quoted string holding the JSON array of
        // queued messages.
        assertEquals("cb({'status':'status.OK','errormsg':''},"
                + "'[{\"notification\":{\"title\":\"Title\",\"body\":\"Body\"},\"data\":{\"k\":\"v\"}}]')",
                call("pullmessages?callback=cb"));
    }

    @Test
    public void initializeAppWithoutIdsAnswersNG() throws Exception {
        // Without projectid, appid_android and apikey the call answers NG and no FirebaseApp gets
        // created.
        assertEquals("cb({'status':'status.NG','errormsg':''},'')", call("initializeapp?callback=cb"));
        assertTrue(FirebaseApp.getApps(app).isEmpty());
    }

    @Test
    public void initializeAppWithIdsInitializesFirebase() throws Exception {
        // The token itself comes from Google's servers, which are not reachable here: status.NG.
        assertEquals("cb({'status':'status.NG','errormsg':''},'')",
                call("initializeapp?callback=cb&projectid=p1&appid_android=1:1:android:1&apikey=k1"));
        // The ids still reach the FirebaseApp options, and the api key is stored, even though the
        // answer is NG.
        assertEquals("p1", FirebaseApp.getInstance().getOptions().getProjectId());
        assertEquals("k1", FirebaseSharedPreferences.read(app).getApiKey());
    }

    @Test
    public void permissionScreenRecreatedWhileAskingStillAnswersAndEnds() {
        List<String[]> answers = new ArrayList<>();
        // registerCallback gives a key that travels in the intent; answers collects each
        // permission array the screen reports back.
        Intent intent = new Intent(app, PermissionRequestActivity.class)
                .putExtra(PermissionRequest.INTENT_CALLBACK_KEY, PermissionRequestActivity.registerCallback(answers::add))
                .putExtra(PermissionRequest.INTENT_PERMISSIONS, new String[] {Manifest.permission.CAMERA});
        // setup runs the screen through create, start and resume, where it asks for the
        // permission; the request code is kept so the result can be delivered later.
        ActivityController<PermissionRequestActivity> screen = Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        screen.recreate(); // the device turned while the system's dialog shows
        // Recreating the screen alone must not send an answer.
        assertTrue(answers.isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The result goes to the recreated instance, which has to answer in place of the one that
        // asked.
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Runs whatever the screen posted to the main looper, so the answer and the finish have
        // happened before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, answers.get(0));
        assertTrue(screen.get().isFinishing());
    }

    /** A bridge navigation of the tab; returns the JavaScript callback it leads to. */
    private String call(String pathAndQuery) throws InterruptedException {
        TopScreen.call(top, BRIDGE + pathAndQuery);
        return TopScreen.awaitCallback(top, "cb");
    }
}
