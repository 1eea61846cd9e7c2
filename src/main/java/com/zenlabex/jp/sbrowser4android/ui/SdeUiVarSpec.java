/*
 * Gathers the constants that the browser's UI code shares: limits on configuration values, keys
 * for messages and intents, file and folder names, activity request and result codes, feature IDs
 * and keys for system resources. The class is final and its only constructor is private, so it can
 * be neither subclassed nor instantiated, and every member is read statically. Nearly every field
 * is a primitive or String literal, which makes it a compile-time constant that Java copies into
 * each class using it, so changing a value means recompiling those classes. SDCARD_PATH is the one
 * value computed at run time, when the class is initialised. Some values repeat: RESULT_GET_FAILED
 * and RESULT_FAILED are both 1, so a caller comparing with either cannot tell them apart.
 */
package com.zenlabex.jp.sbrowser4android.ui;

import android.graphics.Color;
import android.os.Environment;

/**
 * UI定数クラス
 *
 */
public final class SdeUiVarSpec {

	/**
	 * コンフィグ定数
	 */
	/** 画面の向き：端末姿勢横 */
	public static final String ORIENTATION_LANDSCAPE = "landscape";
	/** 画面の向き：端末姿勢縦 */
	public static final String ORIENTATION_PORTRAIT = "portrait";
	/** 画面の向き：縦横両方 */
	public static final String ORIENTATION_BOTH = "both";
	/** 画面回転設定値 */
	public static final int ROTATION = 1408;
	/** インジケータ文字列 */
	public static final String INDICATOR = "!!!";
	/** ローカルパス置換文字 */
	public static final String LOCAL_PATH = "$LOCAL_PATH";

	/** URL最小文字長 */
	public static final int MIN_URL_LENGTH = 1;
	/** URL最大文字長 */
	public static final int MAX_URL_LENGTH = 2083;
	/** タブ最小数 */
	public static final int MIN_TAB = 1;
	/** タブ最大数 */
	public static final int MAX_TAB = 16;
	/** 最小ポート番号 */
	public static final int MIN_PORT = 1;
	/** 最大ポート番号 */
	public static final int MAX_PORT = 65535;
	/** 指定可能な最大プロセス名サイズ([byte]) */
	public static final int MAX_PROCESSNAME = 256;
	/** 最大ホスト名サイズ */
	public static final int MAX_HOSTNAME = 2083;
	/** プロキシ除外ドメイン最大文字長 */
	public static final int MAX_DISABLE_PROXY_DOMAIN = 2083;
	/** 拡張子ホワイトリスト最大文字長 */
	public static final int MAX_EXTENSION_WHITE_LIST_LENGTH = 2083;
	/** セキュリティプロファイル最大文字長 */
	public static final int MAX_SECURITY_PROFILE_LENGTH = 2083;
	/** 画面オフタイムアウト最小値 */
	public static final int MIN_SCREENOFF_TIMEOUT = 0;
	/** 画面オフタイムアウト最大値 */
	public static final int MAX_SCREENOFF_TIMEOUT = 300;

	/**
	 * その他定数
	 */
	/** 未指定を表す文字列 */
	public final static String NONE = "NONE";
	/** パラメータ区切り文字 */
	public static final String PARAM_SEPARATOR = "&";
	/** callback用キー */
	public static final String KEY_CALLBACK = "callback";
	/** message用キー */
	public static final String KEY_MESSAGE = "message";
	/** changevalue用キー */
	public static final String KEY_CHANGEVALUE = "changevalue";
	/** button1用キー */
	public static final String KEY_BUTTON1 = "button1";
	/** button2用キー */
	public static final String KEY_BUTTON2 = "button2";
	/** func用キー */
	public static final String KEY_FUNC = "func";
	/** groupid用キー */
	public static final String KEY_GROUPID = "groupid";
	/** ログ一時ファイル：エクスポート */
	public static final int TEMP_LOG_EXPORT = 1;
	/** ログ一時ファイル：アップロード */
	public static final int TEMP_LOG_UPLOAD = 2;
	/** 一時ファイル削除：全て */
	public static final int DELETE_TMP_ALL = 0;
	/** 一時ファイル削除：エクスポート */
	public static final int DELETE_TMP_EXPORT = 1;
	/** 一時ファイル削除：アップロード */
	public static final int DELETE_TMP_UPLOAD = 2;
	/** ログファイル最大サイズ 1MB */
	public static final int LOGFILE_MAX_SIZE = 1 * 1024 * 1024;
	/** ピクチャフォルダのデフォルトパス */
	public static final String DEFAULT_PICTURE_PATH = "/Pictures/";
	/** スクリーンショットのデフォルトパス */
	public static final String DEFAULT_SCREENSHOT_PATH = "/Pictures/Screenshots/";
	/** バー背景色 */
	public static final int BAR_BACKGROUND = Color.GRAY;

	/** バッファサイズ 512KB */
	public static final int BUFFER_SIZE = 512 * 1024;

	/**
	 * スキーム
	 */
	/** ローカルファイルスキーム */
	public static final String SCHEME_LOCALFILE = "file";
	/** fileスキーム */
	public static final String SCHEME_FILE_FLAG = "file:///";
	/**
	 * Unlike the neighbouring flags, which are scheme prefixes ending in "//" or "///", this holds
	 * a complete URL, so a prefix test and an equality test against it give the same answer.
	 */
	public static final String SCHEME_BLANK_FLAG = "about:blank";
	/** offlineスキーム */
	public static final String SCHEME_OFFLINE_FLAG = "offline://";
	/** デバッグモードキー */
	public static final String DEBUG_MODE = "DebugMode";
	/** キーと値の区切り文字 */
	public static final String KEY_VALUE_SEPARATOR = "=";

	/**
	 * スキーム：URLスキーム
	 */
	public static final String SCHEME_HTTP_FLAG = "http://";
	/** コンテンツフォルダ名 */
	public static final String CONTENTS_DIR = "contents";
	/** indelibleフォルダ名 */
	public static final String INDELIBLE_DIR = "indelible";

	/**
	 * スキーム：URLスキーム
	 */
	public static final String SCHEME_HTTPS_FLAG = "https://";

	/** 文字エンコード */
	public static final String ENCODE = "UTF-8";

	/* ファイルパス */
	/** アセットのパス */
	public static final String ASSET_PATH = "android_asset";

	/**
	 * ファイルパス
	 */
	/** アセットのパス（区切り付き） */
	public static final String FILE_ASSET_PATH = "/android_asset";
	/** リソースのパス */
	public static final String RES_PATH = "android_res";
	/** リソースのパス（区切り付き） */
	public static final String FILE_RES_PATH = "/android_res";

	/**
	 * 共通
	 */
	/** side用キー */
	public static final String KEY_SIDE = "side";
	/** x用キー */
	public static final String KEY_X = "x";
	/** y用キー */
	public static final String KEY_Y = "y";
	/** width用キー */
	public static final String KEY_WIDTH = "width";
	/** height用キー */
	public static final String KEY_HEIGHT = "height";
	/** contents用キー */
	public static final String KEY_CONTENTS = "contents";
	/**
	 * Key for blob content in Base64 form. Each key in this block is matched by its exact string,
	 * so changing a value changes the key every sender and reader must use.
	 */
	public static final String KEY_BASE64BLOB = "base64blob";
	public static final String KEY_CLICK = "click";
	/**
	 * Spelled in camelCase, while most keys in this block are all lowercase; keep the spelling as
	 * written.
	 */
	public static final String KEY_CONTENT_DISPOSITION = "contentDisposition";
	public static final String KEY_DIGIT = "digit";
	/**
	 * Holds "file", the same text as SCHEME_LOCALFILE, but it is a separate constant with a
	 * different role.
	 */
	public static final String KEY_FILE = "file";
	public static final String KEY_FILENAME = "filename";
	public static final String KEY_FILESIZE = "filesize";
	/**
	 * Key for the MIME type string, written in lowercase as "mimetype".
	 */
	public static final String KEY_MIMETYPE = "mimetype";
	/**
	 * Key "msg", which is distinct from KEY_MESSAGE ("message") and KEY_ERROR_MSG ("ERROR_MSG");
	 * the three are separate keys.
	 */
	public static final String KEY_MSG = "msg";
	public static final String KEY_NAME = "name";
	public static final String KEY_URI = "uri";
	/**
	 * Holds "url", the same text as DEEPLINK_URL, so both constants name one key.
	 */
	public static final String KEY_URL = "url";
	public static final String KEY_VERSION = "version";
	public static final String KEY_VISIBILITY = "visibility";
	/**
	 * camelCase like KEY_CONTENT_DISPOSITION; it differs from ATTRIBUTE_KEY_WIDGET_NAME
	 * ("widget_name") only in its spelling.
	 */
	public static final String KEY_WIDGETNAME = "widgetName";

	/** 取得、保存結果：正常終了 */
	public static final int RESULT_SUCCESSED = 0;
	/** 取得結果：取得失敗 */
	public static final int RESULT_GET_FAILED = 1;
	/** 保存結果：保存失敗 */
	public static final int RESULT_SAVE_FAILED = 2;
	/** 処理結果：失敗 */
	public static final int RESULT_FAILED = 1;

	/** ストレージフォルダ名 */
	public static final String FOLDER_NAME_STORAGE = "offlinefile";

	/** レイアウトフォルダ名 */
	public static final String FOLDER_NAME_LAYOUT = "layout";
	/** バージョンフォルダ名 */
	public static final String FOLDER_NAME_VERSION = "version";
	/** オフラインフォルダ名 */
	public static final String FOLDER_NAME_OFFLINE = "offline/SMT";
	/** コンフィグフォルダ名 */
	public static final String FOLDER_NAME_CONFIG = "config";

	/** 画面向き：端末姿勢横 */
	public static final int SCREEN_LANDSCAPE = 0;
	/** 画面向き：端末姿勢縦 */
	public static final int SCREEN_PORTRAIT = 1;
	/** SDカード */
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	/** SDカード読み出しフォルダ名 */
	public static final String NAME_SDCARD_READ_FOLDER = "sdedemo";

	/**
	 * 構成ファイル用定数群
	 */
	/** ダウンロードファイル格納フォルダ名 */
	public static final String FOLDER_NAME_DOWNLOAD = "downloadfile";

	/**
	 * Name of the configuration archive. The next three constants are built from the same base
	 * name "Config".
	 */
	public static final String NAME_CONFIG_FILE_NAME = "Config.zip";
	/**
	 * Name of the temporary copy. It is the archive name plus ".tmp", so the two must change
	 * together to stay paired.
	 */
	public static final String NAME_TEMP_CONFIG_FILE_NAME = "Config.zip.tmp";
	/**
	 * Name of the XML file that unpacking Config.zip is expected to produce.
	 */
	public static final String NAME_SDK_DECOMPRESSED_CONFIG_FILE_NAME = "Config.xml";
	/**
	 * Password string for the configuration archive. It holds the same text as
	 * NAME_SDK_SECURE_PROFILE_PASS, so changing one leaves the two archives with different values.
	 */
	public static final String NAME_SDK_DECOMPRESSED_CONFIG_FILE_PASS = "CONFIG_ZIP_PASSWORD_PLACEHOLDER";
	/**
	 * The security profile files follow the same zip, zip.tmp and xml naming as the config files
	 * above.
	 */
	public static final String NAME_SDK_SECURE_PROFILE_NAME = "SecurityProfile.zip";
	public static final String NAME_SDK_TEMP_SECURE_PROFILE_NAME = "SecurityProfile.zip.tmp";
	public static final String NAME_SDK_DECOMPRESSED_SECURE_PROFILE_NAME = "SecurityProfile.xml";
	/**
	 * Password string for the security profile archive. It is identical to
	 * NAME_SDK_DECOMPRESSED_CONFIG_FILE_PASS.
	 */
	public static final String NAME_SDK_SECURE_PROFILE_PASS = "CONFIG_ZIP_PASSWORD_PLACEHOLDER";
	/**
	 * Names with the shared "sde_smt_sdk_" prefix, used for the config, the layout and the base JS
	 * URL.
	 */
	public static final String NAME_SDK_CONFIG = "sde_smt_sdk_config";
	public static final String NAME_SDK_LAYOUT = "sde_smt_sdk_layout";
	public static final String NAME_SDK_BASEJS_URL = "sde_smt_sdk_basejs_url";

	/**
	 * メッセージ用キー
	 */
	/** モード用キー */
	public static final String KEY_MODE = "mode";
	/** テキスト用キー */
	public static final String KEY_TEXT = "text";
	/** データ用キー */
	public static final String KEY_DATA = "data";
	/** 値用キー */
	public static final String KEY_VALUE = "value";
	/** タイトル用キー */
	public static final String KEY_TITLE = "title";

	/**
	 * onReceive時のメッセージ
	 */
	/** アクション用キー */
	public static final String KEY_SDE_SMT_ACTION = "sde_smt_action";
	/** 成功時コールバック用キー */
	public static final String KEY_SDE_SMT_ONSUCCESS = "sde_smt_onsuccess";
	/** 失敗時コールバック用キー */
	public static final String KEY_SDE_SMT_ONFAILURE = "sde_smt_onfailure";
	/** onReceive通知名 */
	public static final String NAME_INTENT_ONRECEIVE = "sde.smt.intent.onReceive";

	/** スクリーンキャプチャ設定キー */
	public static final String KEY_SCREEN_CAPTURE_SETTING = "SCREEN_CAPTURE";

	/**
	 * Screen fixing modes. Landscape 0 and portrait 1 equal SCREEN_LANDSCAPE and SCREEN_PORTRAIT,
	 * so a value of either kind reads the same for those two cases. Only this set adds 2, meaning
	 * no fixed orientation.
	 */
	public static final int SCREEN_FIX_LANDSCAPE = 0;
	public static final int SCREEN_FIX_PORTRAIT = 1;
	public static final int SCREEN_FIX_NOTHING = 2;

	/**
	 * オフライン機能：アクション
	 */
	/** オフライン機能：画面オン */
	public static final String METHOD_GET_SCREEN_ON = "screenOn";
	/** オフライン機能：画面オフ */
	public static final String METHOD_GET_SCREEN_OFF = "screenOff";
	/** オフライン機能：再起動 */
	public static final String METHOD_GET_RESTART = "restart";
	/** オフライン機能：停止 */
	public static final String METHOD_GET_STOP = "stop";
	/** MDM情報取得用メソッド名 */
	public static final String METHOD_GET_MDM_AGENT = "getMdmInfo";
	/** 起動ファイルディレクトリ取得用メソッド名 */
	public static final String METHOD_GET_STARTUP_FILE = "getStartupFileDirectory";

	/** タイトル用キー */
	public static final String TITLE = "TITLE";
	/** URL用キー */
	public static final String URL = "URL";

	/** エラーメッセージ用キー */
	public static final String KEY_ERROR_MSG = "ERROR_MSG";

	/** URLロード用メソッド名 */
	public static final String METHOD_CORDOVA_LOAD_URL_INTO_VIEW = "loadUrlIntoView";

	/** URLポスト用メソッド名 */
	public static final String METHOD_CORDOVA_POST_URL_INTO_VIEW = "postUrlIntoView";

	/** アクセスメソッド判定用メソッド名 */
	public static final String METHOD_CHECK_ACCESSMETHOD = "isGetMethod";

	/** ダウンロードファイルContentProviderのauthority */
	public static final String URI_AUTHORITY_CONTENT_PROVIDER_DOWNLOAD = "com.zenlabex.jp.system.ent.smt.provider.SdeDownloadFileContentProvider";

	/** 一時ファイル名：送信 */
	public static final String TEMP_FILE_NAME_SEND = ".send.sde.temp";
	/** 一時ファイル名：エクスポート */
	public static final String TEMP_FILE_NAME_EXPORT = ".export.sde.temp";
	/** 一時ファイル名：オフライン */
	public static final String TEMP_FILE_NAME_OFFLINE = ".offline.sde.temp";

	/** デフォルトウィジェット名 */
	public static final String DEFAULT_WIDGET_NAME = "defalt_widget";

	/** 画面名キー */
	public static final String KEY_EXTRA_NAME = "SCREEN_NAME";
	/**
	 * Intent extra key for the selected tab position. Like the other extra keys here, its value is
	 * uppercase with underscores.
	 */
	public static final String KEY_EXTRA_SELECT_TAB_POSITION = "SELECT_TAB_POSITION";
	/** ブックマーク用キー */
	public static final String KEY_EXTRA_BOOKMARK_TITLE = "BOOKMARK_TITLE";
	/**
	 * Key for the bookmark URL, which goes with KEY_EXTRA_BOOKMARK_TITLE above.
	 */
	public static final String KEY_EXTRA_BOOKMARK_URL = "BOOKMARK_URL";
	/**
	 * Key for the flag that opens the bookmark in a new tab.
	 */
	public static final String KEY_EXTRA_BOOKMARK_NEW_TAB = "BOOKMARK_NEW_TAB";

	/** ファイルリスト用キー */
	public static final String KEY_EXTRA_FILE_LIST_PATH = "FILELIST_PATH";
	/**
	 * Key for the file name, which goes with KEY_EXTRA_FILE_LIST_PATH.
	 */
	public static final String KEY_EXTRA_FILE_LIST_NAME = "FILELIST_NAME";

	/** コンテンツURL用キー */
	public static final String KEY_EXTRA_CONTENTS_URL = "CONTENTS_URL";
	/**
	 * Activity request and result codes. All nine values (111, 222, 223, 224, 232, 233, 234, 235,
	 * 333) are distinct, so a result handler can tell them apart by value alone.
	 */
	public static final int REQUEST_CODE_TAB_ACTIVITY = 111;
	/**
	 * Bookmark list request code 222. Its two result codes follow it as 223 (open) and 224 (new
	 * tab).
	 */
	public static final int REQUEST_CODE_BOOKMARK_LIST_ACTIVITY = 222;
	public static final int RESULT_CODE_BOOKMARK_LIST_ACTIVITY_OPEN = 223;
	public static final int RESULT_CODE_BOOKMARK_LST_ACTIVITY_NEW_TAB = 224;
	/**
	 * Contents list request code 232. It repeats the bookmark pattern: 233 opens and 234 opens in
	 * a new tab.
	 */
	public static final int REQUEST_CODE_CONTENTS_LIST_ACTIVITY = 232;
	public static final int RESULT_CODE_CONTENTS_LIST_ACTIVITY_OPEN = 233;
	public static final int RESULT_CODE_CONTENTS_LST_ACTIVITY_NEW_TAB = 234;
	/**
	 * Request code 235 follows the contents list result codes directly, so adding a result code
	 * after 234 must avoid this value.
	 */
	public static final int REQUEST_CODE_DB_BIOMETRIC_AUTH = 235;
	public static final int REQUEST_CODE_FILE_LIST_ACTIVITY = 333;

	/** ウィジェット名用キー */
	public static final String ATTRIBUTE_KEY_WIDGET_NAME = "widget_name";

	/**
	 * アクション名
	 */
	public static final String ACO_ACTION_NAME = "android.intent.action.VIEW";
	/**
	 * Holds "param", the same text as DEEPLINK_PARAM.
	 */
	public static final String ACO_PARAM_NAME = "param";
	/**
	 * Custom action strings. Each one is the ui package name with an uppercase suffix: LOGIN,
	 * POPUP or TOP.
	 */
	public static final String ACTION_ACTIVITY_LOGIN = "com.zenlabex.jp.sbrowser4android.ui.LOGIN";
	public static final String ACTION_ACTIVITY_POPUP = "com.zenlabex.jp.sbrowser4android.ui.POPUP";
	public static final String ACTION_ACTIVITY_TOP = "com.zenlabex.jp.sbrowser4android.ui.TOP";
	/** レシーバーアクション名の接頭辞 */
	public static final String ACTION_RECEIVER = "com.zenlabex.jp.sbrowser4android.control.";
	/**
	 * These end actions use the base package with lowercase suffixes. They do not start with
	 * ACTION_RECEIVER, whose value ends in ".control.", so a test on that prefix does not match
	 * them.
	 */
	public static final String ALLEND = "com.zenlabex.jp.sbrowser4android.all_end";
	public static final String ERREND = "com.zenlabex.jp.sbrowser4android.err_end";

	/**
	 * クラス名
	 */
	public static final String CLASS_NAME = "com.zenlabex.jp.sbrowser4android.pub.common.SdeCmnSettingManagerPub";
	/**
	 * A fully qualified class name held as a string, so the compiler will not catch a rename of
	 * that class.
	 */
	public static final String CLASS_NOWLOADING_PUB = "com.zenlabex.jp.sbrowser4android.pub.ui.SdeUiNowLoadingPub";

	/**
	 * ディープリンク
	 */
	public static final String DEEPLINK_CHECK = "/deeplink";
	/**
	 * Holds "content", singular, while KEY_CONTENTS is "contents".
	 */
	public static final String DEEPLINK_CONTENT = "content";
	public static final String DEEPLINK_PARAM = "param";
	/**
	 * Key for the deep link target. The next three constants are its values: blank, none and top.
	 */
	public static final String DEEPLINK_TARGET = "target";
	public static final String DEEPLINK_TARGET_BLANK = "blank";
	public static final String DEEPLINK_TARGET_NONE = "none";
	public static final String DEEPLINK_TARGET_TOP = "top";
	/**
	 * Holds "url", equal to KEY_URL.
	 */
	public static final String DEEPLINK_URL = "url";

	/**
	 * 機能ID
	 */
	public static final int ID_WEBVIEW = 1;
	/**
	 * Feature IDs. They run from 1 to 19 without a gap and then jump to 21, and no constant here
	 * uses 20. A new ID must not reuse a value that is already taken.
	 */
	public static final int ID_SCREEN = 2;
	public static final int ID_COOPERATION = 3;
	public static final int ID_PDFVIEW = 4;
	public static final int ID_BARCODE = 5;
	public static final int ID_DOWNLOAD = 6;
	public static final int ID_HASHTABLE = 7;
	public static final int ID_CONTROL = 8;
	public static final int ID_OFFLINE_CONFIG = 9;
	/**
	 * IDs 9 to 13 cover the offline config, file, layout, version and storage features, numbered
	 * in sequence.
	 */
	public static final int ID_OFFLINE_FILE = 10;
	public static final int ID_OFFLINE_LAYOUT = 11;
	public static final int ID_OFFLINE_VERSION = 12;
	public static final int ID_OFFLINE_STORAGE = 13;
	public static final int ID_SYS_RESOURCE = 14;
	public static final int ID_ACO = 15;
	public static final int ID_DATEPICKER = 16;
	public static final int ID_CONFIG = 17;
	public static final int ID_MDM_AUTH = 18;
	public static final int ID_MDM_FILE = 19;
	/**
	 * The only ID after the gap; it is 21, not 20.
	 */
	public static final int ID_LOGAPPENDER = 21;

	/**
	 * システムリソース取得用キー
	 */
	public static final String KEY_BATTERY_LEVEL = "batterylevel";
	/**
	 * Keys for system resource values, written in lowercase with no separators.
	 */
	public static final String KEY_BATTERY_STATUS = "batterystatus";
	public static final String KEY_BLUETOOTH_STATUS = "bluetoothstatus";
	public static final String KEY_CPU_USAGE = "cpuusage";
	public static final String KEY_EXTERNAL_STORAGE_AVAILABLE = "externalstorageavailable";
	/**
	 * Total goes with EXTERNAL_STORAGE_AVAILABLE above. The physical memory and internal storage
	 * keys below form the same available and total pairs.
	 */
	public static final String KEY_EXTERNAL_STORAGE_TOTAL = "externalstoragetotal";
	public static final String KEY_FLIGHT_MODE_STATUS = "flightmodestatus";
	public static final String KEY_GPS_LOCATION_STATUS = "gpslocationstatus";
	public static final String KEY_MOBILE_STATUS = "mobilestatus";
	public static final String KEY_NETWORK_LOCATION_STATUS = "networklocationstatus";
	/**
	 * OS kind and OS version are separate keys, "oskind" and "osver".
	 */
	public static final String KEY_OS_KIND = "oskind";
	public static final String KEY_OS_VER = "osver";
	public static final String KEY_PHYSICAL_MEM_AVAILABLE = "physicalmemavailable";
	public static final String KEY_PHYSICAL_MEM_TOTAL = "physicalmemtotal";
	public static final String KEY_RINGER_MODE_STATUS = "ringermodestatus";
	/**
	 * Key "ssid", the one key in this block that names a value and not a status, level or amount.
	 */
	public static final String KEY_SSID = "ssid";
	public static final String KEY_STORAGE_AVAILABLE = "storageavailable";
	public static final String KEY_STORAGE_TOTAL = "storagetotal";
	/**
	 * The last system resource key, for the Wi-Fi status.
	 */
	public static final String KEY_WIFI_STATUS = "wifistatus";

	/**
	 * The private constructor stops instantiation. Together with the final class, it keeps the
	 * class as a holder of static constants only.
	 */
	private SdeUiVarSpec() {}

}
