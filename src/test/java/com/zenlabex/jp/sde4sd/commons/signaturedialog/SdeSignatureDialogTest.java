package com.zenlabex.jp.sde4sd.commons.signaturedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.PageAnswers;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class)
public class SdeSignatureDialogTest {

    @Test
    public void okSendsTheSignatureImageToThePage() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        TopScreen.call(top, "com.zenlabex.jp.sde4sd.commons.signaturedialog.SdeSignatureDialog/signature?callback=cb&width=100&height=50&strokecolor=ff0000");
        SdeSignatureDialogActivity dialog = TopScreen.started(SdeSignatureDialogActivity.class).get();
        dialog.findViewById(R.id.signature_ok).performClick();
        assertTrue(dialog.isFinishing());
        String js = TopScreen.js(top);
        assertTrue(js.matches("cb\\(\\{\"errormsg\":\"\",\"status\":\"status.OK\"\\},\\{\"image\":\"iVBOR[A-Za-z0-9+/=]+\",\"width\":100,\"height\":50\\}\\)"));
    }

    @Test
    @Config(shadows = PageAnswers.class)
    public void refusedCallLeavesNoSecondAnswerBehind() throws Exception {
        SdeCntlTopActivityPub top = TopScreen.launch();
        String signature = "com.zenlabex.jp.sde4sd.commons.signaturedialog.SdeSignatureDialog/signature?callback=sig3";
        TopScreen.call(top, signature + "&strokecolor=zz");
        PageAnswers.LOADED.clear();
        TopScreen.call(top, signature);
        TopScreen.started(SdeSignatureDialogActivity.class).get().findViewById(R.id.signature_cancel).performClick();
        TopScreen.settle();
        assertEquals(1, PageAnswers.LOADED.stream().filter(js -> js.startsWith("javascript:sig3(")).count());
    }
}
