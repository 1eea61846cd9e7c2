/*
 * Opens an http or https URL in whatever app handles a view intent and reports the outcome to a
 * JavaScript callback. open reads the callback name and the URL from the parameter object, checks
 * the scheme with isValidUrl, and launches the intent through openInDefaultBrowser. notifyResult
 * then wraps the JSON from createStatusHashMap into a call string such as
 * cb({"status":"status.OK"}). The callback name is kept in a field between reading it and sending
 * the result.
 */
package com.zenlabex.jp.sde4sd.commons.defaultbrowser

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import com.google.gson.Gson
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFBase
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFParam
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace

import java.net.URL

class SdeDefaultBrowser: SdeCmnIFBase() {

    /**
     * Callback function name from the last open call; when it is null, no result is sent.
     */
    private var sCallBack: String? = null

    companion object {
        private const val KEY_URL = "url"

        private const val KEY_RESULT_STATUS = "status"
        private const val KEY_RESULT_ERRMESSAGE = "errormsg"

        private const val RESULT_SUCCESS = "status.OK"
        private const val RESULT_FAILED = "status.NG"

        private const val TAG = "SdeDefaultBrowser"

        private const val ERRORMSG_INVALID_URL = "指定されたパラメータがURL形式ではありません。"
    }

    //デフォルトブラウザでURLを開く。
    fun open(param: SdeCmnIFParam) {

        sCallBack = param.getStringParam("callback")
        // A missing url becomes an empty string, which fails URL parsing and so takes the failure
        // path.
        val url: String = param.getStringParam(KEY_URL) ?: ""

        // Short-circuit order means the intent is launched only after the scheme check passes;
        // either failure sends status.NG with the same message text.
        if (!isValidUrl(url) || !openInDefaultBrowser(url)) {
            notifyResult(RESULT_FAILED, ERRORMSG_INVALID_URL, sCallBack)
            return
        }

        notifyResult(RESULT_SUCCESS, "", sCallBack)
    }

    /**
     * URLをチェックする。
     *
     * @param inputUrl String
     * @return Boolean true:validなURL, false:invalidなURL
     */
    private fun isValidUrl(inputUrl: String): Boolean {
        try {
            URL(inputUrl).let {
                return it.protocol == "http" || it.protocol == "https"
            }
        } catch (e: Exception) {
            SdeCmnLogTrace.e(TAG, "Invalid URL: $inputUrl")
            return false
        }
    }

    /**
     * 指定のURLをデフォルトブラウザで開く。
     *
     * @param inputUrl String
     * @return Boolean true:成功, false:失敗
     */
    private fun openInDefaultBrowser(inputUrl: String?): Boolean {

        if (inputUrl == null) {
            SdeCmnLogTrace.e(TAG, "URL is null")
            return false
        }

        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(inputUrl)

        try {
            sdeGetContext().startActivity(intent)
            return true
        } catch (e: ActivityNotFoundException) {
            // Only a missing handler activity is caught here, and the caller then reports failure.
            SdeCmnLogTrace.e(TAG, e.message)
            return false
        }
    }

    /**
     * JavaScriptに処理結果を通知します。
     */
    private fun notifyResult(result: String, errormsg: String, callback: String?) {

        if (callback == null) {
            SdeCmnLogTrace.d(TAG, "notifyResult#OUT")
            return
        }

        val resultStr = callback + "(" + Gson().toJson(createStatusHashMap(result, errormsg)) + ")"

        sdeCallBackJavaScript(resultStr)
        SdeCmnLogTrace.d(TAG, "notifyResult#OUT")
    }

    private fun createStatusHashMap(result: String, errormsg: String): HashMap<String, String> {

        val map = HashMap<String, String>()
        map[KEY_RESULT_STATUS] = result

        // The errormsg key is added only for a failure with non-empty text, so the JSON for a
        // success holds just the status key.
        if (result == RESULT_FAILED && errormsg.isNotEmpty()) {
            map[KEY_RESULT_ERRMESSAGE] = errormsg
        }

        return map
    }
}
