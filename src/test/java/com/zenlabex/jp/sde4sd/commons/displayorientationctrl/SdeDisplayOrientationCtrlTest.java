/*
 * Checks the display orientation bridge. A known orientations value changes the requested
 * orientation; an unknown one is refused and leaves it as it was.
 */
package com.zenlabex.jp.sde4sd.commons.displayorientationctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class)
public class SdeDisplayOrientationCtrlTest {
    private static final String M = "com.zenlabex.jp.sde4sd.commons.displayorientationctrl.SdeDisplayOrientationCtrl/setSupportedOrientations?callback=cb&orientations=";

    @Test
    public void setsSupportedOrientationsAndRefusesUnknownValues() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        // Value 5 is expected to give SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
        assertTrue(TopScreen.call(top, M + "5").contains("status.OK"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, top.getRequestedOrientation());
        // Value 9 is rejected with the invalid orientations message, and the next line checks the
        // earlier setting still holds.
        assertTrue(TopScreen.call(top, M + "9").contains("orientationsの設定値が不正です。"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, top.getRequestedOrientation());
    }
}
