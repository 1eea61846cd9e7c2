/*
 * Calls the default-browser bridge with URL-encoded targets. An https URL gets an OK callback and
 * a VIEW intent on the decoded URL. An ftp URL, or no url parameter at all, gets the NG callback
 * with the same message and starts nothing.
 */
package com.zenlabex.jp.sde4sd.commons.defaultbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class)
public class SdeDefaultBrowserTest {
    /**
     * The prefix ends in url= so each call appends an encoded target; replacing that tail drops
     * the url parameter entirely.
     */
    private static final String M = "com.zenlabex.jp.sde4sd.commons.defaultbrowser.SdeDefaultBrowser/open?callback=cb&url=";

    @Test
    public void opensHttpUrlsInTheBrowserAndRefusesOthers() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        // Activities started during launch are cleared, so the next one read is the bridge's own.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertEquals("cb({\"status\":\"status.OK\"})", TopScreen.call(top, M + "https%3A%2F%2F127.0.0.1%2Fdoc"));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://127.0.0.1/doc", view.getDataString());

        assertEquals("cb({\"errormsg\":\"指定されたパラメータがURL形式ではありません。\",\"status\":\"status.NG\"})",
                TopScreen.call(top, M + "ftp%3A%2F%2F127.0.0.1%2Fdoc"));
        // The ftp refusal must leave no started activity behind.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // No url at all is refused the same way, not lost in an exception.
        assertEquals("nourl({\"errormsg\":\"指定されたパラメータがURL形式ではありません。\",\"status\":\"status.NG\"})",
                TopScreen.call(top, M.replace("callback=cb&url=", "callback=nourl")));
    }
}
