/*
 * Starts a QR-code read from the page, then plays the part of the scanner. The test checks the
 * scan intent that QRCodeReaderActivity launches, feeds back a scanned "hello", and expects the
 * page callback to receive it.
 */
package com.zenlabex.jp.sde4sd.commons.qrcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class)
public class QRCodeReaderTest {

    @Test
    public void pageGetsTheScannedText() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TopScreen.call(top, "com.zenlabex.jp.sde4sd.commons.qrcode.QRCodeReader/read?callback=cb&barcodeformat=qrcode");
        // The bridge opens QRCodeReaderActivity; started() hands back its controller so the test
        // can drive its lifecycle.
        ActivityController<QRCodeReaderActivity> reader = TopScreen.started(QRCodeReaderActivity.class);

        // The reader starts QRCodeCaptureActivity for a result; this is that request.
        Intent scan = shadowOf(reader.get()).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // With barcodeformat=qrcode the capture activity is still asked for four formats.
        assertEquals("QR_CODE,DATA_MATRIX,PDF_417,AZTEC", scan.getStringExtra("SCAN_FORMATS"));
        // Delivers the result that a successful scan would return, with the text in SCAN_RESULT.
        shadowOf(reader.get()).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "hello"));
        // The reader is torn down before the page's JavaScript is read.
        reader.pause().stop().destroy();
        // The scanned text reaches the page as a double-quoted second callback argument.
        assertEquals("cb({\"errormsg\":\"\",\"status\":\"status.OK\"},\"hello\")", TopScreen.js(top));
    }
}
