package com.zenlabex.jp.sbrowser4android.common;


import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;

/**
 * Barcode reader settings from the barcode section of the SDK config.
 */
public class SdeCmnBarcodeReaderParser {
    private static final String TAG = "SdeCmnBarcodeReaderParser";

    /**
     * @return False when the SDK config or its barcode section is missing
     */
    public static boolean parseConfig() throws XmlPullParserException, IOException {
        HashMap<String, String> params = SdeCmnUiSdeConfigParser.getConfigParams(SdeCmnUiSdeConfigParser.SECTION_BARCODE);
        if (params == null) {
            return false;
        }
        SdeCmnLogTrace.d(TAG, "parseConfig# " + params);
        return true;
    }
}
