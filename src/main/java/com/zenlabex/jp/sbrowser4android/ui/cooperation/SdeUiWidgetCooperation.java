package com.zenlabex.jp.sbrowser4android.ui.cooperation;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiUtility;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import java.util.HashMap;

/**
 * Lets a page call a JavaScript function in another tab (bridge host ui.cooperation).
 */
public final class SdeUiWidgetCooperation {
    private static final String TAG = "SdeUiWidgetCooperation";

    private SdeUiWidgetCooperation() {
    }

    /**
     * Runs func('message') in the tab named widgetName.
     *
     * @param widget calling tab
     * @param params widgetName, func, optional message
     * @return false when the tab or function is missing
     */
    public static boolean callScript(SdeUiWidgetWebView widget, HashMap<String, String> params) {
        if (!SdeUiUtility.checkParameter(params, SdeUiVarSpec.KEY_WIDGETNAME)
                || !SdeUiUtility.checkParameter(params, SdeUiVarSpec.KEY_FUNC)) {
            SdeCmnLogTrace.w(TAG, "callScript# Invalid parameter");
            return false;
        }
        SdeUiWidgetWebView target = widget.mActivity.mWidgetManager.getWidget(params.get(SdeUiVarSpec.KEY_WIDGETNAME));
        if (target == null) {
            SdeCmnLogTrace.w(TAG, "callScript# Unknown widget:" + params.get(SdeUiVarSpec.KEY_WIDGETNAME));
            return false;
        }
        String message = params.get(SdeUiVarSpec.KEY_MESSAGE);
        if (message == null) {
            target.doJavaScript(params.get(SdeUiVarSpec.KEY_FUNC), true);
        } else {
            target.doJavaScript(params.get(SdeUiVarSpec.KEY_FUNC), true, message);
        }
        return true;
    }
}
