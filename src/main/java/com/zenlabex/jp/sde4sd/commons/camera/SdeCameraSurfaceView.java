/*
 * Shows the camera preview in a SurfaceView and drives the shared SdeCameraClass from surface
 * lifecycle and touch input. surfaceCreated opens and sets up the camera, surfaceChanged reapplies
 * the display orientation, and surfaceDestroyed closes it. pauseSurface and resumeSurface close
 * and reopen the camera, and mHasSurface keeps resume and pinch handling from acting while no
 * surface exists. Pinch gestures pass through a ScaleGestureDetector to startZoom and setZoom.
 */
package com.zenlabex.jp.sde4sd.commons.camera;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * サーフェスビュー表示制御クラス
 */
public class SdeCameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback{

    private SdeCameraClass mSdeCameraClass = null;              // カメラドライバ
    /**
     * Display rotation that is subtracted from the camera sensor orientation to get the preview
     * rotation.
     */
    private int mDegrees;                                       // カメラ設定回転角度（サーフェス回転角度に合わせる）
    private ScaleGestureDetector gesDetect = null;              // ズーム情報
    /**
     * True only between surfaceCreated and surfaceDestroyed.
     */
    private boolean mHasSurface = false;

    /**
     * コンストラクタ
     * @param context
     */
    public SdeCameraSurfaceView(Context context, SdeCameraClass cameraClass, int surfaceOrientation) {
        super(context);
        mSdeCameraClass = cameraClass;
        mDegrees = surfaceOrientation;

        // スケール用
        gesDetect = new ScaleGestureDetector(context, onScaleGestureListener);

        // サーフェス設定
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // カメラプレビュー用のプッシュバッファ型に設定
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }



    /**
     * カメラを一時停止する
     */
    public void pauseSurface() {
        mSdeCameraClass.closeCamera();
    }

    /**
     * カメラを再開する
     */
    public void resumeSurface() {
        // Without a surface, nothing is opened here; surfaceCreated will open the camera once the
        // surface exists.
        if (mHasSurface) {
            // カメラをオープンする
            mSdeCameraClass.openCamera(getHolder());

            // 枠を変形させない
            int rotation = mSdeCameraClass.getCameraInfo().orientation - mDegrees;
            // Adding 360 keeps the result non-negative, because Java's % keeps the dividend's
            // sign: sensor 90 with mDegrees 270 gives -180, which becomes 180.
            int turnDegree = (rotation + 360) % 360;
            mSdeCameraClass.setCameraOrientation(turnDegree);
            // Height and width are passed swapped, matching the portrait layout that setupCamera
            // builds from them.
            mSdeCameraClass.setupCamera(getHeight(), getWidth(),this);

        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;

        // カメラをオープンする
        mSdeCameraClass.openCamera(getHolder());
        // カメラを設定
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int surfaceHeight = metrics.heightPixels;
        // アプリ表示に合わせて設定
        mSdeCameraClass.setupCamera((int)(surfaceHeight * (4.0 / 3.0)),surfaceHeight,this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;

        // カメラをクローズする
        mSdeCameraClass.closeCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // 表示応答方向が変更された場合の回転角度設定
        int degrees = mSdeCameraClass.getCameraInfo().orientation - mDegrees;
        int turnDegree = (degrees + 360) % 360;
        mSdeCameraClass.setCameraOrientation(turnDegree);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mHasSurface) {
            gesDetect.onTouchEvent(event);
        }
        // Always reports the touch as consumed, even when no surface exists.
        return true;
    }

    private final ScaleGestureDetector.SimpleOnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mSdeCameraClass.setZoom(detector);
            // The base method returns false, so the detector keeps accumulating and getScaleFactor
            // stays relative to the gesture start, as setZoom expects.
            return super.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mSdeCameraClass.startZoom();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }
    };

}
