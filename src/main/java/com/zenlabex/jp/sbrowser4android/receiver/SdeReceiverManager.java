package com.zenlabex.jp.sbrowser4android.receiver;

import android.content.Context;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnScreenCapture;

/**
 * Registers the app-wide watchers.
 */
public class SdeReceiverManager {
    private static final String TAG = "SdeReceiverManager";

    private static SdeCmnScreenCapture sScreenCapture;

    /**
     * Starts the screenshot auto-delete once per process, however often it is called.
     * Must be called on a thread with a Looper (the watcher posts its toast there).
     */
    public static synchronized void RegistSdeCmnScreenCapture(Context context) {
        if (sScreenCapture != null) {
            SdeCmnLogTrace.d(TAG, "RegistSdeCmnScreenCapture# already watching");
            return;
        }
        sScreenCapture = new SdeCmnScreenCapture(context.getApplicationContext());
        sScreenCapture.startWatching();
        SdeCmnLogTrace.d(TAG, "RegistSdeCmnScreenCapture# started");
    }
}
