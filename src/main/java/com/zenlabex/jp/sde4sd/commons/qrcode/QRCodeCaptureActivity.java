/*
 * Shows the camera scanner for QR and other barcodes, set up by extras that QRCodeReader puts on
 * the intent. Without tracking, CaptureManager handles a single decode. With tracking, decoding
 * runs continuously; each result moves a frame view over the detected code, and the frame is
 * hidden again two seconds after the last hit. Tapping the frame or the result text returns the
 * latest result as RESULT_OK and closes the activity. The Timer field is replaced on each result
 * and cancelled in onDestroy.
 */
package com.zenlabex.jp.sde4sd.commons.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

import java.util.Timer;
import java.util.TimerTask;

public class QRCodeCaptureActivity extends CaptureActivity {


    private CaptureManager capture;
    private BarcodeResult result;
    protected CameraPreview cameraPreview;
    private Size previewSize;
    /**
     * Hides the tracking frame; each new result cancels and replaces it, so the frame disappears
     * two seconds after the most recent detection.
     */
    private Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Every option defaults to false when its extra is missing.
        boolean enableviewfinder = intent.getBooleanExtra(QRCodeReader.KEY_OPTION_ENABLE_VIEW_FINDER, false);
        if (enableviewfinder) {
            setContentView(R.layout.activity_qrcode_capture_finder);
        } else {
            setContentView(R.layout.activity_qrcode_capture);
        }
        DecoratedBarcodeView barcodeScannerView = findViewById(R.id.decoratedBarcodeView);
        capture = new CaptureManager(this, barcodeScannerView);
        // CaptureManager reads its own decode settings from the same intent.
        capture.initializeFromIntent(getIntent(), savedInstanceState);



        boolean showtext = intent.getBooleanExtra(QRCodeReader.KEY_OPTION_SHOW_TEXT, false);
        boolean keeptracking = intent.getBooleanExtra(QRCodeReader.KEY_OPTION_KEEP_TRACKING, false);
        TextView qrcode_result_text = findViewById(R.id.qrcode_result_text);
        TextView frameText = findViewById(R.id.keeptracking_frame);
        qrcode_result_text.setOnClickListener(new TextViewClickListener());
        frameText.setOnClickListener(new TextViewClickListener());
        // Both views start hidden and become visible only in tracking mode.
        qrcode_result_text.setVisibility(View.INVISIBLE);
        frameText.setVisibility(View.INVISIBLE);
        if(keeptracking){
            qrcode_result_text.setText("");
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> frameText.setVisibility(View.INVISIBLE));
                }
            };
            // Until the first result arrives, a repeating task hides the frame every two seconds.
            timer.cancel();
            timer = new Timer();
            timer.schedule(timerTask, 0, 2000);
            // Runs for each decoded result: it repositions the frame, keeps the result for the tap
            // handler, optionally shows its text and restarts the two-second hide timer.
            barcodeScannerView.decodeContinuous((result) -> {
                        trackingFnc(result);
                        this.result=result;

                         if (showtext) {
                             qrcode_result_text.setVisibility(View.VISIBLE);
                             qrcode_result_text.setText(result.getText());
                         }
                        // A cancelled Timer cannot schedule again, so a fresh one is created each
                        // time.
                        timer.cancel();
                        TimerTask timertask = new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(() -> frameText.setVisibility(View.INVISIBLE));
                            }
                        };
                        timer = new Timer();
                        timer.schedule(timertask, 2000);
                }
            );
        }else {
            // One-shot decoding; no frame or text is shown in this mode.
            capture.decode();
        }



    }

    /**
     * Fits the frame view around the result points. Their bounding box is scaled by the ratio of
     * viewfinder size to camera preview size, enlarged by 1.4, and shifted up and left by 1/7 of
     * the enlarged size, which is half the added margin (0.4 / 2 / 1.4).
     */
    private void trackingFnc(BarcodeResult result) {

        TextView ktTextView = findViewById(R.id.keeptracking_frame);
        ViewfinderView viewfinderView = findViewById(R.id.zxing_viewfinder_view);
        BarcodeView barcodeView = findViewById(R.id.zxing_barcode_surface);
        ktTextView.setVisibility(View.VISIBLE);

        // The minimums start at infinity and the maximums at zero, so the first non-null point
        // sets all four; null points are skipped.
        float x = Float.POSITIVE_INFINITY;
        float y = Float.POSITIVE_INFINITY;
        float x2 = 0;
        float y2 = 0;

        BarcodeFormat barcodeFormat = result.getBarcodeFormat();

        for (ResultPoint point : result.getTransformedResultPoints()) {
            if (point != null) {
                if (point.getX() < x) {
                    x = point.getX();
                }
                if (point.getY() < y) {
                    y = point.getY();
                }

                if (x2 < point.getX()) {
                    x2 = point.getX();
                }
                if (y2 < point.getY()) {
                    y2 = point.getY();
                }
            }
        }


        float viewFinderWidth = viewfinderView.getWidth();
        float viewFinderHeight = viewfinderView.getHeight();

        Size previewSize = barcodeView.getPreviewSize();
        // Before the preview size is known, the frame is shown but keeps its old size and
        // position.
        if (previewSize == null) return;

        float cameraWidth = previewSize.width;
        float cameraHeight = previewSize.height;

        float cornerScaleX = viewFinderWidth / cameraWidth;
        float cornerScaleY = viewFinderHeight / cameraHeight;

        // A minimum of 1 keeps a flat set of points, such as one lying on a single line, from
        // giving a zero size.
        float tmpW = Math.max(x2 - x, 1.0f);
        float tmpH = Math.max(y2 - y, 1.0f);
        float sx = tmpW * cornerScaleX;
        float sy = tmpH * cornerScaleY;

        ViewGroup.LayoutParams lp = ktTextView.getLayoutParams();
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
        ktTextView.setLayoutParams(lp);

        float offsetX = 1.4f;
        float offsetY = 1.4f;
        // 拡大した枠の余白分だけ左上へずらして配置する
        if (String.valueOf(barcodeFormat).equals("QR_CODE")) {
            // Example with a scale of 1.5 on both axes and points spanning x 100–300 and y
            // 200–400: sx = sy = 300, width = height = 420, translation = (150 − 60, 300 − 60) =
            // (90, 240).
            lp.width = (int) (Math.max((int) sx, (int) sy) * offsetX);
            lp.height = lp.width;
            ktTextView.setTranslationY((float) ((y * cornerScaleY) - (lp.height * 0.14285713677503614)));
            ktTextView.setTranslationX((float) ((x * cornerScaleX) - (lp.width * 0.14285713677503614)));
        } else {
            // Other formats get a box at least one third as tall as it is wide, and at least one
            // third as wide as it is tall. Y is raised by a sixth of the point width so that the
            // box is centred on the points' line. Example at scale 1.5 with points at x 100–400 on
            // y 300: width 630, height 210, translation (60, 345).
            lp.width = (int) (Math.max((int) sx, (int) (sy / 3f)) * offsetX);
            lp.height = (int) (Math.max((int) (sx / 3f), (int) sy) * offsetY);
            ktTextView.setTranslationY((float) (((y - (x2 - x) / 6F) * cornerScaleY) - (lp.height * 0.14285713677503614)));
            ktTextView.setTranslationX((float) ((x * cornerScaleX) - (lp.width * 0.14285713677503614)));
        }
        // mlp is the same object as lp, so this call applies the new width and height.
        ktTextView.setLayoutParams(mlp);



    }



    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
        // Leaving the screen finishes the activity once camera permission is granted. While
        // permission is not granted, a pause, for example one caused by the permission request,
        // keeps the activity alive.
        int grant = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        if (grant == PackageManager.PERMISSION_GRANTED){
            finish();
        }
    }

    /**
     * Set when back is pressed and not reset in this class; being static, it outlives the
     * activity.
     */
    public static boolean isCancel = false;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
        timer.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        if(KeyEvent.KEYCODE_BACK == keyCode){
            isCancel = true;
        }
        boolean ret = super.onKeyDown(keyCode, event);
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
        return ret;
    }


    class TextViewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Taps before any result do nothing. Pausing the view and swapping in an empty
            // callback stops further results before the kept one is returned.
            if(result!=null) {
                DecoratedBarcodeView barcodeScannerView = findViewById(R.id.decoratedBarcodeView);
                barcodeScannerView.pause();
                barcodeScannerView.decodeContinuous((x) -> {
                        });
            Intent intent = CaptureManager.resultIntent(result, null);

            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        }
    }
}
