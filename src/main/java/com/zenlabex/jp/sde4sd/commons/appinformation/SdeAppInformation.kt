/*
 * Answers calls from the JavaScript side of the hybrid app with app information: the camera and
 * location permission states, the app version, and a request to open the system app-details
 * screen. Each public entry method first stores the callback name from its parameter in sCallBack.
 * It then does its work and passes a status code, an optional error message and an optional data
 * map to notifyResult. notifyResult turns these into a JavaScript call string with Gson and hands
 * it to sdeCallBackJavaScript. The permission checks combine the permissions requested in the
 * manifest with the runtime grant state, and they cast the context to SdeCntlTopActivity for the
 * rationale query.
 */
package com.zenlabex.jp.sde4sd.commons.appinformation

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.zenlabex.jp.sbrowser4android.R
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFBase
import com.zenlabex.jp.sbrowser4android.common.SdeCmnIFParam
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace
import com.zenlabex.jp.sbrowser4android.control.SdeCntlTopActivity

/**
 *
 * アプリケーション情報に関連する処理を振り分ける
 *
 */
class SdeAppInformation : SdeCmnIFBase() {
    /**
     * Holds the callback name of the most recent entry call. Each public method overwrites it
     * before calling notifyResult, and a null value means no script is sent back.
     */
    private var sCallBack: String? = null

    /**
     * パーミッション取得
     * パーミッション状態を取得する
     * @param param このHybridAppを呼び出すためのパラメータ
     */
    fun getPermissions(param: SdeCmnIFParam) {
        sCallBack = param.getStringParam(KEY_CALLBACK)

        // The status is success whenever both checks return. The data argument then looks like
        // {"camera":"Allowed","gps":"Denied"}.
        notifyResult(RESULT_SUCCESS, "", checkPermissions(), sCallBack)
    }

    /**
     * パーミッション状態の確認
     * @return状態結果
     */
    private fun checkPermissions(): HashMap<String, Any> {
        val statusResult = HashMap<String, Any>()
        // カメラの状態を確認
        val operateCamera = checkCameraPermission()

        // GPSの状態を確認
        val operateGps = checkGpsPermission()

        statusResult[KEY_DATA_CAMERA] = operateCamera
        statusResult[KEY_DATA_GPS] = operateGps
        return statusResult
    }

    /**
     * カメラの状態確認
     * @return 状態
     */
    private fun checkCameraPermission(): String {
        // Starts at Restricted when CAMERA is not requested in the manifest, and at Undecided
        // otherwise. The steps below can only change it to Allowed or Denied.
        var status = if (!getManifestPermissions().contains(Manifest.permission.CAMERA)) {
            // マニフェストファイルに記述されていない
            PERMISSION_STATE_RESTRICTED
        } else {
            PERMISSION_STATE_UNDECIDED
        }

        // パーミッション状態確認
        // パーミッションが付与されているかチェック。付与されているときは、0、それ以外の場合は、-1になる
        val permissionNum: Int = ContextCompat.checkSelfPermission(sdeGetContext(),
            Manifest.permission.CAMERA)
        // A runtime grant gives Allowed in either branch. Without a grant, an undeclared
        // permission stays Restricted. A declared one becomes Denied only when the rationale check
        // returns true; otherwise it stays Undecided, which covers both never asked and denied
        // with do not ask again.
        if (status == PERMISSION_STATE_RESTRICTED) {
            // マニフェストファイルに記述されていない場合
            // マニフェストファイルに記述されていない場合でも許可されているかをチェック
            if (permissionNum == PackageManager.PERMISSION_GRANTED) {
                // 許可されている場合
                status = PERMISSION_STATE_ALLOWED
            }
        } else {
            // The rationale query casts the context to SdeCntlTopActivity, so another context type
            // would throw ClassCastException here.
            if (permissionNum == PackageManager.PERMISSION_GRANTED) {
                // 許可されている場合
                status = PERMISSION_STATE_ALLOWED
            } else {
                // 拒否されている場合
                if (ActivityCompat.shouldShowRequestPermissionRationale(sdeGetContext() as SdeCntlTopActivity,
                        Manifest.permission.CAMERA)) {
                    // 許可を求めるダイアログが表示される場合は、「Denied」とする
                    status = PERMISSION_STATE_DENIED
                }
            }
        }
        return status
    }

    /**
     * Manifestファイルに記述されているパーミッションの一覧を取得
     * @return パーミッション一覧
     */
    private fun getManifestPermissions(): List<String> {
        val packageManager = sdeGetContext().packageManager
        // With GET_PERMISSIONS, requestedPermissions holds the uses-permission entries of this
        // app's own package.
        val packageInfo = packageManager.getPackageInfo(sdeGetContext().packageName,
            PackageManager.GET_PERMISSIONS)
        val permissionInfo = packageInfo.requestedPermissions
        // requestedPermissions is null when the app requests nothing. The empty list that replaces
        // it makes every check start from Restricted.
        return if (permissionInfo != null) {
            permissionInfo.toList()
        } else {
            emptyList<String>()
        }
    }

    /**
     * GPSの状態確認
     * @return 状態
     */
    private fun checkGpsPermission(): String {
        // The manifest list is fetched once and used for both location permissions.
        val manifestPermissions = getManifestPermissions()
        // Location counts as declared if either fine or coarse is listed. It is Restricted only
        // when both are missing.
        var status = if (!manifestPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION) &&
            !manifestPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // マニフェストファイルに記述されていない
            PERMISSION_STATE_RESTRICTED
        } else {
            PERMISSION_STATE_UNDECIDED
        }

        // パーミッション状態確認
        // パーミッションが付与されているかチェック。付与されているときは、0、それ以外の場合は、-1になる
        val permissionNumGps: Int = if (ContextCompat.checkSelfPermission(sdeGetContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(sdeGetContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // 許可されている場合
            PackageManager.PERMISSION_GRANTED
        } else {
            // 許可されていない場合
            PackageManager.PERMISSION_DENIED
        }

        // Fine and coarse have been folded into one grant value. For example, coarse granted and
        // fine denied gives GRANTED, so the result is Allowed.
        if (status == PERMISSION_STATE_RESTRICTED) {
            // マニフェストファイルに記述されていない場合
            // マニフェストファイルに記述されていない場合でも許可されているかをチェック
            if (permissionNumGps == PackageManager.PERMISSION_GRANTED) {
                // 許可されている場合
                status = PERMISSION_STATE_ALLOWED
            }
        } else {
            // When neither is granted, a true rationale answer for either fine or coarse is enough
            // to report Denied.
            if (permissionNumGps == PackageManager.PERMISSION_GRANTED) {
                // 許可されている場合
                status = PERMISSION_STATE_ALLOWED
            } else {
                // 拒否されている場合
                if (ActivityCompat.shouldShowRequestPermissionRationale(sdeGetContext() as SdeCntlTopActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(sdeGetContext() as SdeCntlTopActivity,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // 許可を求めるダイアログが表示される場合は、「Denied」とする
                    status = PERMISSION_STATE_DENIED
                }
            }
        }
        return status
    }

    /**
     * 端末のアプリ設定を開く
     * @param param このHybridAppを呼び出すためのパラメータ
     */
    fun openSettingApp(param: SdeCmnIFParam) {
        sCallBack = param.getStringParam(KEY_CALLBACK)

        // The package: URI with this app's own package name makes the settings screen open on this
        // app's details page.
        val packageUri = "package:${sdeGetContext().packageName}"
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(packageUri)
        )

        try {
            // Success is reported as soon as the activity starts, with no data, not when the user
            // comes back. If no activity handles the intent, a localized failure message is sent
            // instead.
            sdeGetContext().startActivity(intent)
            notifyResult(RESULT_SUCCESS, "", null, sCallBack)
        } catch (e: ActivityNotFoundException) {
            // アプリ設定を開けなかった場合
            SdeCmnLogTrace.e(TAG, e.message)
            val errorMsg =
                sdeGetContext().resources.getString(R.string.appInformation_failed_open_setting_app)
            notifyResult(RESULT_FAILED, errorMsg, null, sCallBack)
        }
    }

    /**
     * アプリバージョンの取得
     * @param param このHybridAppを呼び出すためのパラメータ
     */
    fun getAppVersionInfo(param: SdeCmnIFParam) {
        sCallBack = param.getStringParam(KEY_CALLBACK)

        val packageManager = sdeGetContext().packageManager
        val obtainData = HashMap<String, Any>()
        try {
            // The version fields are read from the app's own package info. A NameNotFoundException
            // leads to a failure callback with no data.
            val packageInfo = packageManager.getPackageInfo(
                sdeGetContext().packageName, PackageManager.GET_META_DATA)
            obtainData[KEY_DATA_VERSION] = packageInfo.versionName
            // longVersionCode is sent as a string. For example, success data looks like
            // {"version":"1.2.0","code":"12"}.
            obtainData[KEY_DATA_VERSION_CODE] = packageInfo.longVersionCode.toString()

            notifyResult(RESULT_SUCCESS, "", obtainData, sCallBack)
        } catch (e: PackageManager.NameNotFoundException) {
            // バージョンが取得できなかった場合
            SdeCmnLogTrace.e(TAG, e.message)
            val errorMsg =
                sdeGetContext().resources.getString(R.string.appInformation_failed_get_version)
            notifyResult(RESULT_FAILED, errorMsg, null, sCallBack)
        }
    }

    /**
     * 結果のコールバック実施
     *
     * @param status 結果
     * @param errormsg エラーメッセージ
     * @param mapData 結果データ
     * @param callback コールバック名
     */
    private fun notifyResult(status: String,
        errormsg: String,
        mapData: HashMap<String, Any>?,
        callback: String?) {
        // With no callback nothing is sent back, but work already done, such as opening settings,
        // still stands.
        if (callback == null) {
            // コールバックの設定なし
            return
        }
        val gson = Gson()
        val callbackScriptBuilder = StringBuilder()

        // ステータスの返却用
        // コールバック文字列作成
        callbackScriptBuilder.append("$callback(${gson.toJson(createStatusHashMap(status,
            errormsg))}")
        if (mapData == null) {
            callbackScriptBuilder.append(")")
        } else {
            callbackScriptBuilder.append(",${gson.toJson(mapData)})")
        }

        // JavaScriptへデータを返却
        sdeCallBackJavaScript(callbackScriptBuilder.toString())
    }

    /**
     * ステータスのハッシュマップを作成
     *
     * @param status 状態
     * @param errormsg エラーメッセージ
     * @return ハッシュマップ
     */
    private fun createStatusHashMap(status: String, errormsg: String): HashMap<String, String> {
        val map = HashMap<String, String>()
        map[KEY_RESULT_STATUS] = status
        // Both branches store the errormsg key, so the status object always carries status and
        // errormsg. An empty message becomes "".
        if (errormsg.isNotEmpty()) {
            map[KEY_RESULT_ERRORMSG] = errormsg
        } else {
            // エラーメッセージがない場合は空文字列をセット
            map[KEY_RESULT_ERRORMSG] = ""
        }
        return map
    }

    /**
     * These keys and values are the strings the JavaScript callback receives, so changing any of
     * them changes what the script sees.
     */
    companion object {
        private const val TAG = "SdeAppInformation"

        // CallBackキー
        private const val KEY_CALLBACK = "callback"
        // 結果のキー:ステータス
        private const val KEY_RESULT_STATUS = "status"
        // 結果のキー:エラーメッセージ
        private const val KEY_RESULT_ERRORMSG = "errormsg"

        // コールバックの返却データキー
        private const val KEY_DATA_VERSION = "version"
        private const val KEY_DATA_VERSION_CODE = "code"
        private const val KEY_DATA_CAMERA = "camera"
        private const val KEY_DATA_GPS = "gps"

        // 処理結果ステータス
        private const val RESULT_SUCCESS = "status.OK"
        /**
         * status.OK or status.NG is placed in the status field of the first callback argument.
         */
        private const val RESULT_FAILED = "status.NG"

        // 状態
        private const val PERMISSION_STATE_ALLOWED = "Allowed"
        private const val PERMISSION_STATE_DENIED = "Denied"
        /**
         * Allowed, Denied, Restricted and Undecided are the only values the camera and gps fields
         * can take.
         */
        private const val PERMISSION_STATE_RESTRICTED = "Restricted"
        private const val PERMISSION_STATE_UNDECIDED = "Undecided"
    }
}
