package com.zenlabex.jp.sde4sd.commons.deeplink;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
* ディープリンクで受け取ったデータ。
*/
public class DeepLinkParam {
    private static final String KEY_FULL_PATH = "fullpath";      // JSON 名：フルパス。
    private static final String KEY_PARAM = "param";             // JSON 名：パラメータ。

    /**
     * Static fields shared by the whole process; each setter overwrites the previous value.
     */
    private static String _url = "";                             // URL。
    private static String _param = "";                           // パラメータ。

    /**
     * SDE4SD に渡すパラメータをセットする。
     *
     * @param param パラメータ。
     */
    public static void setParam(String param) {
        // null is stored as an empty string, so getData never holds null values.
        _param = Objects.requireNonNullElse(param, "");
    }

    /**
     * SDE4SD に渡す URL をセットする。
     *
     * @param url URL。
     */
    public static void setUrl(String url) {
        _url = Objects.requireNonNullElse(url, "");
    }

    /**
     * SDE4SD に渡す用のデータを返す。
     */
    public static Map<String, String> getData() {
        // A new map is built on each call, so changing it does not affect the stored values.
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_FULL_PATH, _url);
        map.put(KEY_PARAM, _param);

        return map;
    }
}
