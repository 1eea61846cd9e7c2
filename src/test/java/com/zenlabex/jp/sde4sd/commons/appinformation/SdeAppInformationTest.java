/*
 * Calls the app information bridge through the top screen as a page would. It checks the callback
 * text for the permission report and the version report, each passing a status object first and a
 * data object second.
 */
package com.zenlabex.jp.sde4sd.commons.appinformation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class)
public class SdeAppInformationTest {
    private static final String M = "com.zenlabex.jp.sde4sd.commons.appinformation.SdeAppInformation/";

    @Test
    public void reportsPermissionsAndVersion() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        // Granting only CAMERA shows two states side by side: camera reports Allowed, while gps,
        // with no grant made, reports Undecided.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("cb({\"errormsg\":\"\",\"status\":\"status.OK\"},{\"gps\":\"Undecided\",\"camera\":\"Allowed\"})",
                TopScreen.call(top, M + "getPermissions?callback=cb"));
        // On success errormsg stays an empty string and status is status.OK, as in the permission
        // report.
        assertEquals("cb({\"errormsg\":\"\",\"status\":\"status.OK\"},{\"code\":\"48\",\"version\":\"3.7.4-product\"})",
                TopScreen.call(top, M + "getAppVersionInfo?callback=cb"));
    }
}
