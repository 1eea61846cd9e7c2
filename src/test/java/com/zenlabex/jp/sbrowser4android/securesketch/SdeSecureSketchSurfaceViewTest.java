package com.zenlabex.jp.sbrowser4android.securesketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.control.ETopScreen;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlSecureSketchActivityPub;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Secure sketch from the top screen's menu: it shows the page capture, takes a stroke, and clears it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdeSecureSketchSurfaceViewTest {

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static int pixel(View v, int x, int y) {
        Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        return shot.getPixel(x, y);
    }

    @Test
    public void sketchOverCaptureAndClear() {
        SdeCntlTopActivityPub top = ETopScreen.launch();
        ETopScreen.tapMenu(top, 10);                 // secure sketch
        Intent started = shadowOf(top).getNextStartedActivity();
        SdeCntlSecureSketchActivityPub sketch =
                Robolectric.buildActivity(SdeCntlSecureSketchActivityPub.class, started).setup().get();
        ETopScreen.settle();
        View surface = ((FrameLayout) sketch.findViewById(R.id.securesketch_surface_layout)).getChildAt(0);
        int capture = pixel(surface, 20, 20);

        touch(surface, MotionEvent.ACTION_DOWN, 10, 20);
        touch(surface, MotionEvent.ACTION_MOVE, 30, 20);
        touch(surface, MotionEvent.ACTION_UP, 30, 20);
        assertEquals(sketch.mSelectedColor, pixel(surface, 20, 20));
        assertNotEquals(capture, sketch.mSelectedColor);

        View clear = sketch.findViewById(R.id.clear);
        touch(clear, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(capture, pixel(surface, 20, 20));
    }
}
