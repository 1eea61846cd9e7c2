package com.zenlabex.jp.sbrowser4android.common;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

/**
 * @brief XML属性・連想配列のユーティリティ
 */
public class SdeCmnDicUtility {

    /**
     * @brief 現在のタグの属性値を取得する
     * @param parser XMLパーサー (START_TAGの位置)
     * @param attrName 属性名
     * @return 属性値、無い場合null
     */
    public static String getValue(XmlPullParser parser, String attrName) {
        return parser.getAttributeValue(null, attrName);
    }

    /**
     * @brief 連想配列をJSONオブジェクトの文字列にする ({"name":"value",...})
     * @param map 連想配列
     * @return JSON文字列、nullの場合"{}"
     */
    public static String hashToArrayString(HashMap<String, String> map) {
        if (map == null) {
            return "{}";
        }
        return new JSONObject(map).toString();
    }
}
