/*
 * Feeds an XML config to the app the way a page does: it writes the file to the cache directory
 * and sets the sde_smt_sdk_config data set to its file URL. It then checks the parsed values
 * through the static parser fields and through common.config calls, whose JSON answers are read
 * back by callback name. setUp resets the static parser state first so that only this file's
 * values can show up.
 */
package com.zenlabex.jp.sbrowser4android.common;

import static org.junit.Assert.assertEquals;

import com.zenlabex.jp.sbrowser4android.control.TopScreen;
import com.zenlabex.jp.sbrowser4android.data.PageAnswers;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;
import com.zenlabex.jp.sbrowser4android.ui.screen.SdeUiScreenController;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** The page sets the sde_smt_sdk_config data set from a file; the app parses it and answers common.config. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdeDataApplication.class, shadows = PageAnswers.class)
public class SdeCmnUiAppConfigParserTest {
    private SdeCntlTopActivityPub top;

    @Before
    public void setUp() throws Exception {
        // The file holds two timeout parameters (getTimeout 30, postTimeout 60) and three
        // appextension parameters (a, b and c).
        File config = new File(RuntimeEnvironment.getApplication().getCacheDir(), "config.xml");
        FileUtils.writeStringToFile(config, "<config><timeout><param name=\"getTimeout\" value=\"30\"/>"
                + "<param name=\"postTimeout\" value=\"60\"/></timeout><appextension><param name=\"a\" value=\"1\"/>"
                + "<param name=\"b\" value=\"x\"/><param name=\"c\" value=\"3\"/></appextension></config>",
                StandardCharsets.UTF_8);
        // Setting this flag lets the freshly delivered config be parsed again, as it would be in a
        // new process.
        SdeUiScreenController.getInstance().mbReadyParseConfigFile = true; // as in a new process
        SdeCmnTimeOutParser.getTimeout = 0;
        // Starting from "{}" makes the polling loop below wait until this setup's postTimeout has
        // actually been parsed.
        SdeCmnUiSdeConfigParser.timeoutResult = "{}";
        top = TopScreen.launch();
        TopScreen.call(top, "data.download/set?name=sde_smt_sdk_config&url=file%3A%2F%2F" + config.getPath());
    }

    @Test
    public void configDataSetIsParsedOnArrival() throws Exception {
        // the timeout parser runs before the config parser, which keeps the section for common.config
        for (int i = 0; i < 2000 && !SdeCmnUiSdeConfigParser.timeoutResult.contains("postTimeout"); i++) Thread.sleep(10);
        assertEquals(30, SdeCmnTimeOutParser.getTimeout);
        TopScreen.call(top, "common.config/getsdetimeoutparam?callback=t");
        // The value comes back as the JSON string "60", not a number.
        assertEquals("60", new JSONObject(PageAnswers.answer("t")).getString("postTimeout"));
    }

    @Test
    public void getAppParamAnswersTheNamesAskedFor() throws Exception {
        // a%2Cb%2Cz decodes to "a,b,z". Because z is not among the appextension parameters, only a
        // and b come back, which gives the two-key result checked below.
        TopScreen.call(top, "common.config/getappparam?name=a%2Cb%2Cz&callback=p");
        JSONObject result = new JSONObject(PageAnswers.answer("p"));
        assertEquals(2, result.length());
        assertEquals("1", result.getString("a"));
        assertEquals("x", result.getString("b"));
    }
}
