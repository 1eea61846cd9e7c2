package com.zenlabex.jp.sbrowser4android.common;

import android.util.Xml;

import com.zenlabex.jp.sbrowser4android.data.SdeDataManager;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the SDK config (data set sde_smt_sdk_config) for the page: the native log, application
 * log, timeout and barcode settings, each answered as a JSON object of its params.
 * <pre>
 * Config layout: each section is a tag holding &lt;param name="..." value="..."/&gt; entries, e.g.
 * &lt;config&gt;&lt;timeout&gt;&lt;param name="getTimeout" value="30"/&gt;&lt;/timeout&gt;...&lt;/config&gt;
 * </pre>
 */
public class SdeCmnUiSdeConfigParser {
    private static final String TAG = "SdeCmnUiSdeConfigParser";

    private static final String TAG_PARAM = "param";

    public static final String SECTION_NATIVE_LOG = "nativelog";
    public static final String SECTION_APPLICATION_LOG = "applicationlog";
    public static final String SECTION_TIMEOUT = "timeout";
    public static final String SECTION_BARCODE = "barcode";

    /** JSON of the native log settings. */
    public static String nativeResult = "{}";
    /** JSON of the application log settings. */
    public static String applicationResult = "{}";
    /** JSON of the timeout settings. */
    public static String timeoutResult = "{}";
    /** JSON of the barcode reader settings. */
    public static String barcodeResult = "{}";

    /**
     * Parses the SDK config data set into the four results.
     *
     * @return False when there is no config data
     */
    public static boolean parserConfig() throws XmlPullParserException, IOException {
        SdeCmnLogTrace.d(TAG, "parserConfig#IN");
        byte[] config = getConfigData(SdeUiVarSpec.NAME_SDK_CONFIG);
        if (config == null) {
            SdeCmnLogTrace.d(TAG, "parserConfig#OUT no config");
            return false;
        }
        nativeResult = SdeCmnDicUtility.hashToArrayString(getParams(config, SECTION_NATIVE_LOG));
        applicationResult = SdeCmnDicUtility.hashToArrayString(getParams(config, SECTION_APPLICATION_LOG));
        timeoutResult = SdeCmnDicUtility.hashToArrayString(getParams(config, SECTION_TIMEOUT));
        barcodeResult = SdeCmnDicUtility.hashToArrayString(getParams(config, SECTION_BARCODE));
        SdeCmnLogTrace.d(TAG, "parserConfig#OUT");
        return true;
    }

    /**
     * @return the first entry of the named data set, or null if it has none or an empty one
     */
    public static byte[] getConfigData(String dataName) {
        ArrayList<byte[]> dataSet = SdeDataManager.getDataSet(dataName);
        if (dataSet == null || dataSet.get(0) == null || dataSet.get(0).length == 0) {
            return null;
        }
        return dataSet.get(0);
    }

    /**
     * @return the params of a section of the SDK config data set, or null if the set or the section is missing
     */
    public static HashMap<String, String> getConfigParams(String section)
            throws XmlPullParserException, IOException {
        byte[] config = getConfigData(SdeUiVarSpec.NAME_SDK_CONFIG);
        return config == null ? null : getParams(config, section);
    }

    /**
     * @return the name/value pairs of the params of the first section tag, or null if the XML
     *         has no such section
     */
    public static HashMap<String, String> getParams(byte[] xml, String section)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(xml), null);
        HashMap<String, String> params = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if (params == null && section.equalsIgnoreCase(parser.getName())) {
                    params = new HashMap<String, String>();
                } else if (params != null && TAG_PARAM.equalsIgnoreCase(parser.getName())) {
                    String name = SdeCmnDicUtility.getValue(parser, "name");
                    String value = SdeCmnDicUtility.getValue(parser, "value");
                    if (name != null && value != null) {
                        params.put(name, value);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG && params != null
                    && section.equalsIgnoreCase(parser.getName())) {
                break;
            }
            eventType = parser.next();
        }
        return params;
    }
}
