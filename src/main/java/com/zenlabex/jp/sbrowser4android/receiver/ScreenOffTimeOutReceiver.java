/*
 * On any broadcast it receives, closes open screens by sending the all_end broadcast, limited to
 * this app's package from API 33, and then stores the screen-off timeout as the disable-launch
 * reason in SdeCntlActivity.reason_.
 */
package com.zenlabex.jp.sbrowser4android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLaunchMonitor;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.control.SdeCntlActivity;

/**
 * [SBrowser Class] ScreenOffTimeOutReceiver
 */
public class ScreenOffTimeOutReceiver extends BroadcastReceiver {

    /**
     * Built from the runtime class, so a subclass logs under its own simple name.
     */
    private final String TAG = this.getClass().getSimpleName();

    public void onReceive(Context context, Intent intent) {
        SdeCmnLogTrace.d(TAG, "onReceive#IN");

        Intent allEndIntent = new Intent("com.zenlabex.jp.sbrowser4android.all_end");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            allEndIntent.setPackage(context.getPackageName());
        }
        context.sendBroadcast(allEndIntent);
        
        SdeCntlActivity.reason_ = SdeCmnLaunchMonitor.DisableLaunchReason.MSG_REASON_SCREENOFF_TIMEOUT;
        SdeCmnLogTrace.d(TAG, "onReceive#OUT");
    }
}
