/*
 * Checks the foreground bridge. After a listener is registered, the top screen is taken through
 * pause, stop, start and resume. getCurrentState must then report foreground, and
 * unregisterListener must answer OK.
 */
package com.zenlabex.jp.sde4sd.commons.foreground;

import static org.junit.Assert.assertEquals;

import androidx.startup.InitializationProvider;

import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class)
public class SdeForegroundTest {
    private static final String M = "com.zenlabex.jp.sde4sd.commons.foreground.SdeForeground/";

    @Test
    public void reportsTheReturnToForeground() throws Exception {
        // started by the system before the app on a device (androidx.startup, which initialises ProcessLifecycleOwner)
        Robolectric.setupContentProvider(InitializationProvider.class, "com.zenlabex.jp.sbrowser4android.androidx-startup");
        SdeCntlTopActivityPub top = TopScreen.launch();
        // No callback parameter and no assertion: only the registration matters here, not its
        // answer.
        TopScreen.call(top, M + "registerListener");
        // Pause and stop take the only activity to the background, and settling lets posted
        // lifecycle work run before the restart.
        TopScreen.controller.pause().stop();
        TopScreen.settle();
        TopScreen.controller.start().resume();
        // The state is read after resume, so it must report the return to foreground, not the
        // background passed through.
        assertEquals("cb({\"errormsg\":\"\",\"status\":\"status.OK\"},{\"state\":\"foreground\"})",
                TopScreen.call(top, M + "getCurrentState?callback=cb"));
        assertEquals("cb({\"errormsg\":\"\",\"status\":\"status.OK\"})", TopScreen.call(top, M + "unregisterListener?callback=cb"));
    }
}
