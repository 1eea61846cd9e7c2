/*
 * Delivers a push message that carries only data to SdeDevPushListenerServicePub and checks what
 * follows. No notification may be posted by the app. The message must still be queued in
 * PushMessageQueue, with a null notification and its data intact. The test runs at SDK 35 with
 * SdeDataApplication as the application.
 */
package com.zenlabex.jp.sbrowser4android.pub.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sde4sd.commons.push.PushMessage;
import com.zenlabex.jp.sde4sd.commons.push.PushMessageQueue;
import com.zenlabex.jp.stub.keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SdeDataApplication.class)
public class SdeDevPushListenerServicePubTest {

    @Test
    public void dataOnlyMessageIsQueuedWithoutNotification() {
        // The stub key store provider is installed before setupService creates the service in the
        // next step.
        AndroidKeyStoreProvider.install();
        Bundle b = new Bundle();
        b.putString("k", "v");
        // A RemoteMessage built from a bundle holding only the k key has no notification part, so
        // there is nothing to show.
        Robolectric.setupService(SdeDevPushListenerServicePub.class).onMessageReceived(new RemoteMessage(b));

        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // The first queued entry is the message just delivered; its data map must carry k with the
        // value v.
        PushMessage[] queued = PushMessageQueue.pullAll();
        assertNull(queued[0].notification);
        assertEquals("v", queued[0].data.get("k"));
    }
}
