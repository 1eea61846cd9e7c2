package com.zenlabex.jp.sbrowser4android.common;

import android.util.Xml;

import com.zenlabex.jp.sbrowser4android.pub.common.SdeCmnGetAppParamPub;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;

/**
 * Answers the page's application parameters (the appextension params of the SDK config).
 */
public class SdeCmnUiAppConfigParser {
    private static final String TAG = "SdeCmnUiAppConfigParser";

    /** JSON of the params found by the last configParserByNames. */
    public static String jsonResult = "{}";

    /**
     * Picks the appextension params named in names out of the config XML into jsonResult.
     *
     * @param names  param names asked for
     * @param path   bridge path of the request
     * @param config config XML
     * @return False when the config cannot be read
     */
    public static boolean configParserByNames(String[] names, String path, byte[] config) {
        SdeCmnLogTrace.d(TAG, "configParserByNames#IN path=" + path);
        jsonResult = "{}";
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(config), null);
            jsonResult = SdeCmnGetAppParamPub.getAppParam(names, parser);
        } catch (Exception e) {
            SdeCmnLogTrace.w(TAG, "configParserByNames#OUT failed", e);
            return false;
        }
        SdeCmnLogTrace.d(TAG, "configParserByNames#OUT " + jsonResult);
        return true;
    }
}
