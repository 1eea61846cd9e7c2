/*
 * Shows a signature pad sized by the starting intent and replies through a broadcast limited to
 * this package, not through an activity result. onCreate reads the pad and toolbar sizes, stroke
 * and background settings and the reply action from extras, builds the drawing surface in code,
 * and wires OK, clear and cancel. OK, cancel and the back key all go through sendResult, which
 * broadcasts and then finishes, while the all_end broadcast closes the pad without any reply. The
 * receiver registered in onCreate is removed in onDestroy, so those two must stay paired.
 */
package com.zenlabex.jp.sde4sd.commons.signaturedialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenlabex.jp.sbrowser4android.R;

import java.util.HashMap;

/**
 * Signature pad dialog started by SdeSignatureDialog. OK broadcasts the signature image and its
 * size to the action given in the "result" extra, cancel broadcasts an empty result.
 */
public class SdeSignatureDialogActivity extends Activity {

    private static final String LOG_TAG = "SdeSignatureDialogActivity";
    /**
     * Closes the pad without sending any reply.
     */
    private static final String ACTION_ALL_END = "com.zenlabex.jp.sbrowser4android.all_end";
    /**
     * Sent as the status on cancel too; the caller tells cancel apart by the empty data map.
     */
    private static final String RESULT_SUCCESS = "status.OK";

    private SdeSignatureDialogSurfaceView mSurfaceView;
    /**
     * Action of the reply broadcast, taken from the "result" extra.
     */
    private String mResultAction;
    /**
     * Pad size in pixels, also copied into the OK reply.
     */
    private int mWidth;
    private int mHeight;

    private final BroadcastReceiver mAllEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SdeSignatureDialogLog.d(LOG_TAG, "all_end");
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdeSignatureDialogLog.d(LOG_TAG, "onCreate#IN");

        Intent intent = getIntent();
        // Without size extras the pad is 1 by 1 pixel.
        mWidth = intent.getIntExtra("width", 1);
        mHeight = intent.getIntExtra("height", 1);
        mResultAction = intent.getStringExtra("result");
        int margin = intent.getIntExtra("dialogMargin", 0);

        setContentView(R.layout.signature_dialog);
        // A stroke that strays outside the pad must not close it without a result.
        setFinishOnTouchOutside(false);

        View toolbar = findViewById(R.id.signature_toolbar);
        ViewGroup.LayoutParams toolbarParams = toolbar.getLayoutParams();
        // Missing toolbar extras leave the toolbar wrapping its content.
        toolbarParams.width = intent.getIntExtra("toolbarWidth", ViewGroup.LayoutParams.WRAP_CONTENT);
        toolbarParams.height = intent.getIntExtra("toolbarHeight", ViewGroup.LayoutParams.WRAP_CONTENT);
        toolbar.setLayoutParams(toolbarParams);

        mSurfaceView = new SdeSignatureDialogSurfaceView(this, mWidth, mHeight);
        mSurfaceView.setColor(intent.getStringExtra("strokecolor"));
        mSurfaceView.setThickness(intent.getIntExtra("strokewidth", 2));
        mSurfaceView.setCanvasBackgroundColor(intent.getStringExtra("bgcolor"));
        // The canvas is laid out at exactly the pad size with one margin on all four sides, so the
        // width and height sent with OK are its size on screen.
        FrameLayout.LayoutParams canvasParams = new FrameLayout.LayoutParams(mWidth, mHeight);
        canvasParams.setMargins(margin, margin, margin, margin);
        ((ViewGroup) findViewById(R.id.signature_canvas)).addView(mSurfaceView, canvasParams);

        findViewById(R.id.signature_ok).setOnClickListener(v -> {
            HashMap<String, Object> data = new HashMap<>();
            // The image is whatever the surface's save returns; width and height travel with it.
            data.put("image", mSurfaceView.save());
            data.put("width", mWidth);
            data.put("height", mHeight);
            sendResult(data);
        });
        // Clear only wipes the pad; the dialog stays open.
        findViewById(R.id.signature_clear).setOnClickListener(v -> mSurfaceView.clear());
        findViewById(R.id.signature_cancel).setOnClickListener(v -> sendResult(new HashMap<>()));

        IntentFilter filter = new IntentFilter(ACTION_ALL_END);
        // From Android 13 a runtime receiver must state whether it is exported; NOT_EXPORTED lets
        // only this app's broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mAllEndReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mAllEndReceiver, filter);
        }
        SdeSignatureDialogLog.d(LOG_TAG, "onCreate#OUT");
    }

    @Override
    public void onBackPressed() {
        // Leaving with back is a cancel, so the page still gets its callback.
        sendResult(new HashMap<>());
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; the receiver stays registered unless it is
        // removed here.
        unregisterReceiver(mAllEndReceiver);
        super.onDestroy();
    }

    /**
     * Broadcasts the status and the data (empty on cancel) to the caller and closes the dialog.
     */
    private void sendResult(HashMap<String, Object> data) {
        SdeSignatureDialogLog.d(LOG_TAG, "sendResult#IN");
        HashMap<String, String> status = new HashMap<>();
        status.put("status", RESULT_SUCCESS);
        status.put("errormsg", "");
        Intent result = new Intent(mResultAction);
        // Setting the package keeps the reply from reaching receivers in other apps.
        result.setPackage(getPackageName());
        result.putExtra("result", status);
        result.putExtra("data", data);
        sendBroadcast(result);
        // Finishing right after the broadcast means OK, cancel and back each reply and then close
        // the pad.
        finish();
        SdeSignatureDialogLog.d(LOG_TAG, "sendResult#OUT");
    }
}
