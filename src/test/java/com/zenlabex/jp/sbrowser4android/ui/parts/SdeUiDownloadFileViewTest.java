/*
 * Drives downloads through the download entry points of SdeUiWidgetWebView, against a local HTTP
 * server that TopScreen starts before each test and stops after it. The first test follows a PDF
 * from onDownloadStart to a file in the app's download folder, then to a VIEW intent on a provider
 * URI, then to the download list opened from the menu. The second checks that an enabled extension
 * white list stops both the normal path and the blob bridge. The third checks the Authorization
 * header sent with a stored host credential.
 */
package com.zenlabex.jp.sbrowser4android.ui.parts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.control.SdeCntlTopActivity;
import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlDlFileListActivityPub;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A page's download from a local HTTP server, then the file list from the top screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SdeUiDownloadFileViewTest {

    /**
     * Served as the response body and expected back byte for byte in the saved file; its length is
     * also passed as the content length.
     */
    private static final byte[] PDF = "%PDF-1.4 test".getBytes(StandardCharsets.US_ASCII);

    private String base;

    @Before
    public void serve() throws Exception {
        // The trailing slash lets each test append a path such as doc.pdf or auth/doc.pdf
        // directly.
        base = TopScreen.serve(null, PDF, "application/pdf") + "/";
    }

    @After
    public void stop() {
        // A delay of 0 closes the shared server at once, without waiting for open exchanges,
        // before the next test starts its own.
        TopScreen.server.stop(0);
    }

    /** Waits for the download thread and the UI work it posts. */
    private static Intent awaitViewer(SdeCntlTopActivityPub top) throws InterruptedException {
        // Up to 400 rounds of 50 ms, about 20 seconds, because the download runs on its own thread
        // and reaches the main looper only as posted work, which settle runs. Each started
        // activity that is not ACTION_VIEW is consumed by getNextStartedActivity and skipped.
        for (int i = 0; i < 400; i++) {
            TopScreen.settle();
            Intent started = shadowOf(top).getNextStartedActivity();
            if (started != null && Intent.ACTION_VIEW.equals(started.getAction())) {
                return started;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no viewer offered");
    }

    @Test
    public void downloadLandsInFileListAndOpensInViewer() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        // A viewer registered for VIEW, DEFAULT and application/pdf gives the app a handler to
        // start; without one the open ends in a dialog, which the last test waits for.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Pdf");
        shadowOf(top.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(top.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        SdeUiWidgetWebView page = top.getmWidgetWebView();
        // Arguments are URL, user agent, content disposition, MIME type and content length; the
        // disposition supplies the name the list shows later.
        page.onDownloadStart(base + "doc.pdf", "UA", "attachment; filename=\"doc.pdf\"", "application/pdf", PDF.length);
        Intent view = awaitViewer(top);
        assertEquals("application/pdf", view.getType());
        // The viewer gets a content URI under the download provider's authority rather than a file
        // path.
        assertEquals(SdeUiVarSpec.URI_AUTHORITY_CONTENT_PROVIDER_DOWNLOAD, view.getData().getAuthority());
        // Exactly one file lands in files/<download folder>, holding the served bytes unchanged.
        File[] saved = new File(top.getFilesDir(), SdeUiVarSpec.FOLDER_NAME_DOWNLOAD).listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(PDF, Files.readAllBytes(saved[0].toPath()));

        // Index 7 is the download list's position in the top screen's menu.
        TopScreen.tapMenu(top, 7);                   // download list
        SdeCntlDlFileListActivityPub list = TopScreen.started(SdeCntlDlFileListActivityPub.class).get();
        ListView rows = list.findViewById(R.id.filelist);
        assertEquals(1, rows.getCount());
        assertEquals("doc.pdf", ((TextView) rows.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // Tapping the row starts an intent with the same URI as the viewer intent offered right
        // after the download.
        assertEquals(view.getData(), shadowOf(list).getNextStartedActivity().getData());
    }

    @Test
    public void refusedExtensionIsNotDownloaded() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        // With the white list switched on in the profile, the .exe request is refused.
        TopScreen.useProfile(top, "extension_white_list_setting", "1");

        top.getmWidgetWebView().onDownloadStart(base + "tool.exe", "UA", null, "application/octet-stream", PDF.length);
        // Nothing is started here to wait for, so a fixed sleep gives the download thread time to
        // refuse before settle runs the posted toast.
        Thread.sleep(200);
        TopScreen.settle();

        assertEquals(top.getString(R.string.error_download_file), ShadowToast.getTextOfLatestToast());
        // a page's script calls the blob bridge itself
        top.getmWidgetWebView().getBase64FromBlobData("data:application/octet-stream;base64,TVo=", "blob:" + base + "1",
                "attachment; filename=\"tool.exe\"", "application/octet-stream");
        File folder = new File(top.getFilesDir(), SdeUiVarSpec.FOLDER_NAME_DOWNLOAD);
        // Either the folder was never created or it is empty: neither the normal path nor the blob
        // bridge saved tool.exe.
        assertTrue(!folder.exists() || folder.list().length == 0);
    }

    @Test
    public void downloadSendsTheStoredBasicAuthOfItsHost() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        String[] sent = new String[1];
        // Records the Authorization header of the request under /auth/ and serves the PDF; the
        // one-element array lets the lambda write the value back.
        TopScreen.server.createContext("/auth/", ex -> {
            sent[0] = ex.getRequestHeaders().getFirst("Authorization");
            ex.sendResponseHeaders(200, PDF.length);
            ex.getResponseBody().write(PDF);
            ex.close();
        });
        // stored as the HTTP-auth dialog stores it; over 57 bytes, so Base64.DEFAULT breaks the line
        byte[] credentials = "a.rather.long.user.name@example.com:a-long-password-0123456789".getBytes(StandardCharsets.UTF_8);
        SdeCntlTopActivity.BasicAuthInfo info = new SdeCntlTopActivity.BasicAuthInfo();
        info.setName("127.0.0.1");
        // The name is the download URL's host, so the credential applies. The value uses DEFAULT
        // encoding with its line break, while the check below expects the header to carry the
        // NO_WRAP encoding of the same bytes.
        info.setValue(Base64.encodeToString(credentials, Base64.DEFAULT));
        top.getmAuthList().add(info);

        top.getmWidgetWebView().onDownloadStart(base + "auth/doc.pdf", "UA", null, "application/pdf", PDF.length);
        // Stops when a dialog shows or after about 20 seconds, so the request has reached the
        // handler before sent[0] is read.
        for (int i = 0; i < 400 && ShadowDialog.getLatestDialog() == null; i++) { // the open ends the download (no viewer here)
            Thread.sleep(50);
            TopScreen.settle();
        }
        assertEquals("Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP), sent[0]);
    }
}
