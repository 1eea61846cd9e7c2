/*
 * Checks, under Robolectric, that parsing the app's bundled configuration succeeds and yields
 * operation-log settings with output on, the expected space-separated field format, and transition
 * and tap-button levels of 1, and that one operation record can then be written.
 */
package com.zenlabex.jp.sbrowser4android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The log settings of the shipped assets/Config.zip. */
@RunWith(RobolectricTestRunner.class)
public class SdeCmnLogParserTest {

    @Test
    public void shippedConfigTurnsTheOperationLogOn() {
        // parseConfig reports success as true, and the operation-log settings are read only after
        // it has run.
        assertTrue(SdeCmnLogParser.parseConfig(RuntimeEnvironment.getApplication()));
        SdeLogInfo info = SdeCmnLogParser.getOperationLogInfo();
        assertTrue(info.isLosOutput);
        assertEquals("DATE KIND PROCESS_ID CONTENTS_ID VERSION DEVICE_ID LOCATION USER MACHINE_NAME DATA", info.format);
        assertEquals(1, info.transition);
        assertEquals(1, info.tapBtn);
        assertTrue(SdeCmnLogOperation.outputOperation(RuntimeEnvironment.getApplication(), "start", "SB", "-", "user"));
    }
}
