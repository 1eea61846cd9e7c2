/*
 * Checks that the brightness bridge sets, steps and reads screen brightness. The values it reports
 * are on a gamma scale, while the window attribute gets the linear value.
 */
package com.zenlabex.jp.sde4sd.commons.brightness;

import static org.junit.Assert.assertEquals;

import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class)
public class SdeBrightnessTest {
    private static final String M = "com.zenlabex.jp.sde4sd.commons.brightness.SdeBrightness/";

    @Test
    public void setUpDownGetWorkOnTheGammaScale() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        assertEquals(0.5f, reported(TopScreen.call(top, M + "set?brightness=0.5&callback=cb")), 0.001f);
        // gamma 0.5 is a twelfth of the linear range on the window
        assertEquals(1 / 12f, top.getWindow().getAttributes().screenBrightness, 0.001f);
        // up and down step by 0.1: 0.5 goes to 0.6 and back to 0.5, and get then reports that last
        // value.
        assertEquals(0.6f, reported(TopScreen.call(top, M + "up?callback=cb")), 0.001f);
        assertEquals(0.5f, reported(TopScreen.call(top, M + "down?callback=cb")), 0.001f);
        assertEquals(0.5f, reported(TopScreen.call(top, M + "get?callback=cb")), 0.001f);
    }

    /**
     * Checks that the callback prefix matches exactly, then cuts it and the closing parenthesis
     * away, leaving the number the bridge reported.
     */
    private static float reported(String js) {
        String prefix = "cb({'status':'status.OK','errormsg':''},";
        assertEquals(prefix, js.substring(0, prefix.length()));
        // For "cb({'status':'status.OK','errormsg':''},0.5)" the text between the prefix and the
        // last character parses to 0.5.
        return Float.parseFloat(js.substring(prefix.length(), js.length() - 1));
    }
}
