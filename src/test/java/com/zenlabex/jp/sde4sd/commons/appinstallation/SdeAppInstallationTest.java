/*
 * Checks the app installation bridge. getAppInstallationStatus answers true or false by package
 * name. transitToStore starts an activity for a market details URI of the target package.
 */
package com.zenlabex.jp.sde4sd.commons.appinstallation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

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
public class SdeAppInstallationTest {
    private static final String M = "com.zenlabex.jp.sde4sd.commons.appinstallation.SdeAppInstallation/";

    @Test
    public void reportsInstalledAppsAndOpensTheStorePage() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        // A bare PackageInfo with only a package name is enough for the shadow package manager to
        // report it as installed.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        assertEquals("cb({\"status\":\"status.OK\"},true)",
                TopScreen.call(top, M + "getAppInstallationStatus?callback=cb&targetappinfo=com.example.other"));
        // A package never installed still gives status OK; only the boolean changes.
        assertEquals("cb({\"status\":\"status.OK\"},false)",
                TopScreen.call(top, M + "getAppInstallationStatus?callback=cb&targetappinfo=com.example.none"));

        // Clears activities started during launch so the next started activity is the store
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertEquals("cb({\"status\":\"status.OK\"})", TopScreen.call(top, M + "transitToStore?callback=cb&target=com.example.other"));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.other", store.getDataString());
    }
}
