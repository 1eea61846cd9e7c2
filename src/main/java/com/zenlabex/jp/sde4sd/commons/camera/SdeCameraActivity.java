/*
 * Shows a camera preview locked to portrait and takes one picture at a time; Finish stores it in
 * SdeDataApplication as Base64 PNG with its size and returns RESULT_OK. getDegrees runs once in
 * onCreate and fixes defaultOrientation, the offset that cancels the display rotation. The
 * orientation listener passes each sensor reading through roundOrientation into mLastOrientation
 * and turns the controls to match. These two values are later combined to rotate the captured
 * bitmap and to decide whether width and height are swapped. Capture, re-capture and finish move
 * the screen between preview and picture through setPreviewDisplay, sharing imageData and the
 * stored image size.
 */
package com.zenlabex.jp.sde4sd.commons.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Base64;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.data.SdeCameraImageData;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Camera screen that takes a picture and hands it over as Base64 PNG data.
 */
public class SdeCameraActivity extends Activity {

    private static final String TAG = "SdeCameraActivity";

    /**
     * PNG bytes of the last picture taken; null before any capture or after a failed decode, in
     * which case Finish does nothing.
     */
    private byte[] imageData;
    /**
     * With this margin, the rounded orientation only changes once the reading is at least 45 + 5 =
     * 50 degrees from the stored value.
     */
    private static final int ORIENTATION_HYSTERESIS = 5;

    private SdeCameraSurfaceView mSdeCameraSurfaceView;
    private MyOrientationEventListener mOrientationListener;
    private SdeCameraClass mSdeCameraClass;

    /**
     * Set by getDegrees as (360 - display rotation) % 360, so 90 gives 270 and 0 gives 0; always
     * one of 0, 90, 180 or 270.
     */
    private int defaultOrientation;

    /**
     * Last rounded device orientation, one of 0, 90, 180 or 270. It starts at 0 rather than
     * unknown, so the first change needs the 50-degree margin.
     */
    private int mLastOrientation = 0;

    /**
     * Size of the decoded picture before rotation; Finish swaps the two when the picture was
     * turned by 90 or 270 degrees.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        setContentView(R.layout.activity_sdecamera);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Also sets defaultOrientation as a side effect, which the listener and the picture
        // rotation rely on.
        int rotation = getDegrees();

        mSdeCameraClass = new SdeCameraClass();

        mSdeCameraSurfaceView = new SdeCameraSurfaceView(this, mSdeCameraClass, rotation);
        FrameLayout layout = findViewById(R.id.cameraPreview);
        // Index 0 puts the preview first in the FrameLayout, so it is drawn beneath the buttons
        // from the layout.
        layout.addView(mSdeCameraSurfaceView, 0);

        // Created here but only receives readings between enable in onResume and disable in
        // onPause.
        mOrientationListener = new MyOrientationEventListener(this);

        ImageButton capture = findViewById(R.id.capture);
        capture.setOnClickListener(new TakePictureClickListener());

        TextView reCapture = findViewById(R.id.reCapture);
        reCapture.setOnClickListener(new ReCaptureClickListener());

        TextView btnFinish = findViewById(R.id.finish);
        btnFinish.setOnClickListener(new FinishClickListener());

        TextView cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(new CancelClickListener());
    }

    @Override
    protected void onPause() {
        mOrientationListener.disable();
        mSdeCameraSurfaceView.pauseSurface();
        super.onPause();
        // While the permission is held, leaving the screen ends it; without an earlier setResult,
        // the caller receives RESULT_CANCELED.
        if(ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        mSdeCameraSurfaceView.resumeSurface();
        mOrientationListener.enable();
        super.onResume();
    }

    /**
     * Returns the display rotation in degrees and stores the offset that cancels it.
     */
    private int getDegrees() {
        int degrees = 0;

        WindowManager wm = getWindowManager();
        Display disp = wm.getDefaultDisplay();
        int rotation = disp.getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Example: display rotation 270 gives (360 - 270) % 360 = 90; rotation 0 gives 360 % 360 =
        // 0.
        defaultOrientation = (360 - degrees) % 360;

        return degrees;
    }

    /**
     * Rounds the orientation to a multiple of 90 degrees, keeping the previous value
     * until the device has turned past the hysteresis margin.
     */
    public int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation = false;
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            // The shorter way round the circle is used: history 0 and reading 330 give min(330,
            // 30) = 30, below 50, so 0 is kept.
            int dist = Math.abs(orientation - orientationHistory);
            dist = Math.min(dist, 360 - dist);
            changeOrientation = (dist >= 45 + ORIENTATION_HYSTERESIS);
        }
        if (changeOrientation) {
            // Rounds to the nearest quarter turn: a reading of 60 against history 0 (distance 60)
            // gives 105 / 90 * 90 = 90, and 350 gives 395 / 90 * 90 = 360, which % 360 makes 0.
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }

    /**
     * Rotates the controls to follow the device orientation.
     */
    private class MyOrientationEventListener
            extends OrientationEventListener {
        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Readings are unknown when the device lies flat; they are ignored so the last
            // orientation stays.
            if (orientation == ORIENTATION_UNKNOWN) return;
            // The difference is wrapped into 0-359 first, because Java's / and % keep the sign,
            // e.g. -260 becomes 100 and rounds to 90.
            int currentOrientation =
                    roundOrientation((orientation - defaultOrientation + 360) % 360, mLastOrientation);
            if (currentOrientation != mLastOrientation) {
                ImageButton capture = findViewById(R.id.capture);
                TextView reCapture = findViewById(R.id.reCapture);
                TextView finish = findViewById(R.id.finish);
                ImageView img = findViewById(R.id.captureImage);
                TextView cancel = findViewById(R.id.cancel);

                // The controls turn the opposite way to the device so they stay upright for the
                // user.
                float degrees = -currentOrientation;
                capture.setRotation(degrees);
                reCapture.setRotation(degrees);
                finish.setRotation(degrees);
                img.setRotation(degrees);
                cancel.setRotation(degrees);

                // Swap the image size when turned by 90 or 270 degrees
                Point size = new Point();
                Display disp = getWindowManager().getDefaultDisplay();
                disp.getRealSize(size);
                ViewGroup.LayoutParams params = img.getLayoutParams();
                // Gives 0 for 0 and 180 and 1 for 90 and 270; only quarter turns swap the width
                // and height.
                int rotateAngle = currentOrientation / 90 % 2;
                if(rotateAngle == 0) {
                    params.width = size.x;
                    params.height = size.y;
                }else{
                    params.height = size.x;
                    params.width = size.y;
                }
            }
            // Stored on every reading, changed or not; roundOrientation needs it as the history on
            // the next call.
            mLastOrientation = currentOrientation;
        }
    }

    /**
     * Switches between the preview and the taken picture.
     * @param displayFlg true to show the preview
     */

    private void setPreviewDisplay(boolean displayFlg) {
        if (displayFlg) {
            findViewById(R.id.capture).setVisibility(View.VISIBLE);
            findViewById(R.id.finish).setVisibility(View.INVISIBLE);
            findViewById(R.id.reCapture).setVisibility(View.INVISIBLE);
            findViewById(R.id.captureImage).setVisibility(View.INVISIBLE);
            findViewById(R.id.cancel).setVisibility(View.VISIBLE);
            mSdeCameraSurfaceView.setVisibility(View.VISIBLE);
        } else {
            mSdeCameraSurfaceView.setVisibility(View.INVISIBLE);
            findViewById(R.id.captureImage).setVisibility(View.VISIBLE);
            findViewById(R.id.reCapture).setVisibility(View.VISIBLE);
            findViewById(R.id.finish).setVisibility(View.VISIBLE);
            findViewById(R.id.capture).setVisibility(View.INVISIBLE);
            findViewById(R.id.cancel).setVisibility(View.INVISIBLE);
    }
    }


    class TakePictureClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Only the final image callback is set; the empty shutter callback and null raw
            // callback do no work of their own.
            mSdeCameraClass.getCamera().takePicture(new Camera.ShutterCallback() {
                @Override
                public void onShutter(){}
            }, null, new TakePictureCallback());

            // Disabled so no second capture can start until re-capture enables it again.
            SdeCameraActivity.this.findViewById(R.id.capture).setEnabled(false);
        }
    }

    class TakePictureCallback implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            try {
                // The picture view is shown first, so it appears even if decoding below fails.
                setPreviewDisplay(false);

                // decodeByteArray returns null for undecodable data. The resulting exception is
                // caught, and imageData is cleared so no earlier picture is handed over.
                Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);

                imageWidth = bm.getWidth();
                imageHeight = bm.getHeight();

                // Rotate the picture to match the device orientation
                Matrix mtx = new Matrix();
                // Adds 90 to the device orientation, less the display offset. A full turn becomes
                // 0, and negatives wrap round, e.g. 90 + 90 - 270 = -90 gives 270.
                int rotate = mLastOrientation + 90 - defaultOrientation;
                if(rotate == 360) rotate = 0;
                if(rotate < 0) rotate += 360;
                mtx.postRotate(rotate);
                // filter true smooths the rotated copy; for 90 or 270 the new bitmap has width and
                // height swapped.
                Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, imageWidth, imageHeight, mtx, true);

                ByteBuffer buf = ByteBuffer.allocate(rotatedBitmap.getByteCount());
                rotatedBitmap.copyPixelsToBuffer(buf);

                ImageView capImage = findViewById(R.id.captureImage);
                capImage.setImageBitmap(rotatedBitmap);

                ByteArrayOutputStream pngStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect on it.
                rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, pngStream);
                imageData = pngStream.toByteArray();
            } catch (Exception e) {
                SdeCmnLogTrace.e(TAG, "TakePictureCallback# Exception", e);
                imageData = null;
            }
        }
    }

    class ReCaptureClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // imageData is kept here; it is only replaced by the next successful capture or
            // cleared by a failed one.
            SdeCameraActivity.this.findViewById(R.id.capture).setEnabled(true);

            ImageView capImage = findViewById(R.id.captureImage);
            capImage.setImageBitmap(null);
            setPreviewDisplay(true);
        }
    }

    /** Stores the taken picture and closes the screen. */
    class FinishClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Without a usable picture there is nothing to hand over; re-capture takes another.
            if (imageData == null) return;
            SdeCameraImageData data = new SdeCameraImageData();
            // NO_WRAP makes the Base64 text a single line with no line breaks.
            data.base64Data = Base64.encodeToString(imageData, Base64.NO_WRAP);

            // Swap width and height when the picture was rotated by 90 or 270 degrees
            int rotateValue = (mLastOrientation + 90 - defaultOrientation);
            // rotateValue is not wrapped here; for example -90 / 90 = -1 and -1 % 2 = -1 lead to a
            // swap, just as 270 would, while 360 gives 4 % 2 = 0.
            if(rotateValue / 90 % 2 == 0) {

                data.width = imageWidth;
                data.height = imageHeight;

            }else{

                data.width = imageHeight;
                data.height = imageWidth;
            }

            // Stored app-wide because the proxy's result broadcast carries no data.
            SdeDataApplication.setImageData(data);
            mSdeCameraClass.closeCamera();
            Intent intent = new Intent();
            // The proxy maps RESULT_OK to its result broadcast.
            SdeCameraActivity.this.setResult(Activity.RESULT_OK, intent);
            SdeCameraActivity.this.finish();
        }
    }

    class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mSdeCameraClass.closeCamera();
            Intent intent = new Intent();
            // The proxy maps this to its cancel broadcast.
            SdeCameraActivity.this.setResult(Activity.RESULT_CANCELED, intent);
            SdeCameraActivity.this.finish();
        }
    }
}
