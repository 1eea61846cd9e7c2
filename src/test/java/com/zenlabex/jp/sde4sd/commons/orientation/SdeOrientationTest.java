/*
 * Asks the orientation bridge for portrait through the top screen and checks both the JavaScript
 * callback it returns and the orientation the activity now requests.
 */
package com.zenlabex.jp.sde4sd.commons.orientation;

import static org.junit.Assert.assertEquals;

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
public class SdeOrientationTest {

    @Test
    public void portraitFixesTheTopScreen() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        String js = TopScreen.call(top, "com.zenlabex.jp.sde4sd.commons.orientation.SdeOrientation/setOrientation?orientation=portrait&callback=cb");
        // The callback gets a status object with an empty errormsg, and an empty string as its
        // second argument.
        assertEquals("cb({\"errormsg\":\"\",\"status\":\"status.OK\"},'')", js);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, top.getRequestedOrientation());
    }
}
