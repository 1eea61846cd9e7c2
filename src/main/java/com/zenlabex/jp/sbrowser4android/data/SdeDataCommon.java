package com.zenlabex.jp.sbrowser4android.data;

import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the named data sets that SdeDataManager keeps.
 */
public abstract class SdeDataCommon {

    /** Name of the data set. */
    protected String dataName;

    /**
     * Runs a bridge path on this data set.
     *
     * @param widget  WebView widget that sent the request
     * @param subPath path of the request
     * @param param   query parameters
     * @return True = success
     */
    protected abstract boolean callFunc(SdeUiWidgetWebView widget, String subPath, HashMap<String, String> param);

    /**
     * Discards this data set.
     *
     * @return True = success
     */
    protected abstract boolean destroy();

    /** The data held now. */
    protected abstract ArrayList<byte[]> getData();

    /** The data, once every pending fetch has ended. */
    protected abstract ArrayList<byte[]> getDataWait();
}
