package com.zenlabex.jp.sbrowser4android.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.PageAnswers;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.data.SdeDataManager;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** offline.* hosts as a page calls them: files saved from the network, then served. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class, shadows = PageAnswers.class)
public class SdeOfflineFileManagerTest {
    private static final byte[] BODY = "<config/>".getBytes(StandardCharsets.UTF_8);
    private SdeCntlTopActivityPub top;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Only /c.xml answers 200; any other path gets 404, which the failing save below relies
        // on.
        url = TopScreen.serve("/c.xml", BODY, null) + "/c.xml";
        top = TopScreen.launch();
    }

    @Test
    public void savedContentsFileIsServedAsOfflineUrl() throws Exception {
        TopScreen.call(top, "offline.contentsfile/save?name=app%2Findex.html&callback=s&url=" + url);
        assertEquals("0", PageAnswers.answer("s"));
        SdeUiWidgetWebView tab = top.getmWidgetWebView();
        assertArrayEquals(BODY, IOUtils.toByteArray(shadowOf(tab).getWebViewClient()
                .shouldInterceptRequest(tab, "offline:///app/index.html").getData()));
        Files.write(new File(top.getFilesDir(), "secret.txt").toPath(), BODY); // outside the contents folder
        // A path climbing out of the contents folder gets no response, even though the file
        // exists.
        assertNull(shadowOf(tab).getWebViewClient().shouldInterceptRequest(tab, "offline:///../../secret.txt"));

        // The added x makes the path /c.xmlx, which gets a 404, so the save answers 1.
        TopScreen.call(top, "offline.contentsfile/save?name=b.html&callback=f&url=" + url + "x");
        assertEquals("1", PageAnswers.answer("f"));
    }

    @Test
    public void savedConfigFeedsTheDataSetOffline() throws Exception {
        TopScreen.call(top, "offline.configfile/save?callback=s&url=" + url);
        assertEquals("0", PageAnswers.answer("s"));
        // With the server stopped, the data set below can only come from the saved config.
        TopScreen.server.stop(0);
        TopScreen.call(top, "sdk.control/setonline?mode=offline");
        TopScreen.call(top, "data.download/set?name=sde_smt_sdk_config&url=" + url);
        assertArrayEquals(BODY, SdeDataManager.getDataSet("sde_smt_sdk_config").get(0));
    }

    @Test
    public void versionIsKeptPerName() throws Exception {
        TopScreen.call(top, "offline.filemanager/set?name=app&version=1.2&callback=v");
        assertEquals("0", PageAnswers.answer("v"));
        TopScreen.call(top, "offline.filemanager/get?name=app&callback=g");
        // The version comes back quoted, as a JavaScript string literal.
        assertEquals("'1.2'", PageAnswers.answer("g"));
    }
}
