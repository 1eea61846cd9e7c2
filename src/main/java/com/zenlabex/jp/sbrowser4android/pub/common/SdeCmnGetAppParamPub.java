package com.zenlabex.jp.sbrowser4android.pub.common;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnDicUtility;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnErrorManager;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * 端末アプリの動作パラメータ情報取得処理の特定端末用処理を行います。
 * Specific terminal settings for getting application parameter.
 *
 */
public class SdeCmnGetAppParamPub {
    /**
     * クラス名称
     * Class name
     */
    private static final String TAG = "SdeCmnGetAppParamPub";

    /**
     * タグ名「appextension」 Tag name 'appextension'.
     */
    private static String TAG_APPEXTENSION = "appextension";

    /**
     * タグ名「param」 Tag name 'param'.
     */
    private static String TAG_PARAM = "param";

    /**
     * 属性名称「name」 Attribute name 'name'.
     */
    private static String attrkey = "name";

    /**
     * 属性名称「value」 Attribute name 'value'.
     */
    private static String attrvalue = "value";

    /**
     * 端末アプリの動作パラメータを取得します。 Get the application settings for the terminal
     * application.
     * 
     * @param key
     * 
     *            key。
     * @param xmlpullparser
     *            端末アプリ用XMLパーサー Application parser.
     * @return XML取得値 [SDE] Retrieve necessary information for browser operation from tags in
     *         application settings XML.
     */
    public static String getAppParam(String[] key, XmlPullParser xmlpullparser) {
        SdeCmnLogTrace.d(TAG, "getAppParam#IN ");
        // Stays "{}" when no appextension start tag is found, or when the parser throws before one
        // is reached.
        String returnValue = "{}";
        // [SDE]アプリケーション設定のXMLファイルから情報を抜き出して返す
        // [SDE] Retrieve necessary information for browser to operate from
        // application settings XML file.
        boolean result = false;
        // [SDE]奥に入れ子構造になった、appextension属性とparam属性
        // 下記のようにkeyに"adjustmentOfScreenCapture"が設定されていたとするこれがKEY
        // [SDE] Key for "appextension" and "param" attributes in nested
        // structure. ex. this is key when "adjustmentOfScreenCapture" is set to
        // key in the example below.
        /**[例1]-----------*/
        // <appextension>
        // <param name="screenCaptureRotation" value="45" />
        // <param name="screenCaptureCropType" value="0" />
        // <param name="screenCaptureType" value="1" />
        // <param name="adjustmentOfScreenCapture" value="1" />
        // </appextension>
        /**------------*/
        // [SDE] Retrieve the key value and add it to the arraymap again and
        // return it
        // 拾った後、使いやすいようにarraymapに再度つめて返す

        // Start of document
        try {
            // The scan starts from the token after the parser's current position, so the caller
            // decides where in the document it begins.
            int eventType = xmlpullparser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = xmlpullparser.getName();
                // getName() is null for text and document events, which carry no tag name, so they
                // are skipped.
                if (name == null) {
                    eventType = xmlpullparser.next();
                    continue;
                }

                // Only a start tag matches, and the tag name is compared ignoring case.
                if ((eventType == XmlPullParser.START_TAG) && TAG_APPEXTENSION.equalsIgnoreCase(name)) {
                    result = true;
                    // appextension tag encountered, now collect the param entries
                    returnValue = SdeCmnDicUtility.hashToArrayString(getParam(key, xmlpullparser));
                    // getParam has already read up to END_DOCUMENT, so the break also stops this
                    // loop from calling next() past the end.
                    result = true;
                    // only the first appextension tag is processed
                    break;
                }
                eventType = xmlpullparser.next();
            }
        } catch (Exception e) {
            // The caller still gets "{}". The exception message is reported under "configfile" and
            // may be null.
            SdeCmnLogTrace.w(TAG, "getAppParam# Can't parse config data", e);
            HashMap<String, String> param = new HashMap<String, String>();
            // parse by XmlPullParser showed exception.
            param.put("configfile", e.getMessage());
            SdeCmnErrorManager.handleError(19, 15, param);
        }
        // The flag is only logged and does not change the return value.
        SdeCmnLogTrace.d(TAG, "getAppParam#OUT " + String.valueOf(result).toUpperCase());
        return returnValue;
    }

    /**
     * param要素から指定キーの値を取得します。 Collect the values of the requested keys from the
     * param elements.
     * 
     * @param key
     *            key。
     * @param xmlpullparser
     *            端末アプリ用XMLパーサー Application parser.
     * @return key ArrayMap。 [SDE] Retrieve data from all param elements and save as
     *         Key's arrayMap.
     */
    private static HashMap<String, String> getParam(String[] key, XmlPullParser xmlpullparser) {

        SdeCmnLogTrace.d(TAG, "getParam#IN ");
        boolean result = false;
        // XMLのスキャン範囲 note: 現在位置から文書の終わりまで
        // Scanning range of XML: from the current position to the end of the
        // document.

        HashMap<String, String> array = new HashMap<String, String>();
        // [SDE]それぞれのparamから中身をすべて取り出してArrayjに入れる
        // [SDE] Retrieve data in param and add to Array
        try {
            // The scan does not stop at the closing appextension tag. Param tags anywhere up to
            // the end of the document are collected.
            int eventType = xmlpullparser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                String name = xmlpullparser.getName();
                if (name == null) {
                    eventType = xmlpullparser.next();
                    continue;
                }

                if ((eventType == XmlPullParser.START_TAG) && TAG_PARAM.equalsIgnoreCase(name)) {

                    // [SDE] Retrieve key name and value.
                    String getKey = SdeCmnDicUtility.getValue(xmlpullparser, attrkey);
                    String getValue = SdeCmnDicUtility.getValue(xmlpullparser, attrvalue);
                    // A param with no name or an empty name is ignored. An empty value is kept,
                    // but a missing value is not.
                    if ((getKey != null) && (!getKey.equals("")) && (getValue != null)) {
                        // A null key array, or a null entry in it, throws here. The catch below
                        // then returns what was collected so far.
                        for (String s : key) {
                            // Names are matched case-sensitively, unlike the tag names.
                            if (s.equals(getKey)) {
                                // [SDE] Only add key if it meets the requirements.
                                if (!array.containsKey(getKey)) {
                                    // [SDE] Add key name and value to arrayMap.
                                    array.put(getKey, getValue);
                                    // Only the inner loop ends here. When a name appears in
                                    // several params, the first one wins and later ones are
                                    // ignored.
                                    break;
                                }
                            }
                        }
                    }

                }

                eventType = xmlpullparser.next();
            }
        } catch (Exception e) {
            // The error is reported here, so getAppParam sees a normal return with the partial
            // map.
            SdeCmnLogTrace.w(TAG, "getParam# Can't parse config data", e);
            HashMap<String, String> param = new HashMap<String, String>();
            // parse by XmlPullParser showed exception.
            param.put("configfile", e.getMessage());
            SdeCmnErrorManager.handleError(19, 15, param);
        }
        SdeCmnLogTrace.d(TAG, "getParam#OUT " + String.valueOf(result).toUpperCase());
        return array;
    }
}
