/*
 * Sends boot, USB-state and media-mount broadcasts into the application and checks the response
 * under the profile setting that enables each one. Boot empties the download folder when
 * clearCache is 1. A USB connect or an external-storage mount, when removable_storage_monitor is
 * 1, leads to an all_end broadcast and leaves the matching reason in SdeCntlActivity's static
 * field.
 */
package com.zenlabex.jp.sbrowser4android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLaunchMonitor.DisableLaunchReason;
import com.zenlabex.jp.sbrowser4android.control.SdeCntlActivity;
import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Boot, USB and external-storage broadcasts as the system delivers them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStateReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idles the main looper first so that broadcasts sent from posted work are recorded, then
     * scans every broadcast the application sent for the all_end action.
     */
    private boolean allEndSent() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.zenlabex.jp.sbrowser4android.all_end".equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bootClearsDownloadsWhenProfileAsks() throws Exception {
        // The profile is set before the broadcast so that it is in force when the boot intent
        // arrives.
        TopScreen.useProfile(app, "clearCache", "1");
        File dir = new File(app.getFilesDir(), SdeUiVarSpec.FOLDER_NAME_DOWNLOAD);
        dir.mkdirs();
        // A file inside the download folder; its removal is the sign that the profile's clearCache
        // was applied.
        File download = new File(dir, "file_20240101000000000.pdf");
        Files.write(download.toPath(), new byte[]{1});

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivery and any work it posts run on the main looper, so the looper is idled before the
        // file is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(download.exists());
    }

    @Test
    public void usbConnectEndsScreensWithItsReason() throws Exception {
        TopScreen.useProfile(app, "removable_storage_monitor", "1");
        // reason_ is static across tests, so it is cleared to keep an earlier test's value from
        // passing the check.
        SdeCntlActivity.reason_ = null;

        // The connected extra set to true is what marks a connect rather than a disconnect.
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));

        assertTrue(allEndSent());
        assertEquals(DisableLaunchReason.MSG_REASON_USB_DEVICE_CONNECTED, SdeCntlActivity.reason_);
    }

    @Test
    public void externalStorageMountEndsScreensWithItsReason() throws Exception {
        TopScreen.useProfile(app, "removable_storage_monitor", "1");
        SdeCntlActivity.reason_ = null;

        // Robolectric registers manifest receivers by action only (no <data>), so it is handed over directly
        new DeviceStateReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard1")));

        assertTrue(allEndSent());
        assertEquals(DisableLaunchReason.MSG_REASON_MOUNT_EXTERNAL_STORAGE, SdeCntlActivity.reason_);
    }
}
