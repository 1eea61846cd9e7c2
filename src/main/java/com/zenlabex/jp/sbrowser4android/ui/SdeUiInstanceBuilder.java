package com.zenlabex.jp.sbrowser4android.ui;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.ui.parts.SdeUiWebView;

import java.util.HashMap;

/**
 * Creates the native parts a page asks for with "create".
 */
public final class SdeUiInstanceBuilder {
    private static final String TAG = "SdeUiInstanceBuilder";

    private SdeUiInstanceBuilder() {
    }

    /**
     * @param parent tab that asked for the part
     * @param kind SdeUiVarSpec.ID_WEBVIEW or ID_BARCODE
     * @param params page parameters
     * @return the part, or null if it cannot be created
     */
    public static SdeUiViewManager createPartsOrDevice(SdeUiWidgetWebView parent, int kind, HashMap<String, String> params) {
        if (kind == SdeUiVarSpec.ID_WEBVIEW) {
            return SdeUiWebView.create(parent, params);
        }
        // The barcode reader part is not part of this app.
        SdeCmnLogTrace.w(TAG, "createPartsOrDevice# Unsupported kind:" + kind);
        return null;
    }
}
