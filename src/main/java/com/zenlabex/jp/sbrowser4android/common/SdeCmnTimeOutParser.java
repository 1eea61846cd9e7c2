package com.zenlabex.jp.sbrowser4android.common;


import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;

/**
 * Page-load timeouts (seconds, 0 = none) from the timeout section of the SDK config.
 */
public class SdeCmnTimeOutParser {
    private static final String TAG = "SdeCmnTimeOutParser";

    /** Timeout of a GET page load in seconds; 0 = none. */
    public static int getTimeout = 0;
    /** Timeout of a POST page load in seconds; 0 = none. */
    public static int postTimeout = 0;

    /**
     * @return False when the SDK config or its timeout section is missing
     */
    public static boolean parseConfig() throws XmlPullParserException, IOException {
        HashMap<String, String> params = SdeCmnUiSdeConfigParser.getConfigParams(SdeCmnUiSdeConfigParser.SECTION_TIMEOUT);
        if (params == null) {
            return false;
        }
        getTimeout = toInt(params.get("getTimeout"));
        postTimeout = toInt(params.get("postTimeout"));
        SdeCmnLogTrace.d(TAG, "parseConfig# get=" + getTimeout + " post=" + postTimeout);
        return true;
    }

    private static int toInt(String value) {
        if (value == null) {
            return 0;
        }
        return Integer.parseInt(value.trim());
    }
}
