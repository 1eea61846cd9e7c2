/*
 * Tests the signature dialog bridge: a call opens SdeSignatureDialogActivity, and OK or cancel
 * there sends the page a JavaScript answer. Two tests run with PageAnswers as a shadow. Its LOADED
 * list records the javascript: URLs the page is given, which lets them count answers after a
 * refused call and after a second call made while the first dialog is open. The last test starts
 * the pad's drawing thread with no canvas and checks that it ends without an uncaught exception.
 */
package com.zenlabex.jp.sde4sd.commons.signaturedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.PageAnswers;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class)
public class SdeSignatureDialogTest {

    @Test
    public void okSendsTheSignatureImageToThePage() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        // Asks for a 100 by 50 image with a hex stroke colour.
        TopScreen.call(top, "com.zenlabex.jp.sde4sd.commons.signaturedialog.SdeSignatureDialog/signature?callback=cb&width=100&height=50&strokecolor=ff0000");
        SdeSignatureDialogActivity dialog = TopScreen.started(SdeSignatureDialogActivity.class).get();
        dialog.findViewById(R.id.signature_ok).performClick();
        assertTrue(dialog.isFinishing());
        String js = TopScreen.js(top);
        // The image is Base64 text that starts as PNG data does, sent with the width and height
        // that were asked for.
        assertTrue(js.matches("cb\\(\\{\"errormsg\":\"\",\"status\":\"status.OK\"\\},\\{\"image\":\"iVBOR[A-Za-z0-9+/=]+\",\"width\":100,\"height\":50\\}\\)"));
    }

    @Test
    @Config(shadows = PageAnswers.class)
    public void refusedCallLeavesNoSecondAnswerBehind() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        String signature = "com.zenlabex.jp.sde4sd.commons.signaturedialog.SdeSignatureDialog/signature?callback=sig3";
        // "zz" is not a hex colour, so this call is refused; its answer is dropped from the count
        // by the clear below.
        TopScreen.call(top, signature + "&strokecolor=zz");
        // Only answers given after this point are counted.
        PageAnswers.LOADED.clear();
        TopScreen.call(top, signature);
        TopScreen.started(SdeSignatureDialogActivity.class).get().findViewById(R.id.signature_cancel).performClick();
        // Lets posted answers reach the page before counting.
        TopScreen.settle();
        // Exactly one sig3 answer, from the cancel; the refused call leaves none behind to show up
        // later.
        assertEquals(1, PageAnswers.LOADED.stream().filter(js -> js.startsWith("javascript:sig3(")).count());
    }

    @Test
    @Config(shadows = PageAnswers.class)
    public void callBeforeTheLastAnswerGetsOneAnswer() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        String signature = "com.zenlabex.jp.sde4sd.commons.signaturedialog.SdeSignatureDialog/signature?callback=sig";
        // The callbacks become sig1 and then sig2.
        TopScreen.call(top, signature + "1");
        SdeSignatureDialogActivity first = TopScreen.started(SdeSignatureDialogActivity.class).get();
        // The second call comes while the first dialog is still open.
        TopScreen.call(top, signature + "2");
        PageAnswers.LOADED.clear();
        // Cancels the dialog the second call opened, then the first one below.
        TopScreen.started(SdeSignatureDialogActivity.class).get().findViewById(R.id.signature_cancel).performClick();
        TopScreen.settle();
        first.findViewById(R.id.signature_cancel).performClick();
        TopScreen.settle();
        // The prefix matches both sig1 and sig2, so across both cancels the page gets one answer
        // in all.
        assertEquals(1, PageAnswers.LOADED.stream().filter(js -> js.startsWith("javascript:sig")).count());
    }

    @Test
    public void padWhoseSurfaceIsGoneStopsDrawingWithoutACrash() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        TopScreen.call(top, "com.zenlabex.jp.sde4sd.commons.signaturedialog.SdeSignatureDialog/signature?callback=cb");
        SdeSignatureDialogActivity dialog = TopScreen.started(SdeSignatureDialogActivity.class).get();
        // The pad is the first child of the canvas container.
        SdeSignatureDialogSurfaceView pad = (SdeSignatureDialogSurfaceView) ((ViewGroup) dialog.findViewById(R.id.signature_canvas)).getChildAt(0);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Same handler swap as in the QR test, so a crash on the drawing thread fails the assert
        // rather than going unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            pad.surfaceCreated(pad.getHolder()); // the host's holder gives no canvas, as a surface that is gone does
            // mThread is the drawing thread that surfaceCreated starts; join waits up to 2 s for
            // it to stop.
            Field drawing = SdeSignatureDialogSurfaceView.class.getDeclaredField("mThread");
            drawing.setAccessible(true);
            ((Thread) drawing.get(pad)).join(2000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);
        // Closes the dialog so the test leaves nothing open.
        dialog.findViewById(R.id.signature_cancel).performClick();
    }
}
