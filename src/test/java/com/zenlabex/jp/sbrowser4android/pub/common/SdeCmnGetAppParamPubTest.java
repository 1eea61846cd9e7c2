/*
 * Checks SdeCmnGetAppParamPub.getAppParam, which reads param elements inside appextension through
 * an XmlPullParser and returns the requested names with their values as JSON object text. The
 * tests expect the result to hold only requested names that are in the document. When a name
 * repeats, its first value is kept, and empty values are kept too. A document without
 * appextension, or one that does not parse, gives an empty object.
 */
package com.zenlabex.jp.sbrowser4android.pub.common;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/** The common.config/getappparam bridge call rests on this extraction. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdeCmnGetAppParamPubTest {

    /**
     * Wraps the XML text in a fresh pull parser at the start of input, the form getAppParam takes
     * along with the keys.
     */
    private static String getAppParam(String xml, String... keys) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        return SdeCmnGetAppParamPub.getAppParam(keys, parser);
    }

    @Test
    public void extractsRequestedParamsOfAppextension() throws Exception {
        String json = getAppParam("<widget><appextension>"
                + "<param name=\"screenCaptureType\" value=\"1\"/>"
                + "<param name=\"screenCaptureRotation\" value=\"45\"/>"
                + "<param name=\"screenCaptureType\" value=\"2\"/>"
                + "<param name=\"empty\" value=\"\"/>"
                + "</appextension></widget>", "screenCaptureType", "empty", "missing");
        JSONObject result = new JSONObject(json);
        // Two keys: screenCaptureRotation was not asked for and missing is absent from the XML, so
        // neither appears.
        assertEquals(2, result.length());
        // The first of the two screenCaptureType params wins, giving 1 rather than 2.
        assertEquals("1", result.getString("screenCaptureType"));
        assertEquals("", result.getString("empty"));
    }

    @Test
    public void noAppextensionOrBrokenXmlGivesEmptyObject() throws Exception {
        // A param directly under widget is not read, because it sits outside appextension.
        assertEquals("{}", getAppParam("<widget><param name=\"a\" value=\"1\"/></widget>", "a"));
        // Truncated XML still gives {} rather than an exception reaching the test.
        assertEquals("{}", getAppParam("<widget><broken", "a"));
    }
}
