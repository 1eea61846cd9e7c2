/*
 * Answers two requests from the hybrid app's JavaScript side: whether a given package is
 * installed, and opening a store listing. Each public method stores the callback name, does its
 * check or launch through the context, and calls notifyResult. notifyResult sends
 * callback({"status":...}), adding true or false as a second argument only for the installation
 * query. The store request reports its outcome through the status alone.
 */
package com.zenlabex.jp.sde4sd.commons.appinstallation

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import com.google.gson.Gson
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFBase
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFParam
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace

/**
 * 対象のアプリのインストール状態に関する処理を振り分け
 */
class SdeAppInstallation : SdeCmnIFBase() {
    /**
     * Holds the callback name of the request being handled and is overwritten by each public
     * method.
     */
    private var sCallBack: String? = null

    /**
     * 対象のアプリのインストールの判定
     *
     * @param param このHybridAppを呼び出すためのパラメータ<br/>
     */
    fun getAppInstallationStatus(param: SdeCmnIFParam) {
        sCallBack = param.getStringParam(KEY_CALLBACK)
        // The targetappinfo value is used as a package name. The status is always success here,
        // and the installed flag travels as the second argument.
        val targetAppPackage = param.getStringParam(KEY_APP_INFO)

        // インストール有無の判断
        notifyResult(RESULT_SUCCESS, checkAppInstallationStatus(targetAppPackage), sCallBack)
    }

    /**
     * 対象のアプリのインストール確認
     *
     * @param targetAppInfo 対象アプリの情報
     * @return インストールされているかの結果
     */
    private fun checkAppInstallationStatus(targetAppInfo: String): Boolean {
        val packageManager = sdeGetContext().packageManager
        return try {
            // A package counts as installed when getApplicationInfo finds it with flags 0;
            // NameNotFoundException means not installed.
            packageManager.getApplicationInfo(targetAppInfo, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * ストアへ遷移
     *
     * @param param このHybridAppを呼び出すためのパラメータ
     */
    fun transitToStore(param: SdeCmnIFParam) {
        sCallBack = param.getStringParam(KEY_CALLBACK)
        val target = param.getStringParam(KEY_TARGET)

        // The status is status.OK when the store activity started and status.NG otherwise;
        // installed keeps its null default, so no second argument is sent.
        notifyResult(
            if (openStore(target)) RESULT_SUCCESS else RESULT_FAILED, callback = sCallBack)
    }

    /**
     * ストアへ遷移する処理
     *
     * @param packageName 遷移先のアプリ名
     * @return 結果
     */
    private fun openStore(packageName: String?): Boolean {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        val packageNameCheck = packageName ?: sdeGetContext().packageName
        try {
            intent.data = Uri.parse("market://details?id=$packageNameCheck")
            // startActivity throws ActivityNotFoundException when nothing handles the market
            // scheme, and that case returns false.
            sdeGetContext().startActivity(intent)
            return true
        } catch (e: ActivityNotFoundException) {
            return false
        }
    }

    /**
     * 結果のコールバック実施
     *
     * @param status  結果
     * @param installed インストール済みかの結果 null:返却データなし false:未インストール true:インストール済み
     * @param callback コールバック名
     */
    private fun notifyResult(status: String,
        installed: Boolean? = null,
        callback: String?) {
        // With no callback name only the exit log is written and no script is run.
        if (callback == null) {
            // コールバックの設定なし
            SdeCmnLogTrace.d(TAG, "notifyResult#OUT")
            return
        }

        val gson = Gson()
        val callbackScriptBuilder = StringBuilder()

        // ステータスの返却用
        // コールバック文字列作成
        callbackScriptBuilder.append("$callback(${gson.toJson(createStatusHashMap(status))}")
        if (installed != null) {
            // The Boolean is written as a bare JavaScript literal, for example
            // cb({"status":"status.OK"},true).
            callbackScriptBuilder.append(",$installed)")
        } else {
            callbackScriptBuilder.append(")")
        }

        // JavaScriptへデータを返却
        sdeCallBackJavaScript(callbackScriptBuilder.toString())
        SdeCmnLogTrace.d(TAG, "notifyResult#OUT")
    }

    /**
     * ステータスのハッシュマップを作成
     *
     * @param status 状態
     * @return ハッシュマップ
     */
    private fun createStatusHashMap(status: String): HashMap<String, String> {
        // Only the status key is set, so unlike the app-information callbacks this object has no
        // errormsg entry.
        return HashMap<String, String>().apply {
            put(KEY_RESULT_STATUS, status)
        }
    }

    companion object {
        private const val TAG = "SdeAppInstallation"

        // パラメータのキー
        private const val KEY_CALLBACK = "callback"
        private const val KEY_TARGET = "target"
        /**
         * The parameter keys read from SdeCmnIFParam are callback for both methods, target for the
         * store request, and targetappinfo for the installation query.
         */
        private const val KEY_APP_INFO = "targetappinfo"

        // 返却データキー:結果
        private const val KEY_RESULT_STATUS = "status"

        // 返却データキー:エラーコメント
        private const val KEY_RESULT_ERRMESSAGE = "errormsg"

        // ステータス：成功
        private const val RESULT_SUCCESS = "status.OK"

        // ステータス：失敗
        private const val RESULT_FAILED = "status.NG"
    }
}
