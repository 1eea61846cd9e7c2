/*
 * Launches the top screen and calls the in-app review bridge's show method as a page would. With
 * the review service failing, the bridge must answer status NG with the service's error code in
 * errormsg.
 */
package com.zenlabex.jp.sde4sd.commons.inappreview;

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
public class SdeInAppReviewTest {

    @Test
    public void showReachesPlayReview() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        // TopScreen.call returns the JavaScript the bridge answers with, wrapped in the callback
        // name given in the URL.
        String js = TopScreen.call(top, "com.zenlabex.jp.sde4sd.commons.inappreview.SdeInAppReview/show?callback=cb");
        // no Play Store here: the review service answers PLAY_STORE_NOT_FOUND (-1), which the code reports as NG
        assertEquals("cb({\"errormsg\":\"-1\",\"status\":\"status.NG\"})", js);
    }
}
