/*
 * Exercises the trace logger, whose settings are static: the tag, the trace log info, the
 * file-output switch and the storage-permission flag. Logcat output works under the chosen tag
 * straight away, but a trace file appears only after log info with isLogOutput set is installed
 * and setFileOutput is called again. The second test follows the top screen's permission callback
 * and checks that the same log then lands in shared external storage. The teardown clears the log
 * info so one test's settings do not carry into the next.
 */
package com.zenlabex.jp.sbrowser4android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.zenlabex.jp.sbrowser4android.control.SdeCntlTopActivity;
import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdeCmnLogTraceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the app-specific documents folder; the first test expects it to stay absent until
     * the log settings ask for file output.
     */
    private final File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "SBrowser/Trace");

    @After
    public void tearDown() {
        SdeCmnLogTrace.setTraceLogInfo(null);
    }

    @Test
    public void logcatUnderAppTagAndFileOnlyWhenLogSettingsAsk() throws Exception {
        SdeCmnLogTrace.setTAG("SBrowserTest");
        SdeCmnLogTrace.setFileOutput(context);
        // The stack is captured here so that the expected message can use st[0]'s own line number,
        // for example "SdeCmnLogTraceTest#logcatUnderAppTagAndFileOnlyWhenLogSettingsAsk(112) IN".
        StackTraceElement[] st = new Throwable().getStackTrace();
        SdeCmnLogTrace.dIn(st);
        assertEquals("SdeCmnLogTraceTest#logcatUnderAppTagAndFileOnlyWhenLogSettingsAsk("
                + st[0].getLineNumber() + ") IN", ShadowLog.getLogsForTag("SBrowserTest").get(0).msg);
        // No trace log info has been set yet, so setFileOutput leaves file output off and creates
        // no directory.
        assertFalse(SdeCmnLogTrace.isOutPut());
        assertFalse(dir.exists());

        SdeLogInfo info = new SdeLogInfo();
        info.isLogOutput = true;
        info.baseName = "trace";
        SdeCmnLogTrace.setTraceLogInfo(info);
        // setFileOutput must be called again after the info is set; the earlier call had already
        // decided there was no file output.
        SdeCmnLogTrace.setFileOutput(context);
        // A null message is still written, as the text "null" after the level letter and the tag.
        SdeCmnLogTrace.e("Tag", null);
        File[] files = dir.listFiles();
        // A single e call must produce exactly one trace file.
        assertEquals(1, files.length);
        assertTrue(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains(" E Tag null"));
    }

    @Test
    @Config(application = SdeDataApplication.class)
    public void topScreenWritesTheLogToFileOnceStorageIsGranted() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        int sdk = Build.VERSION.SDK_INT;
        // API 28 is forced so the storage-permission path applies; the real value is restored in
        // finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28); // up to API 28 the log needs storage permission
        try {
            // This flag is static, so finally resets it to false to keep it from reaching other
            // tests.
            SdeCmnLogTrace.setNotHaveStoragePermission(true); // as onCreate does without the permission
            SdeLogInfo info = new SdeLogInfo();
            info.isLogOutput = true;
            info.baseName = "trace";
            SdeCmnLogTrace.setTraceLogInfo(info);
            SdeCmnLogTrace.setFileOutput(top);
            // Handing a granted result for REQUEST_STORAGE to the activity is what should turn
            // file logging back on.
            top.onRequestPermissionsResult(SdeCntlTopActivity.REQUEST_STORAGE,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
            SdeCmnLogTrace.e("Tag", null);
            // Once permission is granted the file goes to shared external storage under
            // SBrowser/Trace, not to the app-specific folder the other test checks.
            File[] files = new File(Environment.getExternalStorageDirectory(), "SBrowser/Trace").listFiles();
            assertEquals(1, files.length);
            assertTrue(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains(" E Tag null"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            SdeCmnLogTrace.setNotHaveStoragePermission(false);
        }
    }
}
