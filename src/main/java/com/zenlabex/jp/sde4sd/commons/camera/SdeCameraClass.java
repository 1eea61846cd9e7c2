/*
 * Wraps a single android.hardware.Camera (id 0) for a live preview with pinch zoom. openCamera
 * opens the camera, binds it to the preview surface and picks continuous-picture focus when it is
 * supported. setupCamera must follow: it picks preview and picture sizes, resizes the SurfaceView,
 * applies flash and focus, derives the zoom step size and starts the preview. During a pinch,
 * startZoom runs once and setZoom runs on each scale event, using the unitScale that setupCamera
 * computed. closeCamera releases the camera and nulls mCam, which setCameraOrientation,
 * setupCamera and setZoom check before acting.
 */
package com.zenlabex.jp.sde4sd.commons.camera;

import android.hardware.Camera;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

import java.io.IOException;
import java.util.List;

public class SdeCameraClass {
    private static final String TAG = "SdeCameraClass";      // TAG

    private int mCameraId = 0;                              // カメラID
    private Camera mCam;                                    // Cameraインスタンス
    /**
     * Zoom steps already applied during the current pinch, in the same units as setZoom's
     * scaleFactor; startZoom resets it to 0.
     */
    private int currentScaleFactor;                         // ズーム倍率
    /**
     * Change in gesture scale factor that maps onto the whole zoom range; with 1.0, a scale factor
     * of 2.0 is meant to reach max zoom.
     */
    private float bandScale = 1.0f;                         // ズーム倍率
    /**
     * Gesture scale change per zoom step, set in setupCamera as bandScale / maxZoom; a max zoom of
     * 30 gives about 0.0333. It stays 0 until setupCamera reaches that line.
     */
    private float unitScale = 0.0f;                         // ズーム倍率

    /**
     * Camera インスタンスを返す
     * @return mCam
     *          Camera インスタンス
     */
    public Camera getCamera() {
        return mCam;
    }

    /**
     * CameraInfo インスタンスを返す
     * @return camInfo
     *          CameraInfo インスタンス
     */
    public Camera.CameraInfo getCameraInfo() {
        // Queries the static camera info for mCameraId on every call, so it works while mCam is
        // closed or null.
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, camInfo);
        return camInfo;
    }

    /**
     * カメラをオープンする
     * @param SurfaceHolder holder カメラ用SurfaceViewホルダ
     */
    public void openCamera(SurfaceHolder holder) {
        // Any failure, including Camera.open throwing because the camera is in use, is only
        // logged. mCam can then be null, or open but without a preview display, and the caller is
        // not told.
        try {
            // カメラを起動
            mCam = Camera.open(mCameraId);

            // カメラデータ取得先
            mCam.setPreviewDisplay(holder);

            // オートフォーカス設定
            Camera.Parameters params = mCam.getParameters();
            // The mode is set only when the camera lists it, because setParameters rejects
            // unsupported values.
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCam.setParameters(params);
            }
        } catch (IOException e) {
            SdeCmnLogTrace.e(TAG, "openCamera# IOException", e);
        } catch (Exception e) {
            SdeCmnLogTrace.e(TAG, "openCamera# Exception", e);
        }

    }

    /**
     * カメラの向きを設定する
     * @param int degrees 回転角度(0/90/180/270)
     */
    public void setCameraOrientation(int degrees) {
        // 向きを設定
        if (mCam != null) {
            mCam.setDisplayOrientation(degrees);
        }
    }

    /**
     * カメラを設定する
     * @param int surfaceWidth surfaceViewの横幅
     * @param int surfaceHeight surfaceViewの高さ
     * @param SurfaceView surfaceView　サーフェスビュー
     */
    public void setupCamera(int surfaceWidth, int surfaceHeight, SurfaceView surfaceView) {
        // Nothing happens unless openCamera has succeeded.
        if (mCam == null) return;
        // カメラの設定を取り込む
        Camera.Parameters camParam = mCam.getParameters();
        // プレビューサイズを取得
        Camera.Size previewSize = getOptimalPreviewSize(camParam.getSupportedPreviewSizes(), surfaceWidth, surfaceHeight);
        // This return and the one below skip setParameters and startPreview, so the preview never
        // starts.
        if (previewSize == null) return;
        // プレビューサイズを設定
        camParam.setPreviewSize(previewSize.width, previewSize.height);

        // プレビューサイズに合わせてフレームの座標を更新
        float scale = (float)previewSize.height / (float)surfaceHeight;
        if (surfaceView != null) {
            // The view is made surfaceHeight wide and previewSize.width / scale tall, treating the
            // landscape preview as portrait. With a 1280x720 preview and surfaceHeight 1080, scale
            // is 0.6667 and the view becomes 1080 x 1920.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(surfaceHeight, (int)(previewSize.width / scale));
            lp.gravity = Gravity.CENTER;
            surfaceView.setLayoutParams(lp);
        }

        // プレビューサイズに対する最適な写真サイズを算出
        Camera.Size  photoSize = getOptimalPictureSize(camParam.getSupportedPictureSizes(), previewSize);
        if (photoSize == null) return;
        // 写真のサイズを設定
        camParam.setPictureSize(photoSize.width,photoSize.height);

        // フラッシュ設定
        List<String> flashModes = camParam.getSupportedFlashModes();
        // getSupportedFlashModes returns null on cameras without a flash, hence the null check.
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
            camParam.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        }
        // オートフォーカス設定
        // Only when supported, as in openCamera, since setParameters throws on a rejected value.
        List<String> focusModes = camParam.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            camParam.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        // ズーム調整
        unitScale = bandScale/camParam.getMaxZoom();
        // カメラにパラメタを設定
        mCam.setParameters(camParam);
        // プレビュー開始
        mCam.startPreview();
    }

    /**
     * カメラをクローズする
     */
    public void closeCamera() {
        // The null guard makes repeated calls harmless, and clearing the field lets the other
        // methods see that the camera is closed.
        if (mCam != null) {
            mCam.release();
            mCam = null;
        }
    }

    /**
     * ズーム調整初期化
     */
    public void startZoom() {
        currentScaleFactor = 0;
    }

    /**
     * ズーム調整
     * @param detector ScaleGestureDetector
     */
    public void setZoom(ScaleGestureDetector detector) {
        if (mCam == null) return;
        // The factor is measured from the start of the gesture. With unitScale 0.0333, a factor of
        // 1.5 gives 15 steps and 0.8 gives -6, because the int cast truncates toward zero.
        int scaleFactor = (int) ((detector.getScaleFactor() - 1) / unitScale);
        // Only the difference from the steps already applied is added, so the zoom follows the
        // gesture's total factor without adding earlier steps twice.
        int relativeFactor = scaleFactor - currentScaleFactor;
        if (relativeFactor != 0) {
            Camera.Parameters param = mCam.getParameters();
            int zv = param.getZoom();
            int z = zv + relativeFactor;
            // Clamps the new zoom to 0..maxZoom.
            if (z > param.getMaxZoom()) {
                z = param.getMaxZoom();
            } else if (z < 0) {
                z = 0;
            }
            if (z != zv) {
                param.setZoom(z);
            }
            // Parameters are written and currentScaleFactor advances even when clamping left z
            // unchanged, so steps past a limit are used up.
            mCam.setParameters(param);
            currentScaleFactor = scaleFactor;
        }
    }

    // 適切なPreviewサイズのオブジェクトを返す
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        // Two passes pick a size. The first keeps sizes whose width/height lies within 0.1 of w/h
        // and takes the height nearest h, with the earliest size winning ties. Example: for target
        // 1440x1080 (1.333), 1920x1080 (1.778) is skipped and 1440x1080 wins. The result is null
        // only when the list is null or empty.
        final double ASPECT_TOLERANCE = 0.1;

        double targetRatio = (double) w / h;                // ターゲットのアスペクト比
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // ターゲットの縦サイズに近いサイズを、許容範囲内のアスペクト比の中から検出
        for (Camera.Size size : sizes) {
            // 許容範囲を超えるアスペクト比のものは候補から除外する
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // 条件をすべて満たすサイズが見つからない場合は、ターゲットの縦サイズに最も近いものを検出
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }


    // previewのサイズに合わせて適切なpictureサイズを返す
    private Camera.Size getOptimalPictureSize(List<Camera.Size> sizes, Camera.Size pre) {
        // Uses the same two-pass search, but the target is the chosen preview's ratio and height,
        // so the picture shares the preview's aspect where one matches. A 1440x1080 preview would
        // take 4032x3024 (1.333) over 4032x2268.
        final double ASPECT_TOLERANCE = 0.1;

        double targetRatio = (double) pre.width / pre.height;       // ターゲットのアスペクト比
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = pre.height;

        // ターゲットの縦サイズに近いサイズを、許容範囲内のアスペクト比の中から検出
        for (Camera.Size size : sizes) {
            // 許容範囲を超えるアスペクト比のものは候補から除外する
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // 条件をすべて満たすサイズが見つからない場合は、ターゲットの縦サイズに最も近いものを検出
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }


}
