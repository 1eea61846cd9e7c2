/*
 * Drives the operation-log bridge through a top screen launched by TopScreen, then reads every
 * file in SBrowser/OperationTran under the app's external documents folder. It checks that one
 * logged line carries the contents id, the user id and the decoded detail text.
 */
package com.zenlabex.jp.sde4sd.commons.logoperation;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class)
public class SdeLogOperationTest {

    @Test
    public void writesThePagesLineToTheOperationLog() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        TopScreen.call(top, "com.zenlabex.jp.sde4sd.commons.logoperation.SdeLogOperation/logoperation?userid=u7&contentsid=c7&logdetail=opened%20manual");
        File dir = new File(top.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "SBrowser/OperationTran");
        String log = "";
        // The log can appear after the call returns, so the folder is reread every 20 ms, up to
        // 1000 times (about 20 s), until the URL-decoded "opened manual" shows up.
        for (int i = 0; i < 1000 && !log.contains("opened manual"); i++) {
            Thread.sleep(20);
            // Reset on each round so that files read in an earlier round are not counted twice.
            log = "";
            File[] files = dir.listFiles();
            // listFiles gives null while the folder does not exist yet; the empty array keeps the
            // loop polling instead of failing.
            for (File f : files == null ? new File[0] : files) {
                log += new String(Files.readAllBytes(f.toPath()), "UTF-8");
            }
        }
        // (?s) lets . match line breaks, so the match holds across concatenated files, but it
        // still requires "CO ", then c7, then u7, then the detail, in that order.
        assertTrue(log, log.matches("(?s).*CO .*c7.*u7.*opened manual.*"));
    }
}
