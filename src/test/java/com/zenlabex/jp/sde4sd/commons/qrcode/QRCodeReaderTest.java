/*
 * Tests the QR code reader under Robolectric. The first test follows a bridge call through
 * QRCodeReaderActivity, which starts QRCodeCaptureActivity for a result; it then feeds back a scan
 * result and checks the JavaScript the page gets. The second test opens the capture screen in
 * tracking mode and hands a decoded code to the BarcodeView's callback by reflection. It checks
 * that the tracking frame shows, then hides through the main looper, with no uncaught exception on
 * any thread.
 */
package com.zenlabex.jp.sde4sd.commons.qrcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.zenlabex.jp.sbrowser4android.R;

import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class)
public class QRCodeReaderTest {

    @Test
    public void pageGetsTheScannedText() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        // The camera permission is granted before the call, since the scan screen needs the
        // camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TopScreen.call(top, "com.zenlabex.jp.sde4sd.commons.qrcode.QRCodeReader/read?callback=cb&barcodeformat=qrcode");
        ActivityController<QRCodeReaderActivity> reader = TopScreen.started(QRCodeReaderActivity.class);

        Intent scan = shadowOf(reader.get()).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // barcodeformat=qrcode is passed on as this list of four formats.
        assertEquals("QR_CODE,DATA_MATRIX,PDF_417,AZTEC", scan.getStringExtra("SCAN_FORMATS"));
        // Hands the reader the result as the capture screen would, with the scanned text in
        // SCAN_RESULT.
        shadowOf(reader.get()).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "hello"));
        // The reader is torn down before the page's JavaScript is read, and the answer must
        // already be there.
        reader.pause().stop().destroy();
        // This bridge answers with double-quoted JSON, unlike the single-quoted push answers.
        assertEquals("cb({\"errormsg\":\"\",\"status\":\"status.OK\"},\"hello\")", TopScreen.js(top));
    }

    @Test
    public void trackingFrameHidesOnTheScreensThreadAfterTheCodeIsGone() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // keeptracking makes the capture screen show a frame around each code it sees.
        Intent tracking = new Intent(RuntimeEnvironment.getApplication(), QRCodeCaptureActivity.class).putExtra("keeptracking", true);
        ActivityController<QRCodeCaptureActivity> capture = Robolectric.buildActivity(QRCodeCaptureActivity.class, tracking).setup();
        Field decoded = BarcodeView.class.getDeclaredField("callback"); // what the scanner calls with each code it sees
        decoded.setAccessible(true);
        ((BarcodeCallback) decoded.get(capture.get().findViewById(R.id.zxing_barcode_surface)))
                .barcodeResult(new BarcodeResult(new Result("hello", null, null, BarcodeFormat.QR_CODE), null));
        View frame = capture.get().findViewById(R.id.keeptracking_frame);
        // The frame shows right after a code is decoded.
        assertEquals(View.VISIBLE, frame.getVisibility());
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on another thread would otherwise be lost; collecting it here lets the last
        // assert fail on it, and finally puts the old handler back for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // A real-time wait with no further codes, so the code counts as gone.
            Thread.sleep(2500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Runs what was posted to the main looper; the frame may hide only through there, not from
        // the waiting thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, frame.getVisibility());
        // Empty means no thread threw while hiding the frame.
        assertEquals(List.of(), crashes);
        capture.pause().stop().destroy();
    }
}
