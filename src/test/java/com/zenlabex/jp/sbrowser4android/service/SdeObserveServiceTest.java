package com.zenlabex.jp.sbrowser4android.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.zenlabex.jp.sbrowser4android.control.SdeLockScreenActivity;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiSharedData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** The observe service started with the profile's settings as the top screen stores them ("blockList" prefs). */
@RunWith(RobolectricTestRunner.class)
public class SdeObserveServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SdeObserveService> service;

    private SharedPreferences.Editor prefs() {
        return app.getSharedPreferences("blockList", 0).edit();
    }

    private void start() {
        service = Robolectric.buildService(SdeObserveService.class).create().startCommand(0, 1);
    }

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
    }

    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }

    @Test
    public void screenshotInWatchedFolderIsDeleted() throws Exception {
        prefs().putInt("screenCaptureObserver", 1).commit();
        start();

        File shot = new File(SdeUiSharedData.getScreenDir(app), "Screenshot_20240101-000000.png");
        Files.write(shot.toPath(), new byte[]{1});

        assertTrue(waitFor(() -> !shot.exists()));
    }

    @Test
    public void forbiddenAppOnTopBringsUpLockScreen() throws Exception {
        prefs().putBoolean("blockEnable", true)
                .putStringSet("blockList", Collections.singleton("com.example.game")).commit();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.example.game")
                        .setTimeStamp(System.currentTimeMillis())
                        .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        start();

        assertTrue(waitFor(() -> {
            Intent started = shadowOf(app).peekNextStartedActivity();
            return started != null
                    && SdeLockScreenActivity.class.getName().equals(started.getComponent().getClassName());
        }));
    }

    @Test
    public void clipboardIsClearedWhenCopyPasteIsOff() {
        prefs().putBoolean("copyPasteDisable", true).commit();
        start();

        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("page", "secret"));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(clipboard.hasPrimaryClip());
    }
}
