package com.zenlabex.jp.sbrowser4android.ui.screen;

import android.content.Intent;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.control.SdeCntlActivity;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiUtility;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import java.util.HashMap;

/**
 * Screen control: holds the main screen and opens and closes popup screens
 * (bridge host ui.screen, paths open and close with the screen "name").
 */
public final class SdeUiScreenController {
    private static final String TAG = "SdeUiScreenController";
    private static final String PATH_OPEN = "open";
    private static final String PATH_CLOSE = "close";

    private static final SdeUiScreenController sInstance = new SdeUiScreenController();

    /** Whether the configuration files are still to be parsed once the config data set arrives. */
    public boolean mbReadyParseConfigFile = true;
    /** The main screen. */
    public SdeCntlActivity mSdeCntlActivity = null;

    private SdeUiScreenController() {
    }

    public static SdeUiScreenController getInstance() {
        return sInstance;
    }

    /**
     * @param widget calling tab
     * @param path open or close
     * @param params name of the screen
     * @return false for an unknown path or a missing name
     */
    public boolean callFunction(SdeUiWidgetWebView widget, String path, HashMap<String, String> params) {
        if (!SdeUiUtility.checkParameter(params, SdeUiVarSpec.KEY_NAME)) {
            SdeCmnLogTrace.w(TAG, "callFunction# Invalid parameter");
            return false;
        }
        String name = params.get(SdeUiVarSpec.KEY_NAME);
        if (PATH_OPEN.equals(path)) {
            Intent intent = new Intent(SdeUiVarSpec.ACTION_ACTIVITY_POPUP);
            intent.setPackage(widget.mActivity.getPackageName());
            intent.putExtra(SdeUiVarSpec.KEY_EXTRA_NAME, name);
            widget.mActivity.startActivity(intent);
            return true;
        } else if (PATH_CLOSE.equals(path)) {
            Intent intent = new Intent(SdeUiVarSpec.ACTION_RECEIVER + name);
            intent.setPackage(widget.mActivity.getPackageName());
            widget.mActivity.sendBroadcast(intent, widget.mActivity.getString(R.string.broadcast_permission));
            return true;
        }
        SdeCmnLogTrace.w(TAG, "callFunction# Unknown path:" + path);
        return false;
    }
}
