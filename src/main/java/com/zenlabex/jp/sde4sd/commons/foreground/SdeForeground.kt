/*
 * Tracks whether the whole app process is in the foreground or the background and, on request,
 * reports a return to the foreground to JavaScript. registerListener attaches an instance to
 * ProcessLifecycleOwner, whose onStart and onStop callbacks update state kept in the companion
 * object, so every instance shares it. getCurrentState polls that state and calls back only after
 * a background-to-foreground transition. unregisterListener detaches the observer and confirms
 * with a status-only callback. Results are sent as cb(status) or cb(status, data) strings built
 * from JSON maps.
 */
package com.zenlabex.jp.sde4sd.commons.foreground

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.gson.Gson
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFBase
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFParam
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace

class SdeForeground(): SdeCmnIFBase(), DefaultLifecycleObserver {

    private var sCallBack: String? = null

    companion object {
        const val STATE_BACKGROUND: String = "background"
        const val STATE_FOREGROUND: String = "foreground"

        private const val KEY_RESULT_STATUS = "status"
        private const val KEY_RESULT_ERRMESSAGE = "errormsg"
        private const val KEY_DATA_STATE = "state"

        private const val RESULT_SUCCESS = "status.OK"

        /**
         * Companion fields hold one observer and one set of state flags for the process, whichever
         * instance set them.
         */
        private var observer: LifecycleObserver? = null
        private var isBackground = false
        private var state = STATE_FOREGROUND

        private const val TAG = "SdeForeground"
    }

    // フォアグランド/バックグランドの監視を開始する。
    fun registerListener(param: SdeCmnIFParam) {
        // Only the first registration takes effect; later calls from any instance do nothing until
        // unregisterListener clears observer.
        if (observer == null) {
            observer = this
            ProcessLifecycleOwner.get().lifecycle.addObserver(observer!!)
        }
    }

    // フォアグランド/バックグランドの監視を解除する。
    fun unregisterListener(param: SdeCmnIFParam) {

        sCallBack = param.getStringParam("callback")

        if (observer != null) {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(observer!!)
        }

        // An empty state yields a status-only call such as cb({...}) with no data argument.
        notifyResult(RESULT_SUCCESS, "", "", sCallBack)
        // Cleared after removal so that a later registerListener can add an observer again.
        observer = null

        sCallBack = null
    }

    // 現在のフォアグランドの状態を取得する。
    // バックグランドから復帰した場合のみ通知する。
    fun getCurrentState(param: SdeCmnIFParam) {
        sCallBack = param.getStringParam("callback")

        // Example: onStop sets isBackground and the background state, so a poll then sends
        // nothing; after onStart sets foreground, the next poll sends
        // cb({status...},{"state":"foreground"}) and clears the flag, and further polls stay
        // silent until the next onStop.
        if (state == STATE_FOREGROUND && isBackground) {
            notifyResult(RESULT_SUCCESS, "", state, sCallBack)
            // Cleared even when no callback was given and notifyResult returned early, so that
            // return to the foreground is consumed without a notification.
            isBackground = false
        }
    }

    /**
     * 処理結果をJavaScriptに通知します。
     *
     * @param result String 処理結果
     * @param errormsg String エラーメッセージ
     * @param state String フォアグランドの状態
     * @param callback String コールバック
     */
    private fun notifyResult(result: String, errormsg: String, state: String, callback: String?) {

        if (callback == null) {
            SdeCmnLogTrace.e(TAG, "callback is null")
            return
        }

        // 戻り値を作成する。
        val gson = Gson()
        var resultStr = "$callback(" + gson.toJson(createStatusHashMap(result, errormsg))

        // An empty string marks that the data argument is left out.
        if(state == "") {
            resultStr += ")"
        } else {
            // データを作成する。
            resultStr += "," + gson.toJson(createDataHashMap(state)) + ")"
        }

        // JavaScriptに処理結果を通知する。
        // JavaScriptはcallback関数を呼び出す。
        sdeCallBackJavaScript(resultStr)
        SdeCmnLogTrace.d(TAG, "notifyResult#OUT")
    }

    /**
     * 処理結果を示すHashMapを作成します。
     *
     * @param status String 実行結果
     * @param errormsg String エラーメッセージ
     * @return HashMap<String, String> JSON変換用のHashMap
     */
    private fun createStatusHashMap(status: String, errormsg: String): HashMap<String, String> {
        val statusHashMap = HashMap<String, String>()
        statusHashMap[KEY_RESULT_STATUS] = status
        statusHashMap[KEY_RESULT_ERRMESSAGE] = errormsg
        return statusHashMap
    }

    /**
     * 処理結果を示すHashMapを作成します。
     *
     * @param state String フォアグランドの状態
     * @return HashMap<String, String> JSON変換用のHashMap
     */
    private fun createDataHashMap(state: String): HashMap<String, String> {
        val dataHashMap = HashMap<String, String>()
        dataHashMap[KEY_DATA_STATE] = state
        return dataHashMap
    }

    /**
     * アプリケーションの状態を取得します。
     * OSから状態を監視する。
     *
     * @param owner LifecycleOwner
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        state = STATE_FOREGROUND
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)

        // isBackground stays true through onStart; only getCurrentState resets it.
        isBackground = true
        state = STATE_BACKGROUND
    }
}
