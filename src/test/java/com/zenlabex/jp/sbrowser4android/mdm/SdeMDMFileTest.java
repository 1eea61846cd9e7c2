/*
 * Runs the mdm.auth and mdm.file bridge calls from a launched top screen and reads each answer
 * through PageAnswers, which records the javascript callbacks loaded into the tab. Managed
 * restrictions supply the user that mdm.auth answers with. A file placed under files/mdm/inbox
 * before launch is what makes check answer true, and update then places it in the contents
 * directory.
 */
package com.zenlabex.jp.sbrowser4android.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.PageAnswers;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.common.SdeCmnSettingManagerPub;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;

// the agent getMdmInfo() names is loaded by name; the import has jt compile it
import ext.sdesample.mdm.ExtMDMAgentPub;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** mdm.auth and mdm.file as a page calls them, answered from the MDM agent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class, shadows = PageAnswers.class)
public class SdeMDMFileTest {

    @Test
    public void mdmCallsAnswerThePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle managed = new Bundle();
        managed.putString("user", "u1");
        // The restrictions bundle is what the auth call answers with, as the JSON object
        // {"user":"u1"}.
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(managed);
        // The inbox file gives check something to report and gives update a file to bring into the
        // contents directory, which the last assertion looks for.
        FileUtils.writeStringToFile(new File(app.getFilesDir(), "mdm/inbox/m.html"), "m", StandardCharsets.UTF_8);
        SdeCntlTopActivityPub top = TopScreen.launch();

        // Each answer call waits for its named callback and removes that entry, so the distinct
        // names a, c and u keep the three answers apart.
        TopScreen.call(top, "mdm.auth/get?callback=a");
        assertEquals("{\"user\":\"u1\"}", PageAnswers.answer("a"));
        TopScreen.call(top, "mdm.file/check?callback=c");
        assertEquals("true", PageAnswers.answer("c"));
        TopScreen.call(top, "mdm.file/update?callback=u");
        // 0 is the answer for an update that went through.
        assertEquals("0", PageAnswers.answer("u"));
        assertTrue(new File(SdeCmnSettingManagerPub.getContentsDirectory(app), "m.html").isFile());
    }
}
