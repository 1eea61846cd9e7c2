package com.zenlabex.jp.sbrowser4android.ui;

import android.content.Context;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.pub.ui.SdeUiUtilityPub;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * UI helpers. The screen-size helpers come from SdeUiUtilityPub.
 */
public class SdeUiUtility extends SdeUiUtilityPub {
    private static final String TAG = "SdeUiUtility";

    /**
     * Cordova is not part of this app.
     *
     * @return always false
     */
    public static boolean isCordovaPlugin() {
        return false;
    }

    /**
     * Splits an encoded query ("a=1&amp;b=2") into URL-decoded keys and values.
     *
     * @param query encoded query, may be null
     * @return parameters, empty for null or ""
     */
    public static HashMap<String, String> getParameters(String query) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (query == null || query.length() == 0) {
            return params;
        }
        for (String pair : query.split(SdeUiVarSpec.PARAM_SEPARATOR)) {
            if (pair.length() == 0) {
                continue;
            }
            int index = pair.indexOf(SdeUiVarSpec.KEY_VALUE_SEPARATOR);
            String key = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            params.put(decode(key), decode(value));
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, SdeUiVarSpec.ENCODE);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            SdeCmnLogTrace.w(TAG, "decode# " + e.getMessage());
            return text;
        }
    }

    /**
     * @return true if the key is present with a non-empty value
     */
    public static boolean checkParameter(HashMap<String, String> params, String key) {
        if (params == null) {
            return false;
        }
        String value = params.get(key);
        return value != null && value.length() > 0;
    }

    /**
     * @return true if the function name is a plain method name
     */
    public static boolean validateParameter(String function) {
        return function != null && function.matches("[A-Za-z_][A-Za-z0-9_]*");
    }

    /**
     * @return directory for the WebView databases
     */
    public static String getStoragePath(Context context) {
        return context.getDir("database", Context.MODE_PRIVATE).getPath();
    }
}
