package com.zenlabex.jp.sde4sd.commons.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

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
        camera.findViewById(R.id.capture).performClick();
        camera.findViewById(R.id.finish).performClick();
        String js = returnTo(top, camera);
        // the portrait screen turns the picture a quarter
        assertTrue(js.matches("cb\\(\\{\"errormsg\":\"\",\"status\":\"status.OK\"\\},\\{\"image\":\"iVBOR[^\"]+\",\"width\":480,\"height\":640\\}\\)"));

        camera = openCamera(top);
        camera.findViewById(R.id.cancel).performClick();
        assertEquals("cb({\"errormsg\":\"\",\"status\":\"status.OK\"})", returnTo(top, camera));
    }

    private static CameraAppProxyActivity proxy;

    /** The page's call up to the camera screen the proxy started. */
    private static SdeCameraActivity openCamera(SdeCntlTopActivityPub top) throws Exception {
        TopScreen.call(top, M);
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
        assertTrue(camera.isFinishing());
        TopScreen.returnResult(proxy, camera, SdeCameraActivity.class);
        return TopScreen.js(top);
    }
}
