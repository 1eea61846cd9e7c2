package com.zenlabex.jp.sbrowser4android.securesketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlSecureSketchActivityPub;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Secure sketch from the top screen's menu: it shows the page capture, takes a stroke, clears it, and closes when recreated. */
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
        SdeCntlTopActivityPub top = TopScreen.launch();
        TopScreen.tapMenu(top, 10);                  // secure sketch
        Intent started = shadowOf(top).getNextStartedActivity();
        // A Robolectric WebView is never laid out (0 x 0), so the page capture the top screen
        // takes is empty here: hand the screen a capture as the top screen would.
        Bitmap page = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        page.eraseColor(0xFF336699);
        ((SdeDataApplication) top.getApplication()).setbrowserCaptureData(page);
        ActivityController<SdeCntlSecureSketchActivityPub> screen =
                Robolectric.buildActivity(SdeCntlSecureSketchActivityPub.class, started).setup();
        SdeCntlSecureSketchActivityPub sketch = screen.get();
        TopScreen.settle();
        View surface = ((FrameLayout) sketch.findViewById(R.id.securesketch_surface_layout)).getChildAt(0);
        assertEquals(0xFF336699, pixel(surface, 20, 20));

        touch(surface, MotionEvent.ACTION_DOWN, 10, 20);
        touch(surface, MotionEvent.ACTION_MOVE, 30, 20);
        touch(surface, MotionEvent.ACTION_UP, 30, 20);
        assertEquals(sketch.mSelectedColor, pixel(surface, 20, 20));
        assertNotEquals(0xFF336699, sketch.mSelectedColor);

        View clear = sketch.findViewById(R.id.clear);
        touch(clear, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(0xFF336699, pixel(surface, 20, 20));

        // a configuration change recreates the screen after the capture was handed over
        screen.recreate();
        assertTrue(screen.get().isFinishing());
    }
}
