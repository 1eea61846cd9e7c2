/*
 * Runs the secure camera bridge end to end. The page's capture call starts a proxy activity, which
 * starts the camera activity. The test feeds a picture or a cancel there and returns the camera's
 * result to the proxy, after which the top screen runs the page callback. A taken picture comes
 * back as Base64 image data with its size; a cancel comes back as a bare OK status.
 */
package com.zenlabex.jp.sde4sd.commons.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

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

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdeSecureCameraTest {
    private static final String M = "com.zenlabex.jp.sde4sd.commons.camera.SdeSecureCamera/capture?callback=cb";

    @Test
    public void pageGetsTheTakenPictureOrTheCancel() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        SdeCameraActivity camera = openCamera(top);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 40 by 30 JPEG written with ImageIO serves as the picture the camera hands over.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // Calls the picture callback directly, as a shot would, with null as the camera argument.
        camera.new TakePictureCallback().onPictureTaken(jpeg.toByteArray(), null);
        camera.findViewById(R.id.finish).performClick();
        String js = returnTo(top, camera);
        // the portrait screen turns the picture a quarter
        assertTrue(js.matches("cb\\(\\{\"errormsg\":\"\",\"status\":\"status.OK\"\\},\\{\"image\":\"iVBOR[A-Za-z0-9+/=]+\",\"width\":30,\"height\":40\\}\\)"));

        camera = openCamera(top);
        camera.findViewById(R.id.cancel).performClick();
        // A cancel carries no data object, only the status.
        assertEquals("cb({\"errormsg\":\"\",\"status\":\"status.OK\"})", returnTo(top, camera));
    }

    /**
     * Set by openCamera and read by returnTo, since the camera's result goes back to the proxy
     * that started it.
     */
    private static CameraAppProxyActivity proxy;

    /** The page's call up to the camera screen the proxy started. */
    private static SdeCameraActivity openCamera(SdeCntlTopActivityPub top) throws Exception {
        // The returned JavaScript is ignored here; the callback only comes after the camera screen
        // finishes.
        TopScreen.call(top, M);
        proxy = TopScreen.started(CameraAppProxyActivity.class).get();
        return TopScreen.started(SdeCameraActivity.class).get();
    }

    private static String returnTo(SdeCntlTopActivityPub top, Activity camera) {
        // The finish and cancel buttons must close the camera screen before its result is handed
        // to the proxy.
        assertTrue(camera.isFinishing());
        TopScreen.returnResult(proxy, camera, SdeCameraActivity.class);
        return TopScreen.js(top);
    }
}
