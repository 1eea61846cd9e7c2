/*
 * Delivers a security profile to the app's receivers by broadcast. One source is the
 * device-management app through a content URI; the other is the settings app through file paths.
 * The tests check the stored file, the reply broadcasts, the notification and the logout chooser
 * that follow. Before each test the package manager gives this app a signature. One test installs
 * a package with a different signature that declares the settings app's sender permission, and its
 * broadcasts must be ignored. lastBroadcast idles the main looper first, so receivers have
 * answered before the sent list is searched.
 */
package com.zenlabex.jp.sbrowser4android.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.zenlabex.jp.sbrowser4android.control.SdeCntlForceLogoutChooserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Profile delivery from the device-management app and the settings app, as broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class SecurityProfileReceiversTest {
    private static final String SETTINGS_ACTION = "com.zenlabex.jp.spsettingap4sbrowser.BROADCAST_INHOUSE";
    /**
     * A few fixed bytes, compared byte for byte with what ends up stored or exported.
     */
    private static final byte[] PROFILE = {'P', 'K', 1, 2, 3};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Where the receivers store the profile; the tests read it to see what arrived.
     */
    private final File stored = new File(SecurityProfileReceiver.getSecurityProfilePath(app));

    @Before
    public void signApp() {
        // Gives this app a signature that differs from the other package's in the refusal test.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature("3082aa01")};
    }

    /**
     * Searches from the newest broadcast backward, so the latest reply with this action wins;
     * returns null if none was sent.
     */
    private Intent lastBroadcast(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /**
     * Sends a settings-app request with this action and path, and returns the app's latest reply,
     * or null if it sent none.
     */
    private Intent settings(String action, File path) {
        app.sendBroadcast(new Intent(SETTINGS_ACTION).putExtra("ACTION", action)
                .putExtra("SecurityProfilePath", path.getPath()));
        return lastBroadcast("com.zenlabex.jp.sbrowser4android.BROADCAST_INHOUSE");
    }

    @Test
    public void newProfileFromDmIsStoredAnsweredAndOffersLogout() throws Exception {
        // The resolver serves the profile bytes at this URI, and a provider is registered under
        // its authority, so the receiver can find the app that supplies it.
        Uri uri = Uri.parse("content://com.zenlabex.android.dmlite/profile/2");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(PROFILE));
        ProviderInfo dm = new ProviderInfo();
        dm.authority = "com.zenlabex.android.dmlite";
        dm.packageName = "com.zenlabex.android.dmlite";
        dm.name = "com.zenlabex.android.dmlite.DataProvider";
        shadowOf(app.getPackageManager()).addOrUpdateProvider(dm);

        app.sendBroadcast(new Intent("com.zenlabex.android.dmlite.action.DATA_UPDATE")
                .putExtra("DATA_NAME", "SecurityProfile").putExtra("VERSION", "2").putExtra("URI", uri.toString()));

        Intent result = lastBroadcast("com.zenlabex.android.dmlite.action.DATA_UPDATE_RESULT");
        // 99 is only the default for a missing extra, so this 0 must have been sent.
        assertEquals(0, result.getIntExtra("RESULT", 99));
        assertEquals("2", result.getStringExtra("VERSION"));
        assertEquals("com.zenlabex.android.dmlite", result.getPackage()); // the app that provided the profile
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification's channel must exist, because since Android 8 a notification on a
        // missing channel is not shown.
        assertNotNull(nm.getNotificationChannel(shadowOf(nm).getAllNotifications().get(0).getChannelId()));
        assertArrayEquals(PROFILE, Files.readAllBytes(stored.toPath()));
        assertEquals(SdeCntlForceLogoutChooserActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsAppImportsExportsAndOverrides() throws Exception {
        File in = new File(app.getCacheDir(), "in.zip");
        Files.write(in.toPath(), PROFILE);
        File out = new File(app.getCacheDir(), "out.zip");

        Intent imported = settings("IMPORT", in);
        // Result codes: 1 after an import, 2 after an export or override, -1 for a request with no
        // action.
        assertEquals(1, imported.getIntExtra("RESULT_CODE", 0));
        // An import of a profile file leaves it stored as the app's profile.
        assertNull(imported.getPackage()); // for the settings app: any holder of the RECEIVER permission, not only this app
        assertArrayEquals(PROFILE, Files.readAllBytes(stored.toPath()));
        assertEquals(2, settings("EXPORT", out).getIntExtra("RESULT_CODE", 0));
        assertArrayEquals(PROFILE, Files.readAllBytes(out.toPath()));
        // an existing destination is only reported, with no result code
        Intent notice = settings("EXPORT", out);
        assertEquals("OVERRIDE", notice.getStringExtra("ACTION"));
        assertFalse(notice.hasExtra("RESULT_CODE"));
        assertNull(notice.getPackage());
        // OVERRIDE writes the file even though out already exists.
        assertEquals(2, settings("OVERRIDE", out).getIntExtra("RESULT_CODE", 0));
        assertEquals(-1, settings(null, out).getIntExtra("RESULT_CODE", 0));
    }

    @Test
    public void senderPermissionOfAnotherSignerIsRefused() throws Exception {
        // Declares a permission under the settings app's sender name, with signature protection,
        // owned by a package signed differently from this app.
        PermissionInfo foreign = new PermissionInfo();
        foreign.name = "com.zenlabex.jp.spsettingap4sbrowser.SENDER";
        foreign.packageName = "com.example.other";
        foreign.protectionLevel = PermissionInfo.PROTECTION_SIGNATURE;
        shadowOf(app.getPackageManager()).addPermissionInfo(foreign);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.signatures = new Signature[]{new Signature("3082bb02")};
        shadowOf(app.getPackageManager()).installPackage(other);
        File in = new File(app.getCacheDir(), "in.zip");
        Files.write(in.toPath(), PROFILE);

        // No reply is sent and nothing is stored, so the import was refused.
        assertNull(settings("IMPORT", in));
        assertFalse(stored.exists());
    }
}
