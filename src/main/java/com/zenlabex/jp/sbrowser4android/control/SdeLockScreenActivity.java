package com.zenlabex.jp.sbrowser4android.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

/**
 * Block screen shown over an app that the security profile forbids (started by
 * SdeActivityStartingHandler). Leaving it goes to the home screen, not back to the forbidden app.
 */
public class SdeLockScreenActivity extends Activity {
    private static final String TAG = "SdeLockScreenActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdeCmnLogTrace.d(TAG, "onCreate");
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText(R.string.lock_screen_message);
        setContentView(message);
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }
}
