package com.zenlabex.jp.sde4sd.commons.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;
import com.zenlabex.jp.sde4sd.commons.FBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        SdeCntlTopActivityPub top = FBridge.launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        SdeCameraActivity camera = openCamera(top);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        camera.new TakePictureCallback().onPictureTaken(jpeg.toByteArray(), null);
        camera.findViewById(R.id.finish).performClick();
        String js = returnTo(top, camera);
        // the portrait screen turns the picture a quarter
        assertTrue(js.matches("cb\\(\\{\"errormsg\":\"\",\"status\":\"status.OK\"\\},\\{\"image\":\"iVBOR[A-Za-z0-9+/=]+\",\"width\":30,\"height\":40\\}\\)"));

        camera = openCamera(top);
        camera.findViewById(R.id.cancel).performClick();
        assertEquals("cb({\"errormsg\":\"\",\"status\":\"status.OK\"})", returnTo(top, camera));
    }

    private static CameraAppProxyActivity proxy;

    /** The page's call up to the camera screen the proxy started. */
    private static SdeCameraActivity openCamera(SdeCntlTopActivityPub top) throws Exception {
        FBridge.call(top, M);
        proxy = FBridge.started(CameraAppProxyActivity.class).get();
        Intent intent = shadowOf(proxy).getNextStartedActivityForResult().intent;
        assertEquals(SdeCameraActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SdeCameraActivity.class, intent).setup().get();
    }

    private static String returnTo(SdeCntlTopActivityPub top, Activity camera) {
        assertTrue(camera.isFinishing());
        shadowOf(proxy).receiveResult(new Intent(proxy, SdeCameraActivity.class),
                shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        return FBridge.js(top);
    }
}
