/*
 * Checks that trace logging goes to logcat under the tag set with setTAG, and that it writes a
 * file in the app's documents folder only after setTraceLogInfo supplies settings with output on
 * and setFileOutput is called again.
 */
package com.zenlabex.jp.sbrowser4android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdeCmnLogTraceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the folder that trace files land in, so checking that it does not exist proves there
     * was no file output.
     */
    private final File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "SBrowser/Trace");

    @After
    public void tearDown() {
        // Clears the static trace settings so that later tests start with file output off.
        SdeCmnLogTrace.setTraceLogInfo(null);
    }

    @Test
    public void logcatUnderAppTagAndFileOnlyWhenLogSettingsAsk() throws Exception {
        SdeCmnLogTrace.setTAG("SBrowserTest");
        SdeCmnLogTrace.setFileOutput(context);
        StackTraceElement[] st = new Throwable().getStackTrace();
        SdeCmnLogTrace.dIn(st);
        // The expected message is Class#method(line) IN, built from the caller's stack frame.
        // st[0] is this test method's frame at the Throwable's line, so both sides name the same
        // line.
        assertEquals("SdeCmnLogTraceTest#logcatUnderAppTagAndFileOnlyWhenLogSettingsAsk("
                + st[0].getLineNumber() + ") IN", ShadowLog.getLogsForTag("SBrowserTest").get(0).msg);
        assertFalse(SdeCmnLogTrace.isOutPut());
        assertFalse(dir.exists());

        // Settings with output on and a base name are what switch file output on at the next
        // setFileOutput.
        SdeLogInfo info = new SdeLogInfo();
        info.isLosOutput = true;
        info.baseName = "trace";
        SdeCmnLogTrace.setTraceLogInfo(info);
        SdeCmnLogTrace.setFileOutput(context);
        // A null message must not fail; the file line shows it as the text null after the level E
        // and the tag.
        SdeCmnLogTrace.e("Tag", null);
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains(" E Tag null"));
    }
}
