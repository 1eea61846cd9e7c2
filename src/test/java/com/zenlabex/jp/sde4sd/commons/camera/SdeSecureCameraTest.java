/*
 * Drives the camera bridge the way a page calls it. A capture URL given to TopScreen.call starts
 * CameraAppProxyActivity, which starts SdeCameraActivity. The camera's result goes back to the
 * proxy, and the callback JavaScript is read from the top screen. The proxy sits in a static field
 * between openCamera and returnTo, so those two calls must pair up.
 */
package com.zenlabex.jp.sde4sd.commons.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdeSecureCameraTest {
    private static final String CAPTURE = "com.zenlabex.jp.sde4sd.commons.camera.SdeSecureCamera/capture?callback=cb";

    @Test
    public void pageGetsTheTakenPictureOrTheCancel() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        // Camera permission is granted on the application shadow before any camera screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        SdeCameraActivity camera = openCamera(top);
        camera.findViewById(R.id.capture).performClick();
        camera.findViewById(R.id.finish).performClick();
        String js = returnTo(top, camera);
        // the portrait screen turns the picture a quarter
        assertTrue(js.matches("cb\\(\\{\"errormsg\":\"\",\"status\":\"status.OK\"\\},\\{\"image\":\"iVBOR[^\"]+\",\"width\":480,\"height\":640\\}\\)"));

        camera = openCamera(top);
        // An empty byte array goes straight to the picture callback; since it cannot decode,
        // finish leaves the screen open, and only a retake followed by cancel closes it.
        camera.new TakePictureCallback().onPictureTaken(new byte[0], null); // a picture that does not decode
        camera.findViewById(R.id.finish).performClick();
        assertFalse(camera.isFinishing());
        camera.findViewById(R.id.reCapture).performClick();
        camera.findViewById(R.id.cancel).performClick();
        // Cancel still reports status OK, but with no image object after the status.
        assertEquals("cb({\"errormsg\":\"\",\"status\":\"status.OK\"})", returnTo(top, camera));
    }

    @Test
    public void turnedDisplayTurnsControlsAndPicture() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90); // portrait on a device whose natural side is landscape
        SdeCameraActivity camera = openCamera(top);
        // The listener field is private, so it is reached by reflection to feed an orientation
        // directly.
        Field listener = SdeCameraActivity.class.getDeclaredField("mOrientationListener");
        listener.setAccessible(true);
        ((OrientationEventListener) listener.get(camera)).onOrientationChanged(0); // held upright on its natural side: a quarter turn
        // The capture button is turned a quarter back, to -90 degrees, for a display at
        // ROTATION_90 held at orientation 0.
        assertEquals(-90f, camera.findViewById(R.id.capture).getRotation(), 0f);
        camera.findViewById(R.id.capture).performClick();
        camera.findViewById(R.id.finish).performClick();
        Matcher js = Pattern.compile(".*\"image\":\"([^\"]+)\",\"width\":(\\d+),\"height\":(\\d+).*").matcher(returnTo(top, camera));
        assertTrue(js.matches());
        byte[] png = Base64.decode(js.group(1).replace("\\u003d", "="), Base64.DEFAULT);
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The width and height in the callback must equal the decoded picture's own size after the
        // turn.
        assertEquals(picture.getWidth() + "x" + picture.getHeight(), js.group(2) + "x" + js.group(3));
    }

    private static CameraAppProxyActivity proxy;

    /** The page's call up to the camera screen the proxy started. */
    private static SdeCameraActivity openCamera(SdeCntlTopActivityPub top) throws Exception {
        TopScreen.call(top, CAPTURE);
        proxy = TopScreen.started(CameraAppProxyActivity.class).get();
        SdeCameraActivity camera = TopScreen.started(SdeCameraActivity.class).get();
        // the window gives the preview its surface, as a device's does (Robolectric's never does), and the camera opens
        FakeSurfaceHolder surface = shadowOf((SurfaceView) ((ViewGroup) camera.findViewById(R.id.cameraPreview)).getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
        }
        return camera;
    }

    private static String returnTo(SdeCntlTopActivityPub top, Activity camera) {
        // The camera must already be finishing; its result is then delivered to the proxy, which
        // passes it on to the page.
        assertTrue(camera.isFinishing());
        TopScreen.returnResult(proxy, camera, SdeCameraActivity.class);
        return TopScreen.js(top);
    }
}
