/*
 * A signature pad drawn on a SurfaceView. Finger strokes are collected by a request manager, and
 * each finished stroke is painted onto an off-screen bitmap that keeps the signature. A separate
 * ViewThread repaints the surface from that bitmap plus the stroke in progress. Touch handling and
 * the setters run on the caller's thread; they reach the painter through RedrawListenerImpl, whose
 * lock, condition and flag wake the thread only when a redraw was asked for. The bitmap is guarded
 * by synchronizing on its canvas, and save() returns it as a Base64 PNG string.
 */
package com.zenlabex.jp.sde4sd.commons.signaturedialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The bitmap takes the width and height given here and keeps that size; surfaceChanged does not
 * resize it.
 */
public class SdeSignatureDialogSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String LOG_TAG = "SdeSignatureDialogSurfaceView";
	private static final int DEFAULT_BACKGROUNDCOLOR = Color.WHITE;
	private static final int DEFAULT_COLOR = Color.BLACK;
	private static final float DEFAULT_THICKNESS = 2.0f;
	private static final float CORNER_EFFECT_PATH_RADIUS = 25.0f;

	private final Context mContext;
	private final RedrawListenerImpl mRedrawListener = new RedrawListenerImpl();
	private final SurfaceHolder mHolder;
	/**
	 * Holds every finished stroke; drawTo copies it first in each frame, and save() encodes it.
	 */
	private final Bitmap mBackgroundBitmap;
	/**
	 * Draws onto the bitmap, and also serves as the monitor for every read or write of that
	 * bitmap.
	 */
	private final Canvas mBackgroundCanvas;

	private final SdeSignatureDialogRequestManager mRequestManager;

	/**
	 * Replaced each time surfaceCreated runs, so each new surface gets its own drawing thread.
	 */
	private ViewThread mThread;
	/**
	 * Used only by clearAllCanvas; the constructor fills the bitmap with DEFAULT_BACKGROUNDCOLOR
	 * directly.
	 */
	private int mBackgroundColor = DEFAULT_BACKGROUNDCOLOR;

	public SdeSignatureDialogSurfaceView(final Context context, final int width, final int height) {
		super(context);
		SdeSignatureDialogLog.d(LOG_TAG, LOG_TAG + "#IN");

		mContext = context;

		mHolder = getHolder();
		mHolder.addCallback(this);

		mBackgroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mBackgroundCanvas = new Canvas(mBackgroundBitmap);
		// SRC replaces the pixels, alpha included, instead of blending over them.
		mBackgroundCanvas.drawColor(DEFAULT_BACKGROUNDCOLOR, PorterDuff.Mode.SRC);

		// The request manager uses this same Paint object; setColor and setThickness change it
		// later through getPaint().
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(DEFAULT_THICKNESS);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		// Rounds the joins between successive touch samples with a radius of 25, smoothing the
		// polyline.
		paint.setPathEffect(new CornerPathEffect(CORNER_EFFECT_PATH_RADIUS));
		paint.setColor(DEFAULT_COLOR);

		mRequestManager = new SdeSignatureDialogRequestManager(mRedrawListener, paint);

		SdeSignatureDialogLog.d(LOG_TAG, LOG_TAG + "#OUT");
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
	    SdeSignatureDialogLog.d(LOG_TAG, "surfaceCreated#IN");

		// Touch input is attached only once a surface exists.
		setOnTouchListener(new TouchListener());
		mThread = new ViewThread();
		mThread.start();

		// Asks for a first frame so the new surface shows what the bitmap already holds.
		mRedrawListener.redraw();

		SdeSignatureDialogLog.d(LOG_TAG, "surfaceCreated#OUT");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	    SdeSignatureDialogLog.d(LOG_TAG, "surfaceChanged#IN");
	    SdeSignatureDialogLog.d(LOG_TAG, "surfaceChanged#OUT");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	    SdeSignatureDialogLog.d(LOG_TAG, "surfaceDestroyed#IN");

		// Clears the run flag and interrupts the thread without joining it, so a frame may still
		// be finishing when this returns.
		mThread.stopThread();

		SdeSignatureDialogLog.d(LOG_TAG, "surfaceDestroyed#OUT");
	}

	/**
	 * Draws the background and foreground.
	 *
	 * @param canvas Canvas
	 */
	private void drawTo(final Canvas canvas) {
	    SdeSignatureDialogLog.d(LOG_TAG, "drawTo#IN");

		// Holding the bitmap monitor stops a stroke commit or a clear from changing the bitmap
		// halfway through the copy.
		synchronized (mBackgroundCanvas) {
			canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
			mRequestManager.draw(canvas);
		}

		SdeSignatureDialogLog.d(LOG_TAG, "drawTo#OUT");
	}

	/**
	 * Writes the current stroke onto the background canvas.
	 */
	private void drawToBackground() {
	    SdeSignatureDialogLog.d(LOG_TAG, "drawToBackground#IN");

		synchronized (mBackgroundCanvas) {
			// Burns the current stroke into the bitmap; the touch handler clears the manager right
			// after, so the stroke is not drawn twice.
			mRequestManager.draw(mBackgroundCanvas);
		}

		mRedrawListener.redraw();

		SdeSignatureDialogLog.d(LOG_TAG, "drawToBackground#OUT");
	}

	public void setColor(final String strColor){
	    SdeSignatureDialogLog.d(LOG_TAG, "setColor#IN (" + strColor + ")");

		// Input is six hex digits without '#'. For example "0000ff" becomes "ff0000ff", which is
		// opaque blue. Bad input leaves the paint unchanged and is only logged.
		try {
			// Prepend an opaque alpha so the value has 8 hexadecimal digits
			final int color = parseHexString("ff" + strColor);
			mRequestManager.getPaint().setColor(color);
			SdeSignatureDialogLog.d(LOG_TAG, "setColor: " + color);
		} catch (NumberFormatException e) {
	        SdeCmnLogTrace.w(LOG_TAG, "setColor# NumberFormatException", e);
	        SdeSignatureDialogLog.ex(e, 11, 34);
	        SdeSignatureDialogLog.d(LOG_TAG, "setColor:invalid strColor");
		}

		SdeSignatureDialogLog.d(LOG_TAG, "setColor#OUT");
	}

	public void setCanvasBackgroundColor(final String strColor){
	    SdeSignatureDialogLog.d(LOG_TAG, "setCanvasBackgroundColor#IN (" + strColor + ")");

		try {
            // Prepend an opaque alpha so the value has 8 hexadecimal digits
            mBackgroundColor = parseHexString("ff" + strColor);
			// Applying a new background repaints the whole bitmap and erases the signature.
			clearAllCanvas();
		} catch (NumberFormatException e) {
	        SdeCmnLogTrace.w(LOG_TAG, "setCanvasBackgroundColor# NumberFormatException", e);
	        SdeSignatureDialogLog.ex(e, 11, 34);
			SdeSignatureDialogLog.d(LOG_TAG, "setBackgroundColor:invalid strColor");
		}

		SdeSignatureDialogLog.d(LOG_TAG, "setCanvasBackgroundColor#OUT");
	}

	/**
	 * Generates a color value from a hexadecimal string.<br>
	 * Performs a check before conversion.
	 *
	 * @param hexString hexadecimal numerical colors
	 * @throws {@link NumberFormatException} are incorrectly formatted hexadecimal
	 * @return Color values
	 */
    private int parseHexString(String hexString) throws NumberFormatException {
        SdeSignatureDialogLog.d(LOG_TAG, "parseHexString#IN (" + hexString + ")");

        // Null and wrong lengths are rejected before parsing. For example, "ff" + "12345" has 7
        // digits and throws.
        if (hexString == null) {
            SdeSignatureDialogLog.d(LOG_TAG, "parseHexString: hexString is null");
            throw new NumberFormatException();
        }
        int numberOfDigits = hexString.length();
        SdeSignatureDialogLog.d(LOG_TAG, "parseHexString: numberOfDigits:" + numberOfDigits);
        // Alpha plus RGB: exactly 8 hexadecimal digits are expected.
        if (numberOfDigits != 8) {
            SdeSignatureDialogLog.d(LOG_TAG, "parseHexString: invalid numberOfDigits");
            throw new NumberFormatException();
        }
        try {
            // With '#' and 8 digits, parseColor reads AARRGGBB. A non-hex character makes it throw
            // IllegalArgumentException, which is rethrown as NumberFormatException so callers
            // handle a single type.
            int retc = Color.parseColor("#" + hexString);
            SdeSignatureDialogLog.d(LOG_TAG, "parseHexString#OUT (" + retc + ")");
            return retc;
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException will return to NumberFormatException.
            SdeCmnLogTrace.w(LOG_TAG, "parseHexString# IllegalArgumentException", e);
            SdeSignatureDialogLog.d(LOG_TAG, "parseHexString: invalid numberOfDigits");
            throw new NumberFormatException();
        }
    }

	public void setThickness(final int thickness) {
	    SdeSignatureDialogLog.d(LOG_TAG, "setThickness#IN (" + thickness + ")");

		// The int becomes the stroke width in pixels for strokes drawn from now on.
		mRequestManager.getPaint().setStrokeWidth(thickness);

		SdeSignatureDialogLog.d(LOG_TAG, "setThickness#OUT");
	}

	public void clear() {
	    SdeSignatureDialogLog.d(LOG_TAG, "clear#IN");

		// Asks the user to confirm. Only OK clears the canvas; the cancel button has no listener
		// and just closes the dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getResources().getString(R.string.confirm));
		builder.setMessage(getResources().getString(R.string.msg_clear_sign)
				+ System.getProperty("line.separator")
				+ getResources().getString(R.string.msg_is_ok));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearAllCanvas();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), null);
		builder.show();
		SdeSignatureDialogLog.d(LOG_TAG, "clear#OUT");
	}

	public void clearAllCanvas() {
	    SdeSignatureDialogLog.d(LOG_TAG, "clearAllCanvas#IN");

	    // Takes the redraw lock before the bitmap monitor, the same order the ViewThread uses
	    // (lock, then drawTo's monitor). The redraw call below re-enters the ReentrantLock already
	    // held here.
	    mRedrawListener.mLock.lock();
	    try {
            synchronized (mBackgroundCanvas) {
                mBackgroundCanvas.drawColor(mBackgroundColor, PorterDuff.Mode.SRC);
                mRedrawListener.redraw();
            }
	    } finally {
	        mRedrawListener.mLock.unlock();
	    }

		SdeSignatureDialogLog.d(LOG_TAG, "clearAllCanvas#OUT");
	}

	public String save() {
	    SdeSignatureDialogLog.d(LOG_TAG, "save#IN");

	    // Stays empty if compression throws, so callers get "" rather than null.
	    String sign = "";
	    ByteArrayOutputStream baos = null;
	    try {
	        baos = new ByteArrayOutputStream();
	        // Only the bitmap is encoded, so a stroke still under the finger is not included. PNG
	        // is lossless, so the quality value of 100 has no effect.
	        mBackgroundBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	        baos.flush();
	        // Base64 encoding without CR LF
	        sign = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
	    } catch (IOException e) {
	        SdeCmnLogTrace.e(LOG_TAG, "save# IOException", e);
	        SdeSignatureDialogLog.ex(e, 11, 34);
	        SdeCmnLogTrace.e(LOG_TAG, "save# IOException", e);
	    } finally {
	        if (baos != null) {
	            try {
	                baos.close();
	            } catch (Exception e) {
	                SdeCmnLogTrace.e(LOG_TAG, "save# Exception", e);
	                SdeSignatureDialogLog.ex(e, 11, 16);
	                SdeCmnLogTrace.e(LOG_TAG, "save# Exception", e);
	            }
	        }
	    }

	    SdeSignatureDialogLog.d(LOG_TAG, "save#OUT (" + sign + ")");

	    return sign;
	}

	protected interface RedrawListener {
		void redraw();
	}

	/**
	 * Thread for plotting.
	 *
	 */
	private class ViewThread extends Thread {
        private static final String LOG_TAG = "ViewThread";
        /**
         * Cleared by stopThread from another thread; the interrupt that follows ends a pending
         * await.
         */
        private boolean mCanRun = true;

        public void stopThread() {
            SdeSignatureDialogLog.d(LOG_TAG, "stopThread#IN");

            mCanRun = false;
            interrupt();

            SdeSignatureDialogLog.d(LOG_TAG, "stopThread#OUT");
        }

        @Override
        public void run() {
            SdeSignatureDialogLog.d(LOG_TAG, "run#IN");

            while (mCanRun) {
                try {
                    // The lock is held across the wait, the draw and the post; await releases it
                    // while waiting.
                    mRedrawListener.mLock.lock();
                    // Looping rechecks the flag after every wakeup, including spurious ones.
                    while (!mRedrawListener.mNeedRedraw) {
                        mRedrawListener.mCondition.await();
                    }
                    final Canvas canvas = mHolder.lockCanvas();
                    // Once the surface is gone lockCanvas gives null; the thread then ends, and
                    // surfaceCreated starts a new one for a new surface.
                    if (canvas == null) break;
                    drawTo(canvas);
                    // Clears the flag while the lock is still held. A redraw requested during this
                    // frame blocks on the lock and sets the flag again afterwards, which triggers
                    // one more frame.
                    mRedrawListener.didRedraw();
                    mHolder.unlockCanvasAndPost(canvas);
                } catch (InterruptedException e) {
                    SdeCmnLogTrace.e(LOG_TAG, "run# InterruptedException", e);
                    // Restores the interrupt status; once stopThread has cleared mCanRun, the loop
                    // exits.
                    Thread.currentThread().interrupt();
                } finally {
                    mRedrawListener.mLock.unlock();
                }
            }

            SdeSignatureDialogLog.d(LOG_TAG, "run#OUT");
        }
    }

	/**
	 * OnTouchListener
	 *
	 */
    private class TouchListener implements View.OnTouchListener {
        private static final String LOG_TAG = "TouchListener";

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            SdeSignatureDialogLog.d(LOG_TAG, "onTouch#IN");

            // Actions other than the three below return false, so the view does not consume them.
            final int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Starts a new stroke at the touch point; each move then appends a point to
                    // it.
                    mRequestManager.startPoint(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    mRequestManager.addPoint(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    // The order matters: the stroke is committed to the bitmap first and then
                    // dropped from the manager. Reversing the two would lose the stroke.
                    drawToBackground();
                    mRequestManager.clear();
                    break;
                default:
                    SdeSignatureDialogLog.d(LOG_TAG, "onTouch#OUT");
                    return false;
            }

            SdeSignatureDialogLog.d(LOG_TAG, "onTouch#OUT");

            return true;
        }
    }

	private class RedrawListenerImpl implements RedrawListener {
	    private static final String LOG_TAG = "RedrawListener";
		private final Lock mLock;
		private final Condition mCondition;
		/**
		 * Read and written only while mLock is held. It starts true, so the first frame is drawn
		 * without a request.
		 */
		private boolean mNeedRedraw;

		public RedrawListenerImpl() {
			mLock = new ReentrantLock();
			mCondition = mLock.newCondition();
			mNeedRedraw = true;
		}

		@Override
		public void redraw() {
		    SdeSignatureDialogLog.d(LOG_TAG, "redraw#IN");

			mLock.lock();
			mNeedRedraw = true;
			// Wakes the ViewThread if it is waiting in await.
			mCondition.signalAll();
			mLock.unlock();

			SdeSignatureDialogLog.d(LOG_TAG, "redraw#OUT");
		}

		/**
		 * Called only from run, which holds mLock at that point.
		 */
		private void didRedraw() {
		    SdeSignatureDialogLog.d(LOG_TAG, "didRedraw#IN");

			mNeedRedraw = false;

			SdeSignatureDialogLog.d(LOG_TAG, "didRedraw#OUT");
		}
	}
}
