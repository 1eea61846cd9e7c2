package com.zenlabex.jp.sbrowser4android.offline;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnUiSdeConfigParser;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;

/**
 * Offline settings from the offline section of the SDK config.
 */
public class SdeOfflineParser {
    private static final String TAG = "SdeOfflineParser";

    private static final String SECTION_OFFLINE = "offline";

    /**
     * @return False when the SDK config or its offline section is missing
     */
    public static boolean parseConfig() throws XmlPullParserException, IOException {
        HashMap<String, String> params = SdeCmnUiSdeConfigParser.getConfigParams(SECTION_OFFLINE);
        if (params == null) {
            return false;
        }
        SdeCmnLogTrace.d(TAG, "parseConfig# " + params);
        return true;
    }

    /** Nothing keeps the parsed settings, so there is nothing to forget. */
    public static void clearData() {
    }
}
