package com.zenlabex.jp.sbrowser4android.pub.common;

import android.content.Context;
import android.os.Environment;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.pub.ui.SdeUiPdfViewPub;
import com.zenlabex.jp.sde4sd.commons.appinformation.SdeAppInformation;
import com.zenlabex.jp.sde4sd.commons.appinstallation.SdeAppInstallation;
import com.zenlabex.jp.sde4sd.commons.brightness.SdeBrightness;
import com.zenlabex.jp.sde4sd.commons.camera.SdeSecureCamera;
import com.zenlabex.jp.sde4sd.commons.database.sqlcipher.SdeExecSql;
import com.zenlabex.jp.sde4sd.commons.deeplink.DeepLink;
import com.zenlabex.jp.sde4sd.commons.defaultbrowser.SdeDefaultBrowser;
import com.zenlabex.jp.sde4sd.commons.displayorientationctrl.SdeDisplayOrientationCtrl;
import com.zenlabex.jp.sde4sd.commons.foreground.SdeForeground;
import com.zenlabex.jp.sde4sd.commons.inappreview.SdeInAppReview;
import com.zenlabex.jp.sde4sd.commons.logoperation.SdeLogOperation;
import com.zenlabex.jp.sde4sd.commons.orientation.SdeOrientation;
import com.zenlabex.jp.sde4sd.commons.osinformation.OsInformation;
import com.zenlabex.jp.sde4sd.commons.push.SdePush;
import com.zenlabex.jp.sde4sd.commons.qrcode.QRCodeReader;
import com.zenlabex.jp.sde4sd.commons.signaturedialog.SdeSignatureDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 特定端末用の設定を管理する。(MDM中継・RestAPI中継用ライブラリ使用)
 * Manages settings for specific terminals (MDM relay/RestAPI relay library usage).
 * 
 */
public class SdeCmnSettingManagerPub {

    /** ログタグ log tag. */
    private static final String TAG = "SdeCmnSettingManagerPub";

    /** Example:과제 서버 베이스URL*/
    private static final String DOMAIN_NAME = "";

    /** Example: /sampleWebService */
    private static final String BASE_PATH = "";

    /** ToDo更新用URL ToDo update URL. */
    private static final String TODO_UPDATE_URL = "/SdePushServerSampleAP/UpdateTodo";

    /** 과제 서버의 로그인 URL.
     * Example: /sampleWebService/sdelogin.do*/
    private static final String LOGIN_URL = "";

    //MDMに問い合わせるためのクラス名
    private static final String MDM_INFO = "ext.sdesample.mdm.ExtMDMAgentPub";

    /** ネットワークデバイス API名称（追加用） Network device API names (for addition). */
    private static final String[] DEV_METHOD_INFO = {
            "connect",
            "disconnect",
            "read",
            "write",
            "cancel",
    };

    /** ExIFの動作対象API名称 Correct API name for ExIF behavior enable.*/
    private static Map<String, String[]> mExIfInfo;

    /** ログアウト処理をするURL名 */
    private static final String LOGOUT_URL = "/SdePushServerSampleAP/Logout";

    /** アクセスメソッド Access method. */
    private static final String ACCESS_METHOD = "GET";

    /** スタックトレース出力有無 Brief description: control output of stack trace? */
    private static final boolean OUTPUT_STACKTRACE = true;

    /**
     * ExIFの動作対象メソッド情報を取得する。
     * Get ExIF object method information.
     * @return HashMap＜String,String[]＞ ExIF用メソッド情報
     * 			: 実装クラスクラス名とメソッド名群 Information of implemented class and method name.
     */
    public static HashMap<String, String[]> getExIfInfo() {
        SdeCmnLogTrace.d(TAG, "getExIfInfo#IN");
        // The map is built once, on the first call. Later calls return the same instance, so
        // anything a caller adds or removes stays visible to every later caller.
        if (SdeCmnSettingManagerPub.mExIfInfo == null) {
            SdeCmnSettingManagerPub.mExIfInfo = new HashMap<String, String[]>();
            // This must run after the map exists, because iniExIfInfo writes straight into
            // mExIfInfo.
            iniExIfInfo();
        }
        SdeCmnLogTrace.d(TAG, "getExIfInfo#OUT");
        // The cast always holds, because the only assignment in this class stores a HashMap.
        return (HashMap<String, String[]>) mExIfInfo;
    }

    /**
     * MDM中継用内部クラス名を取得する。 Get internal class name for MDM relay.
     * @return MDM中継用内部クラス名
     */
    public static String getMdmInfo() {
        SdeCmnLogTrace.d(TAG, "getMdmInfo#IN");
        SdeCmnLogTrace.d(TAG, "getMdmInfo#OUT");
        // Only the class name is returned. Nothing is loaded or checked here.
        return SdeCmnSettingManagerPub.MDM_INFO;
    }

    /**
     * ベースパス名を取得する。
     * Get base path name.
     * 			Example：「http://xxx.xxx.xxx.xxx/ （ベースパス）/ シナリオ用パス 」
     * @return BasePath
     */
    public static String getBasePath() {
        SdeCmnLogTrace.d(TAG, "getBasePath#IN");
        SdeCmnLogTrace.d(TAG, "getBasePath#OUT");
        return BASE_PATH;
    }

    /**
     * ログインURLを取得する。
     * Get logging URL.
     * 			Example：「http://xxx.xxx.xxx.xxx/ （ログインURL）」
     * @return LoginURL
     */
    public static String getLoginURL() {
        SdeCmnLogTrace.d(TAG, "getLoginURL#IN");
        SdeCmnLogTrace.d(TAG, "getLoginURL#OUT");
        return LOGIN_URL;
    }

    /**
     * ドメイン名を取得する。 Get domain name.
     *
     * @return Domain name for cookies of browser.
     */
    public static String getDomainName() {
        SdeCmnLogTrace.d(TAG, "getDomainName#IN");
        SdeCmnLogTrace.d(TAG, "getDomainName#OUT");
        return DOMAIN_NAME;
    }

    /**
     * ログアウトURLを取得する。 Get logout URL.
     *
     * @return LogoutURL.
     */
    public static String getLogoutURL() {
        SdeCmnLogTrace.d(TAG, "getTodoUpdateUrl#IN");
        SdeCmnLogTrace.d(TAG, "getTodoUpdateUrl#OUT");
        return LOGOUT_URL;
    }

    /**
     *
     * 外部ファイルの配置ディレクトリ
     * Storage directory for boot files. Returns null here.
     *
     * @return String型 起動ファイルの格納先ディレクトリ Directory where boot file is stored.
     *
     */
    public static String getStartupFileDirectory() {
        SdeCmnLogTrace.d(TAG,"getStartupFileDirectory#IN");
        // This always returns null, so callers must be ready for no directory.
        String value = null;
        SdeCmnLogTrace.d(TAG,"getStartupFileDirectory#OUT");
        return value;
    }

    /**
     * アクセスメソッド（GET or POST)を取得する。Get access method (GET or POST).
     *
     * @return アクセスメソッドのフラグ（true:"GET" false:"POST"） "GET" : true / "POST": false
     */
    public static boolean isGetMethod() {
        SdeCmnLogTrace.d(TAG, "isGetMethod#IN");
        SdeCmnLogTrace.d(TAG, "isGetMethod#OUT");
        // This always returns true, meaning GET.
        return true;
    }

    /**
     * スタックトレース出力制御を行う Control output enable of stack trace.
     *
     * @return スタックトレース出力有無（true:　出力有り　false：出力無し) Stack trace output enable? true::
     *         Yes, false Output nothing stack trace.
     */
    public static boolean isOutputStackTrace() {
        SdeCmnLogTrace.d(TAG, "isOutputStackTrace#IN");
        SdeCmnLogTrace.d(TAG, "isOutputStackTrace#OUT");
        return OUTPUT_STACKTRACE;
    }

    /**
     * 配信アプリのファイル保存先ディレクトリを取得する。サンドボックス
     * Get file storage directory for distributed application: sandbox.
     *
     * @return File型 配信アプリ用ファイル保存先ディレクトリ
     * 			File storage directory for distributed application.
     */
    public static File getSyncFileSaveDirectory(Context context) {
        SdeCmnLogTrace.d(TAG, "getSyncFileSaveDirectory#IN");
        SdeCmnLogTrace.d(TAG, "getSyncFileSaveDirectory#OUT");
        // The app's private internal files directory. Nothing is created here.
        return context.getFilesDir().getAbsoluteFile();
    }

    /**
     * ログファイル保存先ディレクトリを取得する。サンドボックス
     * Get log file storage directory. Sandbox
     *
     * @return File型 ログファイル保存先ディレクトリ
     * 			Log file storage directory.
     */
    public static File getLogFileSaveDirectory(Context context) {
        SdeCmnLogTrace.d(TAG, "getLogFileSaveDirectory#IN");
        SdeCmnLogTrace.d(TAG, "getLogFileSaveDirectory#OUT");
        // This resolves to "<filesDir>/log". The directory is not created here, so it may not
        // exist yet.
        return new File(context.getFilesDir()
            .getAbsolutePath() + "/log");
    }

    /**
     * Get debug log save destination directory.
     *
     * @param context : Context
     * @return File : file class
     */
    public static File getDebugLogFileSaveDirectory(Context context) {
        // This points at shared external storage under "SdeSmtFW", not the app sandbox. The
        // directory is not created here.
        return new File(Environment.getExternalStorageDirectory(),
            "SdeSmtFW");
    }
    /**
     * ExIFの動作対象メソッド情報を初期化する。 Initialize ExIF method information of target object.
     */
    private static void iniExIfInfo() {
        SdeCmnLogTrace.d(TAG, "iniExIfInfo#IN");
        // Each key is a fully qualified class name, and its array lists the method names enabled
        // for that class. A second put with the same class name replaces the earlier list.
        mExIfInfo.put(SdeUiPdfViewPub.class.getCanonicalName(),
            new String[] {"setUrl"});
        mExIfInfo.put(SdeSignatureDialog.class.getCanonicalName(),
        		new String[] {"signature"});
        mExIfInfo.put(SdeSecureCamera.class.getCanonicalName(),
            new String[] {"capture"});
        mExIfInfo.put(SdeOrientation.class.getCanonicalName(),
                new String[] {"setOrientation"});
        // This database class has the longest list: information, initialize, open, transaction
        // start, exec, transaction end and close.
        mExIfInfo.put(SdeExecSql.class.getCanonicalName(),
            new String[] {"information", "initialize", "dbopen"
                    , "transactionstart","execsql", "transactionend", "dbclose"});
        mExIfInfo.put(QRCodeReader.class.getCanonicalName(),
            new String[] {"read"});
        mExIfInfo.put(SdeLogOperation.class.getCanonicalName(),
            new String[] {"logoperation"});
        mExIfInfo.put(SdeBrightness.class.getCanonicalName(), new String[] {"up", "down",
                "get", "set", "toggle", "reset"});
        mExIfInfo.put(OsInformation.class.getCanonicalName(), new String[] {"getOsInformation"});
        mExIfInfo.put(DeepLink.class.getCanonicalName(), new String[] {"getDeepLinkData"});
        mExIfInfo.put(SdePush.class.getCanonicalName(), new String[] {"initializeApp", "getToken",
                "deleteToken", "subscribeToTopic", "unsubscribeFromTopic", "pullMessages", "onMessage"});
        mExIfInfo.put(SdeDisplayOrientationCtrl.class.getCanonicalName(),
                new String[] {"setSupportedOrientations"});
        mExIfInfo.put(SdeInAppReview.class.getCanonicalName(),
                new String[] {"show"});
        mExIfInfo.put(SdeForeground.class.getCanonicalName(),
        		new String[] {"registerListener",
                "unregisterListener",
                "getCurrentState"});
        mExIfInfo.put(SdeAppInstallation.class.getCanonicalName(),
                new String[] {"getAppInstallationStatus", "transitToStore"});
        mExIfInfo.put(SdeDefaultBrowser.class.getCanonicalName(),
                new String[] {"open"});
        mExIfInfo.put(SdeAppInformation.class.getCanonicalName(),
                new String[] {
                        "getPermissions",
                        "openSettingApp",
                        "getAppVersionInfo",
                }
        );
        SdeCmnLogTrace.d(TAG, "iniExIfInfo#OUT");
    }

    /**
     * ExIFの動作対象ネットワークAPI情報を初期化する。
     * Initialize ExIF correct network API information.
     *
     * @param fullName
     */
    private static void iniDevInfo(String fullName) {
        SdeCmnLogTrace.d(TAG, "iniDevInfo#IN");
        // Every class registered here shares the same DEV_METHOD_INFO array instance.
        mExIfInfo.put(fullName, DEV_METHOD_INFO);
        SdeCmnLogTrace.d(TAG, "iniDevInfo#OUT");
    }

    /**
     * 停止時派生処理
     * Stop time derived processing.
     */
    public static void stop() {
        SdeCmnLogTrace.d(TAG, "eventstop#IN");
        SdeCmnLogTrace.d(TAG, "eventstop#OUT");
    }

    /**
     * 復帰時派生処理
     * Return time derived processing..
     */
    public static void restart() {
        SdeCmnLogTrace.d(TAG, "eventrestart#IN");
        // Temporary PDF viewer data is removed whenever the app comes back.
        SdeUiPdfViewPub.deleteTmpData();
        SdeCmnLogTrace.d(TAG, "eventrestart#OUT");
    }

    /**
     * ログイン時派生処理
     * Login time derived processing.
     */
    public static void login() {
        SdeCmnLogTrace.d(TAG, "eventlogin#IN");
        SdeCmnLogTrace.d(TAG, "eventlogin#OUT");
    }

    /**
     * ログアウト時派生処理
     * Logout time derived processing..
     */
    public static void loginOut() {
        SdeCmnLogTrace.d(TAG, "eventloginOut#IN");
        SdeCmnLogTrace.d(TAG, "eventloginOut#OUT");
    }

    /**
     * スクリーンオフ時派生処理
     * Screen off time derived processing.
     */
    public static void screenOff() {
        SdeCmnLogTrace.d(TAG, "eventscreenOff#IN");
        SdeCmnLogTrace.d(TAG, "eventscreenOff#OUT");
    }

    /**
     * スクリーンオン時派生処理
     * Screen on time derived processing.
     */
    public static void screenOn() {
        SdeCmnLogTrace.d(TAG, "eventscreenOn#IN");
        SdeCmnLogTrace.d(TAG, "eventscreenOn#OUT");
    }



    /**
     * Get contents folder.
     *
     * @param context : Context
     * @return File : folder
     */
    public static File getContentsDirectory(Context context) {
        SdeCmnLogTrace.d(TAG, "getContentsDirectory#IN");
        SdeCmnLogTrace.d(TAG, "getContentsDirectory#OUT");
        // This resolves to "<filesDir>/indelible/contents". It is not created here.
        return new File(context.getFilesDir()
            .getAbsolutePath() + File.separator + "indelible" + File.separator + "contents" );
    }


    /**
     * DebugMode max fixSizeSetting.
     * @return max file size setting.
     */
    public static long getDebugModeMaxFileSizeSetting() {
        // 10 * 1024 = 10240.
        return 10 * 1024;
    }
}
