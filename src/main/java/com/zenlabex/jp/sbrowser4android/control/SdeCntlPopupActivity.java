/*
 * Runs a popup screen that closes itself on a broadcast addressed to it. When initialize()
 * succeeds, onCreate registers a permission-guarded receiver for an action built from a fixed
 * package prefix plus mScreenName, and any matching broadcast finishes the activity. When it
 * fails, the activity starts the login screen and finishes both the screen controller's activity
 * and itself. mRegistedFilter records whether registration happened, so onDestroy unregisters only
 * a receiver that was actually registered.
 */
package com.zenlabex.jp.sbrowser4android.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.mdm.SdeMDMFile;
import com.zenlabex.jp.sbrowser4android.ui.screen.SdeUiScreenController;

public class SdeCntlPopupActivity extends SdeCntlActivity {
    private final String TAG = getClass().getSimpleName();
    private boolean mRegistedFilter = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SdeCmnLogTrace.d(TAG, "onCreate#IN");

        if (initialize()) {
            // Initialize passed
            SdeCmnLogTrace.d(TAG, "onCreate# Initialize successed.");
            // A screen named, for example, "Detail" listens for the action
            // com.zenlabex.jp.sbrowser4android.control.Detail.
            String screenNameWithBroadcastPrifix = "com.zenlabex.jp.sbrowser4android.control." + mScreenName;
            IntentFilter filter = new IntentFilter(screenNameWithBroadcastPrifix);
            // registerReceiverの第4引数に RECEIVER_EXPORTED または RECEIVER_NOT_EXPORTED が必須。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13 and later the export flag is required; RECEIVER_NOT_EXPORTED
                // together with the broadcast permission limits who can send the action.
                registerReceiver(mBroadcastReceiver, filter, getResources().getString(R.string.broadcast_permission), null, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mBroadcastReceiver, filter, getResources().getString(R.string.broadcast_permission), null);
            }
            // Broadcast registered
            mRegistedFilter = true;
        } else {
            // Initialize failed
            SdeCmnLogTrace.w(TAG, "onCreate# Initialize failed.");
            // start login
            Intent startIntent = new Intent("com.zenlabex.jp.sbrowser4android.ui.LOGIN");
            startActivity(startIntent);

            // The screen controller's main activity is finished before this popup, so the login
            // screen is left in front.
            SdeCntlActivity activity = SdeUiScreenController.getInstance().mSdeCntlActivity;
            if (activity != null) {
                activity.finish();
            }
            finish();
        }
        // This runs on both branches, so SdeMDMFile is given this activity even when it is already
        // finishing.
        SdeMDMFile.setSdeCntlActivity(this);

        SdeCmnLogTrace.d(TAG, "onCreate#OUT");
    }

    // broadcast listener
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            SdeCmnLogTrace.d(TAG, "onReceived#IN Received message");
            // The intent's contents are ignored; receiving the action is enough to close the
            // popup.
            finish();
            SdeCmnLogTrace.d(TAG, "onReceived#OUT Received message");
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, which is why the flag is checked first.
        if (mRegistedFilter) {
            // unregister the broadcast
            unregisterReceiver(mBroadcastReceiver);
        }
    }
}
