package com.zenlabex.jp.sbrowser4android.common;

import java.util.HashMap;
import java.util.Map;

/**
 * @brief エラー通知. 分類とコードのエラーを置換値と共にトレースログへ出力する.
 * SdeCmnLogOperation から呼ばれるため、操作ログへは書かない.
 */
public class SdeCmnErrorManager {

    private static final String TAG = "SdeCmnErrorManager";

    /**
     * @brief エラー処理 (例外は投げない)
     * @param category エラー分類
     * @param code エラーコード
     * @param replaceMap メッセージの置換値 (null可、値もnull可)
     */
    public static void handleError(int category, int code, HashMap<String, String> replaceMap) {
        try {
            StringBuilder sb = new StringBuilder("error ");
            sb.append(String.format("%02d-%06d", category, code));
            if (replaceMap != null) {
                for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
                    sb.append(' ').append(entry.getKey()).append('=').append(entry.getValue());
                }
            }
            SdeCmnLogTrace.e(TAG, sb.toString());
        } catch (RuntimeException e) {
            // never throws: the callers are in error paths already
        }
    }
}
