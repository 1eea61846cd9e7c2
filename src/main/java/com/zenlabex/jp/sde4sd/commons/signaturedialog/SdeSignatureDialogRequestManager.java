package com.zenlabex.jp.sde4sd.commons.signaturedialog;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Holds the stroke being drawn. Points come from the touch (UI) thread and the stroke is drawn
 * on the drawing thread, so every access is synchronised.
 */
public class SdeSignatureDialogRequestManager {
	private static final String LOG_TAG = "SdeSignatureDialogRequestManager";

	private final SdeSignatureDialogSurfaceView.RedrawListener mListener;
	private final Paint mPaint;
	private final Path mPath = new Path();

	public SdeSignatureDialogRequestManager(SdeSignatureDialogSurfaceView.RedrawListener listener, Paint paint) {
		mListener = listener;
		mPaint = paint;
	}

	/** The paint shared with the surface view; its colour and width apply to later draws. */
	public Paint getPaint() {
		return mPaint;
	}

	/** Starts a new stroke at the point. */
	public void startPoint(float x, float y) {
		SdeSignatureDialogLog.d(LOG_TAG, "startPoint (" + x + "," + y + ")");
		synchronized (mPath) {
			mPath.reset();
			mPath.moveTo(x, y);
		}
		mListener.redraw();
	}

	/** Extends the current stroke to the point. */
	public void addPoint(float x, float y) {
		synchronized (mPath) {
			mPath.lineTo(x, y);
		}
		mListener.redraw();
	}

	/** Draws the current stroke with the shared paint. */
	public void draw(Canvas canvas) {
		synchronized (mPath) {
			canvas.drawPath(mPath, mPaint);
		}
	}

	/** Drops the current stroke. */
	public void clear() {
		synchronized (mPath) {
			mPath.reset();
		}
	}
}
