/*
 * Checks that the application ends itself when it comes back to the foreground after staying in
 * the background longer than the profile allows. The test sets a one-minute limit and calls the
 * background hook. It then moves the stored background time back two minutes by reflection and
 * calls the foreground hook. Finally it expects the screen-off reason in SdeCntlActivity's static
 * field and an all_end broadcast among those the application sent.
 */
package com.zenlabex.jp.sbrowser4android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLaunchMonitor.DisableLaunchReason;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnSecurityProfileParser;
import com.zenlabex.jp.sbrowser4android.control.SdeCntlActivity;
import com.zenlabex.jp.sbrowser4android.control.TopScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Calendar;

/** The app in the background for longer than the profile's screenoff_timeout (minutes). */
@RunWith(RobolectricTestRunner.class)
public class SdeDataApplicationTimeoutTest {

    @Test
    public void backgroundLongerThanProfileMinutesEndsTheApp() throws Exception {
        SdeDataApplication app = (SdeDataApplication) RuntimeEnvironment.getApplication();
        TopScreen.useProfile(app, "screenoff_timeout", "1");
        // The parser is built after useProfile so that it reads the one-minute profile.
        app.setSecurityProfileParser(new SdeCmnSecurityProfileParser(app));
        // reason_ is static, so it is cleared to keep a value left by an earlier test from passing
        // the check below.
        SdeCntlActivity.reason_ = null;

        // ProcessLifecycleOwner's ON_STOP / ON_START (androidx.startup does not run under Robolectric)
        app.onMoveToBackground();
        Field offTime = SdeDataApplication.class.getDeclaredField("offTime");
        offTime.setAccessible(true);
        ((Calendar) offTime.get(app)).add(Calendar.MINUTE, -2); // two minutes ago, on the wall clock it reads
        app.onMoveToForeground();
        // Runs whatever the foreground hook posted to the main looper, so the reason and the
        // broadcast are in place before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(DisableLaunchReason.MSG_REASON_SCREENOFF_TIMEOUT, SdeCntlActivity.reason_);
        // Any matching broadcast sets the flag, wherever it falls in the list.
        boolean allEnd = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            allEnd |= "com.zenlabex.jp.sbrowser4android.all_end".equals(i.getAction());
        }
        assertTrue(allEnd);
    }
}
