/*
 * Shows the start-up error passed in the intent extra as an error dialog, then ends the app.
 */
package com.zenlabex.jp.sbrowser4android.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;

/**
 * Shows the error that stopped the start-up (extra ERROR_MSG) and ends the app.
 */
public class SdeCntlEndActivity extends Activity {
    private final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String message = getIntent().getStringExtra(SdeUiVarSpec.KEY_ERROR_MSG);
        SdeCmnLogTrace.e(TAG, "onCreate# " + message);
        // The dialog cannot be cancelled, so OK is the only way out, and finishAndRemoveTask ends
        // this screen and removes its task.
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.okay, (dialog, which) -> finishAndRemoveTask())
                .show();
    }
}
