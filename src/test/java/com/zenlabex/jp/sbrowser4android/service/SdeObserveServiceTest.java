/*
 * Starts SdeObserveService with settings written into the blockList shared preferences, then waits
 * for its effects. A screenshot in the watched folder is deleted together with its media-index
 * row. A blocked app in the foreground brings up the lock screen. The clipboard is emptied when
 * copy and paste are off. Two nested helpers cover device behaviour Robolectric lacks: a content
 * provider registered for the media authority, and a clipboard shadow that stays silent when asked
 * to clear an empty clip. Each test writes its prefs before starting the service, and the service
 * is destroyed afterwards.
 */
package com.zenlabex.jp.sbrowser4android.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.zenlabex.jp.sbrowser4android.control.SdeLockScreenActivity;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiSharedData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowClipboardManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The observe service started with the profile's settings as the top screen stores them ("blockList" prefs). */
@RunWith(RobolectricTestRunner.class)
public class SdeObserveServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SdeObserveService> service;

    private SharedPreferences.Editor prefs() {
        // Mode 0 is MODE_PRIVATE; the file name is the one the service is started with in these
        // tests.
        return app.getSharedPreferences("blockList", 0).edit();
    }

    private void start() {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        service = Robolectric.buildService(SdeObserveService.class).create().startCommand(0, 1);
    }

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Polls up to 200 times, idling the main looper and sleeping 100 ms each round, so the wait is
     * about 20 seconds at most. The result is a final check of the condition, so a late success
     * still counts.
     */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }

    /** The device's media index of images (Robolectric has none): rows by file path. */
    public static class MediaImages extends ContentProvider {
        /**
         * Each path is one row of the index.
         */
        final Set<String> paths = new HashSet<>();

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        /**
         * Deletes the row whose path is the first selection argument, answering 1 when it was
         * present and 0 otherwise.
         */
        public int delete(Uri u, String s, String[] a) { return paths.remove(a[0]) ? 1 : 0; }
    }

    /** As on a device, clearing an empty clipboard is no change and tells no listener. */
    @Implements(ClipboardManager.class)
    public static class DeviceClipboard extends ShadowClipboardManager {
        @Implementation
        @Override
        protected void clearPrimaryClip() {
            if (hasPrimaryClip()) {
                super.clearPrimaryClip();
            }
        }
    }

    @Test
    public void screenshotInWatchedFolderIsDeleted() throws Exception {
        MediaImages media = new MediaImages();
        // Registered under the media store authority so that the service's deletes reach this
        // provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        prefs().putInt("screenCaptureObserver", 1).commit();
        start();

        // The row is added before the file is written, so it already exists when the service
        // notices the new file.
        File shot = new File(SdeUiSharedData.getScreenDir(app), "Screenshot_20240101-000000.png");
        media.paths.add(shot.getPath());
        Files.write(shot.toPath(), new byte[]{1});

        // The service deletes on its own schedule, hence the wait; the index row must be gone as
        // well.
        assertTrue(waitFor(() -> !shot.exists()));
        assertTrue(media.paths.isEmpty());
    }

    @Test
    public void forbiddenAppOnTopBringsUpLockScreen() throws Exception {
        prefs().putBoolean("blockEnable", true)
                .putStringSet("blockList", Collections.singleton("com.example.game")).commit();
        // One foreground event for the blocked package, stamped with the current time.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.example.game")
                        .setTimeStamp(System.currentTimeMillis())
                        .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        start();

        assertTrue(waitFor(() -> {
            // peek leaves the intent queued, so each poll sees the same next start.
            Intent started = shadowOf(app).peekNextStartedActivity();
            return started != null
                    && SdeLockScreenActivity.class.getName().equals(started.getComponent().getClassName());
        }));
    }

    @Test
    @Config(shadows = DeviceClipboard.class)
    public void clipboardIsClearedWhenCopyPasteIsOff() {
        prefs().putBoolean("copyPasteDisable", true).commit();
        start();

        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // The service is expected to clear this clip once the looper is idled.
        clipboard.setPrimaryClip(ClipData.newPlainText("page", "secret"));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(clipboard.hasPrimaryClip());
    }
}
