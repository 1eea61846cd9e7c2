/*
 * Writes a two-page PDF with PDFBox and asks the bridge's PDF view to show it by file URL. It
 * checks the rendered pages, the error callback for a missing file, and that a restart removes a
 * leftover file from the view's cache folder. The view is expected as a new child of the tab's
 * layout, holding a list with one image per page.
 */
package com.zenlabex.jp.sbrowser4android.pub.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.common.SdeCmnSettingManagerPub;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class)
public class SdeUiPdfViewPubTest {
    private static final String M = "com.zenlabex.jp.sbrowser4android.pub.ui.SdeUiPdfViewPub/setUrl?callback=cb&url=file%3A%2F%2F";

    @Test
    public void localPdfShowsItsPagesAndTemporaryFilesGoOnRestart() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        File pdf = new File(top.getFilesDir(), "doc.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int i = 1; i <= 2; i++) { // 200x100 and 200x200 points, the lower left quarter red
                PDPage page = new PDPage(new PDRectangle(200, 100 * i));
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.setNonStrokingColor(java.awt.Color.RED);
                    content.addRect(0, 0, 100, 50 * i);
                    content.fill();
                }
            }
            doc.save(pdf);
        }
        ViewGroup layout = top.getmWidgetWebView().mWidgetLayout;
        // Counted before the call, so this count is the index of the first child the view adds.
        int views = layout.getChildCount();
        assertEquals("cb({\"errormsg\":\"\",\"status\":\"status.OK\"})", TopScreen.call(top, M + pdf.getPath()));
        ListView list = (ListView) ((ViewGroup) layout.getChildAt(views)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 1; i <= 2; i++) {
            Bitmap page = ((BitmapDrawable) ((ImageView) list.getAdapter().getView(i - 1, null, list)).getDrawable()).getBitmap();
            int w = page.getWidth(), h = page.getHeight();
            // Page i is 200 by 100·i points, so at any render scale its height is width·i/2: half
            // the width for page 1, the full width for page 2.
            assertEquals(w * i / 2, h);
            // PDF y grows upward but bitmap rows grow downward, so the red lower-left quarter is
            // sampled at a quarter of the width and three quarters of the height.
            assertEquals(Color.RED, page.getPixel(w / 4, h * 3 / 4));
            assertEquals(Color.WHITE, page.getPixel(w * 3 / 4, h / 4));
        }
        assertEquals("cb({\"errormsg\":\"PDFを表示できませんでした。\",\"status\":\"status.NG\"})",
                TopScreen.call(top, M + pdf.getPath() + ".missing"));

        // A file in the pdfview cache folder that the restart must delete.
        File stale = new File(top.getCacheDir(), "pdfview/pdf1.pdf");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[] {1});
        SdeCmnSettingManagerPub.restart();
        assertFalse(stale.exists());
    }
}
