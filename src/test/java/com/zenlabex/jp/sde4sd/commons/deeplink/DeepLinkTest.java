/*
 * Opens the top screen with a VIEW intent on a deep link. Checks that target top with a content
 * path loads that page from the app's assets. Also checks that getDeepLinkData hands the page the
 * link's param value together with the full link.
 */
package com.zenlabex.jp.sde4sd.commons.deeplink;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class)
public class DeepLinkTest {

    @Test
    public void pageGetsTheDeepLinkTheAppWasOpenedWith() throws Exception {
        String link = "sbrowser4android://app/deeplink?target=top&content=/linked.html&param=a'b";
        SdeCntlTopActivityPub top = TopScreen.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals("file:///android_asset/linked.html", top.getmWidgetWebView().getUrl());
        String js = TopScreen.call(top, "com.zenlabex.jp.sde4sd.commons.deeplink.DeepLink/getDeepLinkData?callback=cb");
        // The single quote is escaped with a backslash in both the param and fullpath, because the
        // JSON reaches the callback inside a single-quoted JavaScript string.
        assertEquals("cb({'status':'status.OK','errormsg':''},'{\"param\":\"a\\'b\",\"fullpath\":\"" + link.replace("'", "\\'") + "\"}')", js);
    }
}
