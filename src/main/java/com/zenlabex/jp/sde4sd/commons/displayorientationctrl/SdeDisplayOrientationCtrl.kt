/*
 * Maps an orientation code sent from JavaScript to a requested-orientation constant on the hosting
 * activity and reports the result back. setSupportedOrientations stores the callback name in a
 * field, reads the orientations code and applies the matching ActivityInfo constant. It then calls
 * notifyResult, which wraps the JSON from createStatusHashMap into a call string like cb({...}).
 * An unknown code leaves the current orientation unchanged and reports status.NG.
 */
package com.zenlabex.jp.sde4sd.commons.displayorientationctrl

import android.app.Activity
import android.content.pm.ActivityInfo

import com.google.gson.Gson
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFBase
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFParam
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace

class SdeDisplayOrientationCtrl: SdeCmnIFBase() {

    private var sCallBack: String? = null

    // JavaScriptから渡されるオリエンテーションのタイプ定義
    private class OrientationEnum {
        companion object {
            const val ALL = "0"
            const val LANDSCAPE = "1"
            const val PORTRAIT = "2"
            const val REVERSE_LANDSCAPE = "3"
            const val REVERSE_PORTRAIT = "4"
            const val SENSOR_LANDSCAPE = "5"
            const val SENSOR_PORTRAIT = "6"
        }
    }

    // 定数定義
    companion object {
        private const val RESULT_SUCCESS = "status.OK"
        private const val RESULT_FAILED = "status.NG"

        private const val KEY_RESULT_STATUS = "status"
        private const val KEY_RESULT_ERRMESSAGE = "errormsg"

        private val TAG = SdeDisplayOrientationCtrl::class.java.simpleName
    }


    /**
     * アプリケーションがサポートするオリエンテーションを設定する。
     * @param sdeCmnIFParam SdeCmnIFParam
     * @return Boolean true:処理実行、false:処理未実行
     */
    fun setSupportedOrientations(sdeCmnIFParam: SdeCmnIFParam): Boolean {
        SdeCmnLogTrace.d(TAG, "setSupportedOrientation in")
        val orientation: String?
        sCallBack = sdeCmnIFParam.getStringParam("callback")
        // orientationsパラメータ取得
        orientation = sdeCmnIFParam.getStringParam("orientations")

        // アプリケーションがサポートするオリエンテーションを設定する
        val activity = sdeGetContext() as Activity
        // Example: "2" sets portrait, while null, "7" or " 2" fall through to else.
        when(orientation){
            OrientationEnum.ALL -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            OrientationEnum.LANDSCAPE -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            OrientationEnum.PORTRAIT -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            OrientationEnum.REVERSE_LANDSCAPE -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            OrientationEnum.REVERSE_PORTRAIT -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            OrientationEnum.SENSOR_LANDSCAPE -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            OrientationEnum.SENSOR_PORTRAIT -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> {
                SdeCmnLogTrace.e(TAG, "setSupportedOrientation invalid orientations")
                notifyResult(RESULT_FAILED, "orientationsの設定値が不正です。")
                // Returns before the success notification below, so each call sends exactly one
                // result.
                return true
            }
        }

        notifyResult(RESULT_SUCCESS, "")
        return true
    }

    /**
     * JavaScript通知処理
     */
    private fun notifyResult(result: String, errormsg: String) {
        // Without a callback parameter the orientation is still applied, but nothing reaches
        // JavaScript.
        if(sCallBack == null) {
            SdeCmnLogTrace.e(TAG, "notifyResult sCallBack is null")
            return
        }
        // 戻り値を作成する。
        val gson = Gson()
        val resultStr =  sCallBack + "(" + gson.toJson(createStatusHashMap(result, errormsg)) + ")"
        // JavaScriptに処理結果を通知する。
        // JavaScriptはcallback関数を呼び出す。
        sdeCallBackJavaScript(resultStr)
    }

    /**
     * JSON変換用のHashMapを作成する。
     */
    private fun createStatusHashMap(status: String, errormsg: String): HashMap<String, String> {
        val statusMap = HashMap<String, String>()
        statusMap.put(KEY_RESULT_STATUS, status)
        // errormsg is always present and empty on success, so both keys appear in every result,
        // e.g. status.OK with errormsg ""; key order follows HashMap iteration.
        statusMap.put(KEY_RESULT_ERRMESSAGE, errormsg)
        return statusMap
    }
}
