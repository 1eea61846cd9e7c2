package com.zenlabex.jp.sbrowser4android.ui;

import android.widget.RelativeLayout;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Base of the native parts placed over a page (created through the JavaScript bridge and kept
 * in the widget manager's pool).
 */
public abstract class SdeUiViewManager {
    private final String TAG = getClass().getSimpleName();

    /**
     * Layout parameters placing a view at (x, y) with the given size.
     */
    public static RelativeLayout.LayoutParams createParams(int x, int y, int width, int height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        return params;
    }

    /**
     * Calls the public method named function taking the parameters map.
     *
     * @return true if the method was called
     */
    public boolean callFunction(String function, HashMap<String, String> params) {
        if (!SdeUiUtility.validateParameter(function)) {
            SdeCmnLogTrace.w(TAG, "callFunction# Invalid function name");
            return false;
        }
        try {
            Method method = getClass().getMethod(function, HashMap.class);
            method.invoke(this, params);
            return true;
        } catch (Exception e) {
            SdeCmnLogTrace.w(TAG, "callFunction# Call function failed", e);
            return false;
        }
    }

    /**
     * Removes the part and frees its resources.
     */
    public abstract void destroy();
}
