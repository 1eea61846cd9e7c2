/*
 * Draws the sketch screen's capture and then the user's strokes on top of it, building each stroke
 * from touch events. mPaths and mPaints are parallel lists: index i pairs a path with the paint
 * fixed when that stroke began. onTouchEvent adds to them and asks for a redraw, onDraw replays
 * them in order, and clear empties them.
 */
package com.zenlabex.jp.sbrowser4android.securesketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlSecureSketchActivityPub;

import java.util.ArrayList;
import java.util.List;

/**
 * セキュアスケッチの描画領域<br/>
 * Shows the page capture held by the sketch screen and draws finger strokes over it, each in the
 * colour and thickness selected when the stroke starts. Nothing is saved.
 */
public class SdeSecureSketchSurfaceView extends View {

    private static final String LOG_TAG = "SdeSecureSketchSurfaceView";

    private final SdeCntlSecureSketchActivityPub mActivity;
    /** 描いた線 */
    private final List<Path> mPaths = new ArrayList<>();
    /** 線ごとの色・太さ */
    private final List<Paint> mPaints = new ArrayList<>();
    /** 描画中の線 */
    private Path mCurrentPath;

    public SdeSecureSketchSurfaceView(Context context) {
        super(context);
        // The cast means this view only works inside the sketch activity, because onDraw and
        // onTouchEvent read its capture, colour and thickness fields.
        mActivity = (SdeCntlSecureSketchActivityPub) context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The capture is read from the activity on every draw. A recycled bitmap is skipped rather
        // than drawn, so only the strokes remain.
        Bitmap capture = mActivity.mBmpCapture;
        if (capture != null && !capture.isRecycled()) {
            canvas.drawBitmap(capture, 0, 0, null);
        }
        // Relies on both lists having the same length; every stroke adds to both and clear empties
        // both.
        for (int i = 0; i < mPaths.size(); i++) {
            canvas.drawPath(mPaths.get(i), mPaints.get(i));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each stroke gets its own Paint, so changing colour or thickness later leaves
                // strokes already drawn unchanged.
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setColor(mActivity.mSelectedColor);
                paint.setStrokeWidth(mActivity.mPickerThickness.getValue());
                mCurrentPath = new Path();
                mCurrentPath.moveTo(x, y);
                // A tap alone leaves a dot.
                mCurrentPath.lineTo(x, y);
                // The path is stored at once and then extended in place, so the stroke shows while
                // the finger is still moving.
                mPaths.add(mCurrentPath);
                mPaints.add(paint);
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no current stroke is ignored, for example after clear runs in the
                // middle of a drag.
                if (mCurrentPath != null) {
                    mCurrentPath.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mCurrentPath = null;
                break;
            default:
                // Other actions, such as a second finger, are not consumed and cause no redraw.
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * 描いた線を消す（キャプチャ画像は残す）
     */
    public void clear() {
        SdeCmnLogTrace.d(LOG_TAG, "clear# strokes:" + mPaths.size());
        mPaths.clear();
        mPaints.clear();
        // Dropping the current path means the rest of a drag in progress draws nothing until the
        // next touch-down.
        mCurrentPath = null;
        invalidate();
    }
}
