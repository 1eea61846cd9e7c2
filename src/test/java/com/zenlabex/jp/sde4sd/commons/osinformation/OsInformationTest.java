/*
 * Calls the OS-information bridge and checks the callback prefix, the OS name and release, and the
 * reported display width against the activity's own window metrics.
 */
package com.zenlabex.jp.sde4sd.commons.osinformation;

import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class)
public class OsInformationTest {

    @Test
    public void reportsOsAndDisplay() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        String js = TopScreen.call(top, "com.zenlabex.jp.sde4sd.commons.osinformation.OsInformation/getOsInformation?callback=cb");
        // The width is read from the same current window metrics, so the expected value follows
        // whatever screen Robolectric configures.
        int width = top.getWindowManager().getCurrentWindowMetrics().getBounds().width();
        // The status object here uses single quotes, unlike the orientation and QR-code callbacks,
        // so the exact prefix is matched.
        assertTrue(js, js.startsWith("cb({'status':'status.OK','errormsg':''},"));
        assertTrue(js, js.contains("\"os_info\":\"Android\",\"os_ver\":\"" + Build.VERSION.RELEASE + "\""));
        // The bridge reports the width as a float, so a width of 320 must appear as 320.0.
        assertTrue(js, js.contains("\"display_width\":" + (float) width));
    }
}
