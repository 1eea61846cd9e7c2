/*
 * Sends a local PDF to the SdeUiPdfViewPub bridge call and checks the answer the page gets. When
 * rendering fails under Robolectric, no view may be added over the page. The test then checks that
 * a restart removes a file left under the cache's pdfview folder.
 */
package com.zenlabex.jp.sbrowser4android.pub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.common.SdeCmnSettingManagerPub;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;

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
    public void localPdfGoesToTheRendererAndTemporaryFilesGoOnRestart() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        File pdf = new File(top.getFilesDir(), "doc.pdf");
        // A minimal one-page PDF (catalog, page tree and a single page) written as ASCII so the
        // bytes are exact.
        Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>endobj\n"
                + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes("US-ASCII"));
        // The child count before the call; a failed render must leave it unchanged.
        int views = top.getmWidgetWebView().mWidgetLayout.getChildCount();
        String js = TopScreen.call(top, "com.zenlabex.jp.sbrowser4android.pub.ui.SdeUiPdfViewPub/setUrl?callback=cb&url=file%3A%2F%2F" + pdf.getPath());
        // Robolectric's ParcelFileDescriptor cannot hand PdfRenderer its descriptor, so the renderer fails here and the
        // page gets the failure; on a device the pages are shown over the page and the answer is status.OK
        assertEquals("cb({\"errormsg\":\"PDFを表示できませんでした。\",\"status\":\"status.NG\"})", js);
        assertEquals(views, top.getmWidgetWebView().mWidgetLayout.getChildCount());

        // A file placed by hand where the viewer keeps its temporary files, so the restart has
        // something to remove.
        File stale = new File(top.getCacheDir(), "pdfview/pdf1.pdf");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[] {1});
        SdeCmnSettingManagerPub.restart();
        assertFalse(stale.exists());
    }
}
