/*
 * Gives the background colour of the widget area, taken from the "backgroundColor" param of the
 * layout section in the layout data set. It falls back to white when the set is not loaded, the
 * param is absent, or parsing fails. Each call fetches and parses the set again, and nothing is
 * cached.
 */
package com.zenlabex.jp.sbrowser4android.layout;

import android.graphics.Color;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnUiSdeConfigParser;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;

import java.util.HashMap;

/**
 * Screen layout settings from the data set sde_smt_sdk_layout
 * (&lt;layout&gt;&lt;param name="backgroundColor" value="#RRGGBB"/&gt;&lt;/layout&gt;).
 */
public class SdeLayoutParser {
    private static final String TAG = "SdeLayoutParser";

    private static final String SECTION_LAYOUT = "layout";

    private static final int DEFAULT_BACKGROUND_COLOR = Color.WHITE;

    /**
     * @return the background colour of the widget area; white until a layout set gives one
     */
    public static int getBackgroundColor() {
        // A null result means no layout data set is available yet, so the default is used without
        // parsing.
        byte[] layout = SdeCmnUiSdeConfigParser.getConfigData(SdeUiVarSpec.NAME_SDK_LAYOUT);
        if (layout == null) {
            return DEFAULT_BACKGROUND_COLOR;
        }
        try {
            HashMap<String, String> params = SdeCmnUiSdeConfigParser.getParams(layout, SECTION_LAYOUT);
            if (params != null && params.get("backgroundColor") != null) {
                // Spaces around the value are trimmed first. Color.parseColor throws on a value it
                // cannot read, and the catch below turns that into the white default.
                return Color.parseColor(params.get("backgroundColor").trim());
            }
        } catch (Exception e) {
            SdeCmnLogTrace.w(TAG, "getBackgroundColor# bad layout", e);
        }
        return DEFAULT_BACKGROUND_COLOR;
    }
}
