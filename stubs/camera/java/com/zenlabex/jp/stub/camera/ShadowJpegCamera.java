/*
 * Stand-in for the device's camera (android.hardware.Camera, which SdeCameraActivity opens): Robolectric's
 * ShadowCamera, whose takePicture hands the callbacks an empty array, with a takePicture that hands the JPEG callback
 * a plain JPEG of the picture size the app set (a solid grey image, made on the spot with javax.imageio).
 * Registered for the tests and the start in src/test/resources/robolectric.properties.
 */
package com.zenlabex.jp.stub.camera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class ShadowJpegCamera extends ShadowCamera {
    @RealObject private Camera realCamera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        Camera.Size size = realCamera.getParameters().getPictureSize();
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, size.width, size.height);
        g.dispose();
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", picture);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (raw != null) {
            raw.onPictureTaken(null, realCamera); // no raw buffer, as a device without one answers
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(picture.toByteArray(), realCamera);
        }
    }
}
