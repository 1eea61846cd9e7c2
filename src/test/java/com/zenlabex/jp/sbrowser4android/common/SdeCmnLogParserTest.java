/*
 * Checks that the shipped config parses into operation-log settings, and that an operation-log
 * line reaches external storage once storage permission is granted. Both tests parse the config
 * first so the operation-log settings are loaded before anything is written. The second test pins
 * the API level to 28 and puts it back afterwards, because the SDK level is static and shared by
 * every test that follows.
 */
package com.zenlabex.jp.sbrowser4android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The log settings of the shipped assets/Config.zip, and the operation log written with them. */
@RunWith(RobolectricTestRunner.class)
public class SdeCmnLogParserTest {

    @Test
    public void shippedConfigTurnsTheOperationLogOn() {
        // A true result is needed first: the operation-log info read next comes from this parse.
        assertTrue(SdeCmnLogParser.parseConfig(RuntimeEnvironment.getApplication()));
        SdeLogInfo info = SdeCmnLogParser.getOperationLogInfo();
        assertTrue(info.isLogOutput);
        // The format is the space-separated list of fields that each operation-log line is built
        // from.
        assertEquals("DATE KIND PROCESS_ID CONTENTS_ID VERSION DEVICE_ID LOCATION USER MACHINE_NAME DATA", info.format);
        assertEquals(1, info.transition);
        assertEquals(1, info.tapBtn);
        assertTrue(SdeCmnLogOperation.outputOperation(RuntimeEnvironment.getApplication(), "start", "SB", "-", "user"));
    }

    @Test
    public void operationLogIsWrittenOnceStorageIsGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(SdeCmnLogParser.parseConfig(app));
        int sdk = Build.VERSION.SDK_INT;
        // The real value is saved just above so the finally block can restore it whether or not
        // the assertions pass.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28); // up to API 28 the log needs storage permission
        try {
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // With the permission denied this call is made only to show that a denied attempt does
            // not stop later logging; its result is not checked.
            SdeCmnLogOperation.outputOperation(app, "denied", "SB", "-", "user");
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            SdeCmnLogOperation.outputOperation(app, "granted", "SB", "-", "user");
            File dir = new File(Environment.getExternalStorageDirectory(), "SBrowser/OperationTran");
            String log = "";
            // The file is written asynchronously, so the directory is polled up to 150 times at 20
            // ms each, about 3 seconds. Each pass keeps only the text of the last file listed, and
            // the loop stops as soon as that text contains "granted".
            for (int i = 0; i < 150 && !log.contains("granted"); i++) {
                Thread.sleep(20);
                File[] files = dir.listFiles();
                // The directory may not exist yet, and listFiles then returns null, so an empty
                // array is used in its place.
                for (File f : files == null ? new File[0] : files) {
                    log = new String(Files.readAllBytes(f.toPath()), "UTF-8");
                }
            }
            // Passing the log text as the assertion message means a failure shows what was
            // actually written.
            assertTrue(log, log.contains(" granted"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
