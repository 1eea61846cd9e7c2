/*
 * Passes the link data held in DeepLinkParam to JavaScript: getDeepLinkData serialises it to JSON,
 * and notifyResult calls the named callback with an OK status and that JSON as a single-quoted
 * string.
 */
package com.zenlabex.jp.sde4sd.commons.deeplink;

import com.google.gson.GsonBuilder;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFBase;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFParam;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

/**
 * ディープリンクで受け取ったデータを返却する I/F。
 */
public class DeepLink extends SdeCmnIFBase {
    private static final String TAG = DeepLink.class.getSimpleName();

    /** 実行結果：正常 */
    private static final String RESULT_SUCCESS  = "status.OK";

    /** 実行結果：異常 */
    private static final String RESULT_FAILED   = "status.NG";

    /**
     * ディープリンクで受け取ったデータを取得。
     */
    public boolean getDeepLinkData(SdeCmnIFParam param) {
        SdeCmnLogTrace.d(TAG,"getParam#IN");

        // リターン値
        String callBack = param.getStringParam("callback");
        String result   = RESULT_SUCCESS;
        // HTML escaping is disabled, so characters such as < or = in URLs stay literal in the
        // JSON.
        String data     = new GsonBuilder().disableHtmlEscaping().create().toJson(DeepLinkParam.getData());
        String errorMsg = "";

        // リターン値を通知
        notifyResult(callBack, result, data, errorMsg);

        SdeCmnLogTrace.d(TAG,"getParam#OUT");
        // Returns true in every case.
        return true;
    }

    /**
     * リターン値を通知する。
     *
     * @param   callBack コールバック関数。
     * @param   result 実行結果（"status.OK" or "status.NG"）。
     * @param   data データ。
     * @param   errorMsg エラーメッセージ。
     */
    private void notifyResult(String callBack, String result, String data, String errorMsg) {
        if (data == null) {
            data = "";
        }

        SdeCmnLogTrace.d(TAG,"notifyResult#IN (" + result + ", " + errorMsg + ", " + data + ")");

        // When no callback is given, nothing is sent.
        if (callBack != null) {
            // コールバックあり（データは JavaScript の単一引用符文字列として埋め込む）
            sdeCallBackJavaScript(callBack + "({'status':'" + result + "','errormsg':'" + errorMsg + "'},'" + data.replace("\\","\\\\").replace("'", "\\'") + "')");
        }

        SdeCmnLogTrace.d(TAG,"notifyResult#OUT");
    }
}
