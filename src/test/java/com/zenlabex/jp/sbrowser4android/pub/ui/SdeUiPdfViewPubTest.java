package com.zenlabex.jp.sbrowser4android.pub.ui;

import static org.junit.Assert.assertEquals;

import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;
import com.zenlabex.jp.sde4sd.commons.FBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class)
public class SdeUiPdfViewPubTest {

    @Test
    public void showsALocalPdfOverThePage() throws Exception {
        SdeCntlTopActivityPub top = FBridge.launch();
        File pdf = new File(top.getFilesDir(), "doc.pdf");
        Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>endobj\n"
                + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes("US-ASCII"));
        int views = top.getmWidgetWebView().mWidgetLayout.getChildCount();
        String js = FBridge.call(top, "com.zenlabex.jp.sbrowser4android.pub.ui.SdeUiPdfViewPub/setUrl?callback=cb&url=file%3A%2F%2F" + pdf.getPath());
        assertEquals("?", js);
        assertEquals(views + 1, top.getmWidgetWebView().mWidgetLayout.getChildCount());
    }
}
