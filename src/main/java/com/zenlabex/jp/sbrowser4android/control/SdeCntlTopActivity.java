/*
 * Runs the main browser screen. At start it loads the config and the security profile, builds the
 * toolbar and the side drawer from the profile's display flags, and manages a set of tab WebViews
 * kept in mWidgetManager, with mWidgetWebView as the tab on screen. Toolbar clicks and menu taps
 * go through onClick and doMenu to bookmark, contents, tab-list, file-list and sketch screens
 * started for result; onActivityResult then loads a URL, opens a tab or switches tabs. When a web
 * page asks for a permission, the request is matched to an Android runtime permission, confirmed
 * in a dialog, and granted or denied to the page when Android answers. Opening and closing tabs
 * slides WebViews in or out and keeps the tab counter in the toolbar and in the menu up to date.
 */
package com.zenlabex.jp.sbrowser4android.control;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.PermissionRequest;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.comm.SdeCommServer;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnBarcodeReaderParser;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnErrorManager;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLaunchMonitor;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogOperation;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogParser;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnProxySettings;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnTimeOutParser;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnUiSdeConfigParser;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnWhiteList;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.data.SdeDataManager;
import com.zenlabex.jp.sbrowser4android.mdm.SdeMDMFile;
import com.zenlabex.jp.sbrowser4android.offline.SdeOfflineModeRetention;
import com.zenlabex.jp.sbrowser4android.offline.SdeOfflineParser;
import com.zenlabex.jp.sbrowser4android.pub.comm.SdeCommSettingPub;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlDlFileListActivityPub;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlSecureSketchActivityPub;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTabActivityPub;
import com.zenlabex.jp.sbrowser4android.pub.ui.SdeUiCordovaViewControllerPub;
import com.zenlabex.jp.sbrowser4android.receiver.LocationReceiver;
import com.zenlabex.jp.sbrowser4android.receiver.SdeReceiverManager;
import com.zenlabex.jp.sbrowser4android.service.SdeObserveService;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiNowLoading;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiSharedData;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiUtility;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiVarSpec;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiViewManager;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWebChromeClient;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWebViewJsHandler;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiWidgetWebView;
import com.zenlabex.jp.sbrowser4android.ui.parts.SdeUiCustomEditText;
import com.zenlabex.jp.sbrowser4android.ui.parts.SdeUiDownloadFileView;
import com.zenlabex.jp.sbrowser4android.ui.screen.SdeUiScreenController;
import com.zenlabex.jp.sde4sd.commons.database.sqlcipher.SdeExecSqlBiometricPromptActivity;

import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.lingala.zip4j.exception.ZipException;

import org.xmlpull.v1.XmlPullParserException;

public class SdeCntlTopActivity extends SdeCntlActivity
        implements View.OnFocusChangeListener, View.OnTouchListener, TextView.OnEditorActionListener, View.OnClickListener {
    /**
     * Log tag taken from the runtime class's simple name, so a subclass logs under its own name
     * rather than this one.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Static, so it is shared by every instance; the single-argument closeTabWidget resets it to
     * false when its close animation ends, and no code in this class sets it to true.
     */
    public static boolean isRemoving = false;

    /**
     * Request code for the storage permission asked at the end of onCreate;
     * onRequestPermissionsResult handles it apart from the page permission requests kept in
     * mPendingRequests.
     */
    public  static final int REQUEST_STORAGE = 301;
    /**
     * Request code whose result always ends with the capture chooser opening; when the camera is
     * denied, a dialog is shown first and its button opens the chooser.
     */
    public static final int REQUEST_CAMERA = 302;

    /**
     * Key for geolocation, used in the same maps as the WebView PermissionRequest resource strings
     * so one lookup covers every resource a page can ask for.
     */
    public static final String RESOURCE_GEO = "RESOURCE_GEO";
    public static final String RESOURCE_FILE_URL = "RESOURCE_FILE_URL";
    /**
     * Marker value in sPermissions for resources that need no Android permission; canGrant returns
     * true for these without asking the system.
     */
    private static final String NO_ANDROID_PERMISSION = "NO_ANDROID_PERMISSION";
    /**
     * Maps each page resource to the Android permission that must be held for it. canGrant and
     * requestPermissionsForPage both read it, and only the six keys put below have entries.
     */
    private static final HashMap<String, String> sPermissions = new HashMap<>();
    static {
        // TopView で通知・許可が必要な権限と、それに対応する Android の権限を定義
        sPermissions.put(RESOURCE_GEO,               Manifest.permission.ACCESS_FINE_LOCATION);
        sPermissions.put(RESOURCE_FILE_URL,          Manifest.permission.READ_EXTERNAL_STORAGE);
        sPermissions.put(PermissionRequest.RESOURCE_AUDIO_CAPTURE, Manifest.permission.RECORD_AUDIO);
        sPermissions.put(PermissionRequest.RESOURCE_MIDI_SYSEX,    NO_ANDROID_PERMISSION); // MIDI は Android の権限不要
        sPermissions.put(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, NO_ANDROID_PERMISSION); // DRMも Android の権限不要
        sPermissions.put(PermissionRequest.RESOURCE_VIDEO_CAPTURE, Manifest.permission.CAMERA);
    }
    /**
     * Static, so it lasts for the whole process and is shared by every instance. Once canGrant has
     * seen a resource, that resource's entry becomes true, and every later call for it returns
     * true at once.
     */
    private static HashMap<String, Boolean> mCheckPermissions = new HashMap<>();
    static {
        // TopView で通知・許可が必要な権限について、チェック済みかどうかのチェックを初期化
        mCheckPermissions.put(RESOURCE_GEO,               false);
        mCheckPermissions.put(RESOURCE_FILE_URL,          false);
        mCheckPermissions.put(PermissionRequest.RESOURCE_AUDIO_CAPTURE, false);
        mCheckPermissions.put(PermissionRequest.RESOURCE_MIDI_SYSEX,    false);
        mCheckPermissions.put(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, false);
        mCheckPermissions.put(PermissionRequest.RESOURCE_VIDEO_CAPTURE, false);
    }
    /**
     * Counter that hands out request codes for page permission requests. It starts at 0 and goes
     * up by one each time the confirm dialog is accepted; each code becomes a key in
     * mPendingRequests.
     */
    private static int mNextRequestKey = 0;

    /**
     * Length in milliseconds of the slide animations used when a tab opens or closes, in
     * initializeWidgetBase and both closeTabWidget overloads.
     */
    private static final int ANIMATION_DURATION = 300;

    // WifiNAタイマー関連
    private static LocationManager mLocationManager = null;
    /**
     * Listener passed to mLocationManager; onResume requests updates for it and onPause removes
     * them.
     */
    private static LocationReceiver mLocationReceiver = null;
    /**
     * Minimum interval of 20 seconds between the GPS updates requested in onResume; the minimum
     * distance of 0 metres sets no distance threshold.
     */
    private static final int LOCATION_MIN_TIME = 20000; // ミリ秒
    private static final int LOCATION_MIN_DISTANCE = 0;

    private static final int ID_SECURE_SKETCH = 1111111102;

    /**
     * View IDs given to toolbar buttons, one for each menu action; setViewID assigns most of them
     * and createToolbarMenu sets ID_CHG_TAB directly.
     */
    private static final int ID_ADD_TAB = 11111111;
    private static final int ID_CHG_TAB = 22222222;
    private static final int ID_GO_HOME = 33333333;
    private static final int ID_ADD_BOOKMARK = 44444444;
    private static final int ID_GO_BOOKMARK = 55555555;
    private static final int ID_DEL_TAB = 66666666;
    private static final int ID_LOGOUT = 77777777;
    private static final int ID_FILE_LIST = 88888888;
    private static final int ID_GO_CONTENTSLIST = 99999999;

    /**
     * Menu numbers that identify each action. Every SdeCntlMenuInfo carries one, toolbar buttons
     * store it as their tag, and doMenu switches on it, so a number must stay unique among these
     * constants.
     */
    private static final int MENU_ADD_TAB = 0;
    private static final int MENU_CHG_TAB = 1;
    private static final int MENU_GO_HOME = 2;
    private static final int MENU_ADD_BOOKMARK = 3;
    private static final int MENU_GO_BOOKMARK = 4;
    private static final int MENU_DEL_TAB = 5;
    private static final int MENU_LOGOUT = 6;
    private static final int MENU_FILE_LIST = 7;
    private static final int MENU_APP_INFO = 8;
    private static final int MENU_GO_CONTENTSLIST = 9;
    private static final int MENU_SECURE_SKETCH = 10;

    private static final int ID_APP_INFO = 88888888;

    /**
     * Loaded into a tab's WebView just before the WebView is destroyed when the tab closes, in
     * every close path.
     */
    public static final String JS_WINDOW_CLOSE = "javascript:window.close();";

    /**
     * Base of the numeric prefix in the favorite keys built by dispBookmark and dispContentslist:
     * the favorite at position n gets the prefix 10000 + n.
     */
    private static final int DEFAULT_BOOKMARK_NUM = 10000;

    // UI関連
    public DrawerLayout mDrawer;
    public ListView mMenuListView;
    /**
     * The tab on screen. Navigation, toolbar, capture and JavaScript calls all act on it, and
     * dispTabWidget and initializeWidgetBase replace it whenever the visible tab changes.
     */
    public SdeUiWidgetWebView mWidgetWebView;
    public RelativeLayout mWidgetLayout;
    public LinearLayout mMainLayout;
    public FrameLayout mMainToolBarLayout;
    public LinearLayout mVariableMenuLayout;
    public ImageView mImageBtnHome;
    public ImageView mImageBtnBack;
    public ImageView mImageBtnNext;
    public ImageView mImageBtnReload;
    public ImageView mImageBtnCancelLoad;
    public ImageView mImageBtnFavorite;
    public ImageView mImageBtnAddFavorite;
    public ImageView mImageBtnTab;
    public ImageView mImageBtnOpenTab;
    public ImageView mImageBtnMenu;
    public ImageView mImageBtnDeleteUrl;
    /**
     * Assigned only when createToolbarMenu puts the tab-list button on the toolbar; otherwise it
     * stays null and updateTabCountView skips it.
     */
    public TextView mTabCountView;
    public LinearLayout mToolBarLayout;
    public SdeUiCustomEditText mAddressBarLayout;
    public SdeUiCustomEditText mUriText;
    public ProgressBar mProgressBar;
    /**
     * initializeWidgetBase replaces this with a new handler each time it creates a tab, so it
     * always belongs to the newest tab, not necessarily to the one on screen.
     */
    public SdeUiWebViewJsHandler mSdeUiWebViewJsHandler;

    /**
     * Caller's callback, held while the biometric prompt activity runs; onActivityResult passes it
     * the preferences for REQUEST_CODE_DB_BIOMETRIC_AUTH and then sets it back to null.
     */
    private Consumer<SharedPreferences> mConsumer;

    /**
     * Kept in a field because the button listeners, attached after show(), have to dismiss the
     * dialog themselves.
     */
    private AlertDialog mAddBookmarkDialog = null;
    /**
     * Favorite titles from the security profile; dispBookmark and dispContentslist reload it
     * before they build their key-to-URL tables.
     */
    public List<String> mSideBarDataList = new ArrayList<String>();

    // TopActivity 関連
    private InputMethodManager mImm = null;

    /**
     * Name and value pairs exposed through getmAuthList and setmAuthList; the setter replaces the
     * list reference with the one it is given.
     */
    private List<BasicAuthInfo> mAuthList = new ArrayList<SdeCntlTopActivity.BasicAuthInfo>();

    public final List<BasicAuthInfo> getmAuthList() {
        return mAuthList;
    }

    public final void setmAuthList(List<BasicAuthInfo> mAuthList) {
        this.mAuthList = mAuthList;
    }

    // ホーム管理アプリとしてインストールされている場合はtrueが設定されるフラグ
    public boolean isHomeApp = false;
    /**
     * Controller created by the most recent initializeWidgetBase on the Cordova path;
     * initializeWidget passes it to loadUrlIntoView, so the URL goes to the newest tab's
     * controller.
     */
    private SdeUiCordovaViewControllerPub cordovaViewController = null;
    /**
     * All entries that createMenu enabled, before they are split into toolbar and side-menu
     * entries; each call to createMenu rebuilds it.
     */
    private List<SdeCntlMenuInfo> mMenuList = null;

    // 設定データ取得後に各種設定ファイルを解析する
    private Runnable mConfigRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs when getDataSetAsync in onCreate has fetched the config data set. The flag is
            // cleared before parsing, so parsing runs only once each time the screen controller
            // sets the flag.
            if (SdeUiScreenController.getInstance().mbReadyParseConfigFile) {
                SdeUiScreenController.getInstance().mbReadyParseConfigFile = false;
                // A false result from the offline, time-out or barcode-reader parser is only
                // logged, and the next parser still runs. An exception from any parser skips the
                // remaining parsers and is reported to SdeCmnErrorManager, with its message under
                // the key configfile.
                try {
                    if (SdeOfflineParser.parseConfig()) {
                        SdeCmnLogTrace.d(TAG, "onCreate#SdeOfflineParser successed");
                    } else {
                        SdeCmnLogTrace.d(TAG, "onCreate#SdeOfflineParser failed");
                    }
                    if (SdeCmnTimeOutParser.parseConfig()) {
                        SdeCmnLogTrace.d(TAG, "onCreate#SdeSmnTimeOutParser successed.");
                    } else {
                        SdeCmnLogTrace.d(TAG, "onCreate#SdeSmnTimeOutParser failed.");
                    }
                    if (SdeCmnBarcodeReaderParser.parseConfig()) {
                        SdeCmnLogTrace.d(TAG, "onCreate#SdeCmnBarcodeReaderParser successed.");
                    } else {
                        SdeCmnLogTrace.d(TAG, "onCreate#SdeCmnBarcodeReaderParser failed.");
                    }
                    if (SdeCmnUiSdeConfigParser.parserConfig()) {
                        SdeCmnLogTrace.d(TAG, "onCreate#SdeCmnUiSdeConfigParser successed");
                    }
                } catch (Exception e) {
                    SdeCmnLogTrace.e(TAG, "run#error", e);
                    HashMap<String, String> errorMap = new HashMap<>();
                    errorMap.put("configfile", e.getMessage());
                    SdeCmnErrorManager.handleError(12, 35, errorMap);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The observe service starts before any step below that can fail, so it is running even on
        // the paths that finish the activity.
        SdeObserveService.launchObserveService();

        // ホーム管理アプリとしてインストール時にtrueを設定
        String packageName = this.getPackageName();
        // Home-app mode is the default. If the package has a launch intent, the mode holds only
        // when that intent lacks CATEGORY_LAUNCHER. With no launch intent at all, the flag stays
        // true.
        isHomeApp = true;
        if (this.getBaseContext().getPackageManager().getLaunchIntentForPackage(packageName) != null) {
            isHomeApp = !this.getBaseContext()
                    .getPackageManager()
                    .getLaunchIntentForPackage(packageName)
                    .getCategories()
                    .contains(Intent.CATEGORY_LAUNCHER);
        }

        //キーチェーンデータクリア
        initialize();
        SdeDataManager.deleteAllData();
        //SQLクリア
        SdeOfflineParser.clearData();
        SdeOfflineModeRetention.init();
        //ロード画面フラグクリア
        SdeUiNowLoading.isLoadingPageShow = false;

        SdeCommServer.setSettingDelegate(new SdeCommSettingPub());
        
        // config.xml 読み込み
        SdeUiCordovaViewControllerPub.loadConfig(this);

        // Every failure below goes to one of three catch branches. Each branch nulls
        // mSecurityProfileParser, finishes the activity and returns, so the storage-permission
        // block after the try runs only when everything here succeeded.
        try {
            // ログ関連をconfigにより初期化・構成
            if (SdeCmnLogParser.parseConfig(getApplicationContext()) == false) {
                Log.e(TAG, "Config.xml err");
                throw new XmlPullParserException(this.getString(R.string.error_msg_fail_config_open));
            }

            // ログ関連のレベルによって出力ファイルの設定を行う
            SdeCmnLogTrace.setFileOutput(this);
            SdeCmnLogTrace.d(new Throwable().getStackTrace());

            // セキュリティープロファイル初期化処理
            initializeSecurityProfile();
            SdeObserveService.setUpdateFlag();

            // 保領域をプリファレンスに記録
            // 起動制限のチェック処理で使用
            SharedPreferences.Editor memory_editor = getSharedPreferences("blockList",MODE_PRIVATE).edit();
            // The profile's block list is copied into a HashSet for putStringSet. It is stored
            // together with its on/off switch, the copy-paste ban and the capture-save setting
            // under the blockList preferences, so launch-restriction checks can read them without
            // the parser.
            Set<String> blockList = new HashSet<>(mSecurityProfileParser.getBlockProcessList());
            memory_editor.putStringSet("blockList", blockList);
            // A profile value of 1 enables process blocking; any other value, 0 included, disables
            // it.
            boolean blockEnable = (mSecurityProfileParser.getBlockProcessSetting() == 1)? true:false;
            memory_editor.putBoolean("blockEnable", blockEnable);
            // Copy&Paste禁止設定
            boolean copyPasteDisable = (this.getmSecurityProfileParser().getCopyPaste() == 1);
            memory_editor.putBoolean("copyPasteDisable", copyPasteDisable);
            // 全画面キャプチャ保存の設定
            memory_editor.putInt("screenCaptureObserver", mSecurityProfileParser.getScreen_capture_observer());
            // commit() writes synchronously and returns only after the values are stored, unlike
            // apply().
            memory_editor.commit();

            // 画面キャプチャの禁止設定
            if (0 != mSecurityProfileParser.getScreen_capture()) {
                // Any nonzero screen_capture value bans capture, whereas the capture observer
                // below acts only on exactly 1.
                forbidScreenCapture();
                SdeCmnLogTrace.d(new Throwable().getStackTrace());
            }
            // 全画面キャプチャを自動で保存する設定
            if (1 == mSecurityProfileParser.getScreen_capture_observer()){
                SdeReceiverManager.RegistSdeCmnScreenCapture(this);
                SdeCmnLogTrace.d(new Throwable().getStackTrace());
            }

            // isLoadingPageShow was set to false near the start of onCreate, so this dialog
            // appears only if a call made between there and here set it back to true.
            if ( SdeUiNowLoading.isLoadingPageShow == true) {
                createProgressDialog();
                SdeCmnLogTrace.d(new Throwable().getStackTrace());
            }
            // Fetches the sde_smt_sdk_config data set in the background and runs mConfigRunnable
            // once it is available, so the config parsers run after onCreate has returned.
            SdeDataManager.getDataSetAsync("sde_smt_sdk_config", mConfigRunnable);

            SdeMDMFile.setSdeCntlActivity(this);
            SdeCmnLogOperation.outputOperation(this,"Application Start","SB","-","user");
            SdeCmnLogTrace.i(TAG, "Initialize Completed");
            SdeCmnLogTrace.d(new Throwable().getStackTrace());
        }
        // パラメータが不十分またはコンテンツが異常の場合、エンドアクティビティを起動
        catch (XmlPullParserException e) {
            SdeCmnLogTrace.e(new Throwable().getStackTrace(), e.getMessage());
            mSecurityProfileParser = null;
            // Stores the refusal reason in reason_, then opens SdeCntlEndActivity in a new task
            // with the parser's message under ERROR_MSG before this activity finishes.
            reason_ = SdeCmnLaunchMonitor.DisableLaunchReason.MSG_REASON_OTHER;
            Intent intent = new Intent(this, SdeCntlEndActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ERROR_MSG", e.getMessage());
            startActivity(intent);
            SdeCmnLogTrace.d(new Throwable().getStackTrace());
            finish();
            return;
        }
        // セキュリティープロファイルの読み込み失敗時、エラーメッセージを表示
        catch (ZipException e) {
            // A security profile that cannot be opened as an archive ends the activity with a
            // toast only; the end activity is not opened on this path.
            SdeCmnLogTrace.e(new Throwable().getStackTrace(), e.getMessage());
            mSecurityProfileParser = null;
            Toast.makeText(this, R.string.error_msg_fail_security_profile_open, Toast.LENGTH_LONG).show();
            SdeCmnLogTrace.d(new Throwable().getStackTrace());
            finish();
            return;
        }
        // 予期しないエラーの場合、エラーメッセージを表示
        catch (Exception e) {
            SdeCmnLogTrace.e(new Throwable().getStackTrace(), e.getMessage());
            mSecurityProfileParser = null;
            SdeCmnLogTrace.e(TAG, "onCreate# Exception", e);
            Toast.makeText(this, R.string.error_msg_unexpected, Toast.LENGTH_LONG).show();
            SdeCmnLogTrace.d(new Throwable().getStackTrace());
            finish();
            return;
        }
        // Applies only on API 28 (P) and lower, and only when the write permission is missing. The
        // request is made only if log file output or capture saving would need it; the answer
        // arrives in onRequestPermissionsResult under REQUEST_STORAGE.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Marks log output as lacking storage permission; a granted REQUEST_STORAGE result
            // clears the mark.
            SdeCmnLogTrace.setNotHaveStoragePermission(true);
            //パーミッションの再確認
            if (SdeCmnLogTrace.isOutPut() || mSecurityProfileParser.getScreen_capture_observer() == 1) {
                ActivityCompat.requestPermissions(this,	new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
            }
        }
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    @Override
    public void onResume() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        super.onResume();

        // Checks the profile's USB debug mode and essential process name. If launch is refused,
        // the reason text and the not-launch message are joined into one force-end message, and
        // the rest of onResume is skipped.
        SdeCmnLaunchMonitor launchMonitor = new SdeCmnLaunchMonitor(this);

        // 起動可能な状態かチェック
            if (launchMonitor.isEnableLaunch(
                    this.getmSecurityProfileParser().getUsb_debug_mode(),
                    this.getmSecurityProfileParser().getEssential_process_name())) {
                /* 不正検知なし */
            } else {
                // 不正検知(launchMonitor.getDisableLaunchReason()の文字列) を表示し、アプリを終了する
                StringBuffer sb = new StringBuffer();
                sb.append(this.getResources().
                        getString(launchMonitor.getDisableLaunchReason().toStringResId()));
                sb.append(this.getResources().getString(R.string.msg_notlaunch));

                reason_ = launchMonitor.getDisableLaunchReason();
                this.showAppForceEndMessage(
                        this.getResources().getString(R.string.error),
                        sb.toString());
                return;
            }

        // アプリ起動制限が有効な場合、使用状況へのアクセス権限を確認
        if ((this.getmSecurityProfileParser().getBlockProcessSetting() == 1)
                && (this.getmSecurityProfileParser().getBlockProcessList().size() != 0)) {
            // Runs only when blocking is on and the block list is non-empty; the usage-access
            // settings screen then opens on every resume until the permission is held.
            launchSettingResent();
        }
        // 位置情報の取得を再開する
        if (mLocationManager != null) {
            // Location updates resume only when mLocationManager has been set and fine location is
            // granted; onPause removes them again.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            LOCATION_MIN_TIME, LOCATION_MIN_DISTANCE, mLocationReceiver);
            }
        }

        // Posted to this thread's looper so that proxy setup and the WebView resume run after
        // onResume returns. The tab is read when the post runs, and a null tab is skipped.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                try {
                    if (SdeCntlTopActivity.this.mWidgetWebView != null) {
                        SdeCmnProxySettings.setProxy(SdeCntlTopActivity.this, SdeCntlTopActivity.this.mWidgetWebView);
                        SdeCntlTopActivity.this.mWidgetWebView.onResume();
                        SdeCntlTopActivity.this.mWidgetWebView.resumeTimers();
                        SdeCntlTopActivity.this.mWidgetWebView.loadUrl("javascript:onResume()"); // Cordova
                    }
                } catch (Exception e) {
                    SdeCmnLogTrace.d(new Throwable().getStackTrace(), "exception = " + e.getMessage());
                    SdeCmnLogTrace.e(TAG, "run# Exception", e);
                }
            }
        });

        // Brings the back and next buttons, the address text and the tab counter in line with the
        // current tab each time the screen comes back to the front.
        refreshDispStatusToolBar();

        /* ツールバータブ切り替え処理 Start */
        updateTabCountView(this.getTabCount());
        /* ツールバータブ切り替え処理 End */
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Returns true without asking Android when the resource has been seen before or needs no
     * Android permission. Otherwise it marks the resource as seen and reports whether its
     * permission is held. The resource must be one of the six keys in both maps. Example: the
     * first camera request returns the CAMERA check, and a second camera request returns true at
     * once.
     */
    private boolean canGrant(String resource) {
        // resource に対する、すでに許可されているかどうかを確認

        if (mCheckPermissions.get(resource)) {
            return true;
        }
        mCheckPermissions.put(resource, true);

        String permission = sPermissions.get(resource);
        if (permission.equals(NO_ANDROID_PERMISSION)) {
            return true;
        }

        return ContextCompat.checkSelfPermission(this, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Grants the page directly when every Android permission it needs is already held.
     */
    public void requestPermissionsForPage(PermissionRequest request) {
        requestPermissionsForPage(request, true);
    }
    /**
     * Collects each requested resource that canGrant rejects, with its display name and Android
     * permission. If none remain, the page is granted or denied at once, depending on
     * grantDirectIfGranted. Otherwise a non-cancelable dialog lists the names: OK asks Android
     * under a new request code, and Cancel denies the page.
     */
    public void requestPermissionsForPage(final PermissionRequest request, final boolean grantDirectIfGranted) {
        // Web ページからのパーミッションリクエストに対して、 Android 側での許可を要求
        final List<String> androidPermissionsNeeded = new ArrayList<>();
        List<String> pageNames = new ArrayList<>();

        // Display names for the dialog, read from string resources and keyed the same way as
        // sPermissions.
        HashMap<String, String> names = new HashMap<>(); // リソース名と、しかるべき表示名を対応づけ
        names.put(RESOURCE_GEO, getContext().getResources().getString(R.string.resource_name_geo));
        names.put(RESOURCE_FILE_URL, getContext().getResources().getString(R.string.resource_name_file_url));
        names.put(PermissionRequest.RESOURCE_AUDIO_CAPTURE, getContext().getResources().getString(R.string.resource_name_audio_capture));
        names.put(PermissionRequest.RESOURCE_MIDI_SYSEX, getContext().getResources().getString(R.string.resource_name_midi_sysex));
        names.put(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, getContext().getResources().getString(R.string.resource_name_protected_media_id));
        names.put(PermissionRequest.RESOURCE_VIDEO_CAPTURE, getContext().getResources().getString(R.string.resource_name_video_capture));

        // Each resource goes through canGrant, so this loop also marks every requested resource as
        // seen in mCheckPermissions, including those it lets through.
        for (String resource : request.getResources()) {
            if ( ! canGrant(resource)) {
                pageNames.add(names.get(resource));

                String permission = sPermissions.get(resource);
                androidPermissionsNeeded.add(permission);
            }
        }

        if (androidPermissionsNeeded.isEmpty()) {
            if (grantDirectIfGranted) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
            return;
        }

        // Display names are joined with the ideographic comma; for example, the camera and
        // microphone names become one string that fills the placeholder in permision_type_msg.
        String resourceNames = TextUtils.join("、", pageNames);

        String message = getString(R.string.permision_type_msg, resourceNames);

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.conf);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The code and the request are stored before Android is asked, so that
                    // onRequestPermissionsResult can find the page request from the code Android
                    // returns.
                    int requestCode = mNextRequestKey++;
                    mPendingRequests.append(requestCode, request);

                    ActivityCompat.requestPermissions(SdeCntlTopActivity.this,
                            androidPermissionsNeeded.toArray(new String[0]),
                            requestCode);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Web ページに対しては拒否する
                    request.deny();
                }
            });

            builder.create().show();
        } catch (Exception e) {
        }
    }

    /**
     * Page permission requests that are waiting for an Android result, keyed by codes from
     * mNextRequestKey; onRequestPermissionsResult removes each entry when its result arrives.
     */
    public SparseArray<PermissionRequest> mPendingRequests = new SparseArray<>();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SdeCmnLogTrace.d(TAG, "onRequestPermissionsResult#IN");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Camera result: a denial, or an empty result, shows a dialog whose only button still
        // opens the capture chooser; a grant opens the chooser directly.
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage(R.string.camera_permision_msg);

                builder.setNegativeButton(
                        R.string.camera_dialog_btn_msg,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SdeUiWebChromeClient.openCaptureChooser(SdeCntlTopActivity.this);
                            }
                        });
                builder.setCancelable(false);

                builder.show();

            } else {
                // gotit後の動作
                SdeUiWebChromeClient.openCaptureChooser(this);
            }
        }
        // Storage result: a denial shows a toast for each feature that needed the permission, log
        // files and capture saving. A grant switches log output to files and registers the capture
        // receiver if capture saving is on.
        if (requestCode == REQUEST_STORAGE) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (SdeCmnLogTrace.isOutPut()) {
                    Toast.makeText(this, R.string.permision_storage_msg_log,
                            Toast.LENGTH_SHORT).show();
                }

                if (mSecurityProfileParser.getScreen_capture_observer() == 1) {
                    Toast.makeText(this, R.string.permision_storage_msg_screencapture,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                // 許可されたので、以降のログはファイルに出力する
                SdeCmnLogTrace.setNotHaveStoragePermission(false);
                //全画面キャプチャ保存のレシーバーを登録
                if (mSecurityProfileParser.getScreen_capture_observer() == 1) {
                    SdeReceiverManager.RegistSdeCmnScreenCapture(this);
                    SdeCmnLogTrace.d(new Throwable().getStackTrace());
                }
            }
        } else {
            // Every code other than REQUEST_STORAGE arrives here, REQUEST_CAMERA included. A code
            // with no pending page request returns at once and skips the exit trace.
            final PermissionRequest request = mPendingRequests.get(requestCode);
            if (request == null) {
                return;
            }
            mPendingRequests.delete(requestCode);

            // The grant or deny is posted twice, so it runs two message-loop turns after this
            // callback returns; the request has already been removed from mPendingRequests by
            // then.
            final Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the first result decides for the whole page request, even when
                            // several Android permissions were asked. An interrupted request
                            // (no results) is denied.
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                // パーミッション有りの場合、当該サイトから要求された権限を許可する
                                request.grant(request.getResources());
                            } else {
                                // パーミッション無しの場合、当該サイトから要求された権限を拒否する
                                request.deny();
                            }
                        }
                    });
                }
            });
        }
        SdeCmnLogTrace.d(TAG, "onRequestPermissionsResult#OUT");
    }

    /**
     * Asks AppOpsManager about the usage-stats operation for this app's uid. Any mode other than
     * MODE_ALLOWED, MODE_DEFAULT included, opens the usage-access settings screen.
     */
    private void launchSettingResent(){
        // 端末の設定画面"使用状況へのアクセス"を表示する
        // 許可済み: 何もしない
        // 未許可: 設定画面を表示する
        AppOpsManager appops = (AppOpsManager) getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
        int mode = appops.checkOp("android:get_usage_stats",
                android.os.Process.myUid(), getApplicationContext().getPackageName());
        boolean isNoOption = ( mode != AppOpsManager.MODE_ALLOWED);
        if(isNoOption){
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        }
    }

    @Override
    protected void onPause() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        super.onPause();
        // 位置情報の取得を停止する
        if (mLocationManager != null) {
            // Stops GPS updates while the screen is paused; onResume requests them again.
            mLocationManager.removeUpdates(mLocationReceiver);
        }

        // pauseTimers pauses JavaScript timers for every WebView in the process, not only this
        // tab's; onResume and dispTabWidget call resumeTimers again.
        if (mWidgetWebView != null) {
            mWidgetWebView.onPause();
            mWidgetWebView.pauseTimers();
        }
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    @Override
    public void onDestroy() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        // Clears the widget caches only when the profile's clear-cache value is 1; see
        // clearAllCache.
        clearAllCache(this);

        // On the Cordova path, pending request codes and permission request codes are cleared, and
        // each widget goes through handleDestroy before super.onDestroy runs.
        if (SdeUiUtility.isCordovaPlugin()) {
            // the webview plugin is already gone, so make sure that the plugin code doesn't try to call it.
            handleRequestCodeList("clear", 0, null);
            handleRequestCodeListForPermissions("clear", 0, null);

            for (SdeUiWidgetWebView w : mWidgetManager.getWidgetList()) {
                handleDestroy(w);
            }
            activityState = 2;
        }

        // The parser is null when onCreate took one of its error branches, and then these blocks
        // are skipped. With clear-cache set to 1, all cookies are removed and synced through the
        // legacy CookieSyncManager, and every widget is deleted.
        if (getmSecurityProfileParser() != null) {
            if (getmSecurityProfileParser().getClearCache() == 1) {
                CookieManager cookie_manager = CookieManager.getInstance(); 	//インスタンスの獲得
                CookieSyncManager.createInstance(this); 	//インスタンスの作成
                cookie_manager.removeAllCookie();		//cookieの全削除
                CookieSyncManager.getInstance().sync(); 	//cookieの同期
                mWidgetManager.deleteAllWidget();
            }
        }

        super.onDestroy();

        //キャッシュクリア機能
        if (getmSecurityProfileParser() != null) {
            if (getmSecurityProfileParser().getClearCache() == 1) {
                // Downloaded files are deleted after super.onDestroy, again only when clear-cache
                // is 1.
                SdeUiDownloadFileView.deleteAllDownloadFile(this);
            }
        }
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Does nothing when there is no current tab. Otherwise it gives the tab focus and fills the
     * address bar by the profile rule: URL shows the address, NONE hides the bar, and any other
     * value shows the title. Back and next are enabled only when the tab has history in that
     * direction, with dark or light drawables chosen by night mode.
     */
    public void refreshDispStatusToolBar() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        if (mWidgetWebView == null) {
            return;
        }

        if (!mWidgetWebView.hasFocus()) {
            mWidgetWebView.requestFocus();
        }

        if (mSecurityProfileParser.getAddrbar_rule().equals("URL")) {
            mUriText.setText(mWidgetWebView.getUrl());
        } else if (mSecurityProfileParser.getAddrbar_rule().equals("NONE")) {
            mUriText.setVisibility(View.GONE);
        } else {
            mUriText.setText(mWidgetWebView.getTitle());
        }

        if (isDarkModeEnabled(this)) {
            if (mWidgetWebView.canGoBack()) {
                mImageBtnBack.setEnabled(true);
                mImageBtnBack.setImageResource(R.drawable.backbtn_selector_dark);
            } else {
                mImageBtnBack.setEnabled(false);
                mImageBtnBack.setImageResource(R.drawable.btn_prev_normal);
            }
            if (mWidgetWebView.canGoForward()) {
                mImageBtnNext.setEnabled(true);
                mImageBtnNext.setImageResource(R.drawable.nextbtn_selector_dark);
            } else {
                mImageBtnNext.setEnabled(false);
                mImageBtnNext.setImageResource(R.drawable.btn_next_normal);
            }
        } else {
            if (mWidgetWebView.canGoBack()) {
                mImageBtnBack.setEnabled(true);
                mImageBtnBack.setImageResource(R.drawable.backbtn_selector);
            } else {
                mImageBtnBack.setEnabled(false);
                mImageBtnBack.setImageResource(R.drawable.btn_prev_disable);
            }
            if (mWidgetWebView.canGoForward()) {
                mImageBtnNext.setEnabled(true);
                mImageBtnNext.setImageResource(R.drawable.nextbtn_selector);
            } else {
                mImageBtnNext.setEnabled(false);
                mImageBtnNext.setImageResource(R.drawable.btn_next_disable);
            }
        }
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Masks uiMode down to the night bits, so only UI_MODE_NIGHT_YES counts; NIGHT_NO and
     * NIGHT_UNDEFINED both give false.
     */
    private boolean isDarkModeEnabled(Context context) {
        int currentMode = context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;
        return currentMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Opens the side drawer from the right edge; createSideMenu may have locked it closed,
     * depending on the navigation-menu flag.
     */
    protected void dispSideBarMenu() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        mDrawer.openDrawer(Gravity.RIGHT);
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Rebuilds mMenuList from the profile's display flags; each entry appears only when its flag
     * is exactly 1. Tablets put home and the tab list on the toolbar, and phones put every entry
     * in the side menu. The add-tab and add-bookmark entries both follow getDispfAddBookmarkBtn.
     * Entries are then split into toolbar and side menu by isSetBar.
     */
    protected void createMenu() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        mMenuList = new ArrayList<SdeCntlMenuInfo>();

        if (isTablet()) {
            if (mSecurityProfileParser.getDispfHomeBtn() == 1) {
                mMenuList.add(
                        new SdeCntlMenuInfo(
                                MENU_GO_HOME,
                                R.drawable.homebtn_selector,
                                getString(R.string.menu_home),
                                true));
            }
                if (mSecurityProfileParser.getDispfAddBookmarkBtn() == 1) {
                    mMenuList.add(
                            new SdeCntlMenuInfo(
                                    MENU_ADD_TAB,
                                    R.drawable.plusbtn_selector,
                                    getString(R.string.menu_add_tab),
                                    false));
                }
                if (mSecurityProfileParser.getDispfCloseTabBtn() == 1) {
                    mMenuList.add(
                            new SdeCntlMenuInfo(
                                    MENU_DEL_TAB,
                                    R.drawable.closetabbtn_selector,
                                    getString(R.string.menu_delete_tab),
                                    false));
                }
                // The label holds the tab count at build time; with four tabs, for example, the
                // menu text is followed by (4). updateTabCountView rewrites it when the count
                // changes.
                if (mSecurityProfileParser.getDispfTabListBtn() == 1) {
                    mMenuList.add(
                            new SdeCntlMenuInfo(
                                    MENU_CHG_TAB,
                                    R.drawable.tabbtn_selector,
                                    getString(R.string.menu_change_tab) + "(" + String.valueOf(this.getTabCount()) + ")",
                                    true));
                }

            if (mSecurityProfileParser.getDispfBookmarkBtn() == 1) {
                mMenuList.add(
                        new SdeCntlMenuInfo(
                                MENU_GO_BOOKMARK,
                                R.drawable.bookmarkbtn_selector,
                                getString(R.string.menu_bookmark),
                                false));
            }
            if (mSecurityProfileParser.getDispfAddBookmarkBtn() == 1) {
                mMenuList.add(
                        new SdeCntlMenuInfo(
                                MENU_ADD_BOOKMARK,
                                R.drawable.addbookmarkbtn_selector,
                                getString(R.string.menu_add_bookmark),
                                false));
            }

            if (mSecurityProfileParser.getDispfOfflineContentsBtn() == 1) {
                mMenuList.add(
                        new SdeCntlMenuInfo(
                                MENU_GO_CONTENTSLIST,
                                R.drawable.offline_contentsbtn_selector,
                                getString(R.string.menu_contentslist),
                                false));
            }

            if (mSecurityProfileParser.getDispfDownloadHistoryBtn() == 1) {
                mMenuList.add(
                        new SdeCntlMenuInfo(
                                MENU_FILE_LIST,
                                R.drawable.dlfilelistbtn_selector,
                                getString(R.string.menu_dl_filelist),
                                false));
            }

            // セキュアスケッチ
            if (mSecurityProfileParser.getDispfSketchBtn() == 1) {
                mMenuList.add(
                        new SdeCntlMenuInfo(
                                MENU_SECURE_SKETCH,
                                R.drawable.securesketchbtn_selector,
                                getString(R.string.menu_securesketch),
                                false));
            }

            if (mSecurityProfileParser.getDispfAppInfoBtn() == 1) {
                mMenuList.add(
                        new SdeCntlMenuInfo(
                                MENU_APP_INFO,
                                R.drawable.appinfobtn_selector,
                                getString(R.string.menu_app_info),
                                false));
            }
            // A home app gets no close-app entry, whatever its flag says.
            if (!isHomeApp) {
                if (mSecurityProfileParser.getDispfAppCloseBtn() == 1) {
                    mMenuList.add(
                            new SdeCntlMenuInfo(
                                    MENU_LOGOUT,
                                    R.drawable.logoutbtn_selector,
                                    getString(R.string.menu_logout),
                                    false));
                }
            }
        } else {
            if (mSecurityProfileParser.getDispfHomeBtn() == 1) {
                mMenuList.add(
                        new SdeCntlMenuInfo(
                                MENU_GO_HOME,
                                R.drawable.homebtn_selector,
                                getString(R.string.menu_home),
                                false));
            }

            if (mSecurityProfileParser.getDispfAddBookmarkBtn() == 1) {
                mMenuList.add(
                        new SdeCntlMenuInfo(
                                MENU_ADD_TAB,
                                R.drawable.plusbtn_selector,
                                getString(R.string.menu_add_tab),
                                false));
            }
            if (mSecurityProfileParser.getDispfCloseTabBtn() == 1) {
                mMenuList.add(
                        new SdeCntlMenuInfo(
                                MENU_DEL_TAB,
                                R.drawable.closetabbtn_selector,
                                getString(R.string.menu_delete_tab),
                                false));
            }

            if (mSecurityProfileParser.getDispfTabListBtn() == 1) {
                mMenuList.add(
                        new SdeCntlMenuInfo(
                                MENU_CHG_TAB,
                                R.drawable.tabbtn_selector,
                                getString(R.string.menu_change_tab) + "(" + String.valueOf(this.getTabCount()) + ")",
                                false));
            }

            if (mSecurityProfileParser.getDispfBookmarkBtn() == 1) {
                mMenuList.add(
                        new SdeCntlMenuInfo(
                                MENU_GO_BOOKMARK,
                                R.drawable.bookmarkbtn_selector,
                                getString(R.string.menu_bookmark),
                                false));
            }

            if (mSecurityProfileParser.getDispfAddBookmarkBtn() == 1) {
                mMenuList.add(
                        new SdeCntlMenuInfo(
                                MENU_ADD_BOOKMARK,
                                R.drawable.addbookmarkbtn_selector,
                                getString(R.string.menu_add_bookmark),
                                false));
            }

            if (mSecurityProfileParser.getDispfOfflineContentsBtn() == 1) {
                mMenuList.add(
                        new SdeCntlMenuInfo(
                                MENU_GO_CONTENTSLIST,
                                R.drawable.offline_contentsbtn_selector,
                                getString(R.string.menu_contentslist),
                                false));
            }

            if (mSecurityProfileParser.getDispfDownloadHistoryBtn() == 1) {
                mMenuList.add(
                        new SdeCntlMenuInfo(
                                MENU_FILE_LIST,
                                R.drawable.dlfilelistbtn_selector,
                                getString(R.string.menu_dl_filelist),
                                false));
            }

            // セキュアスケッチ
            if (mSecurityProfileParser.getDispfSketchBtn() == 1) {
                mMenuList.add(
                        new SdeCntlMenuInfo(
                                MENU_SECURE_SKETCH,
                                R.drawable.securesketchbtn_selector,
                                getString(R.string.menu_securesketch),
                                false));
            }

            if (mSecurityProfileParser.getDispfAppInfoBtn() == 1) {
                mMenuList.add(
                        new SdeCntlMenuInfo(
                                MENU_APP_INFO,
                                R.drawable.appinfobtn_selector,
                                getString(R.string.menu_app_info),
                                false));
            }
            if (!isHomeApp) {
                if (mSecurityProfileParser.getDispfAppCloseBtn() == 1) {
                    mMenuList.add(
                            new SdeCntlMenuInfo(
                                    MENU_LOGOUT,
                                    R.drawable.logoutbtn_selector,
                                    getString(R.string.menu_logout),
                                    false));
                }
            }
        }

        // Toolbar entries are keyed by their menu number as a string, so createToolbarMenu can
        // find the home entry by key; side entries keep the order in which they were added.
        List<SdeCntlMenuInfo> sideBarMenuList = new ArrayList<SdeCntlMenuInfo>();
        ArrayMap<String, SdeCntlMenuInfo> toolBarMenuList = new ArrayMap<String, SdeCntlMenuInfo>();
        for (int i = 0; i < mMenuList.size(); i++) {
            SdeCntlMenuInfo mi = mMenuList.get(i);
            // ツールバーに配置する項目とサイドメニューに配置する項目を振り分ける
            if (mi.isSetBar()) {
                toolBarMenuList.put(String.valueOf(mi.getNo()), mi);
            } else {
                sideBarMenuList.add(mi);
            }
        }
        // With no side entries, the hamburger button is hidden; the drawer itself is locked only
        // by the navigation-menu flag in createSideMenu.
        if (sideBarMenuList.size() == 0) {
            mImageBtnMenu.setVisibility(View.GONE);
        }
        createToolbarMenu(toolBarMenuList);
        createSideMenu(sideBarMenuList);
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Hides the whole toolbar, or single fixed buttons, whose profile flags are 0. It then adds
     * one 40 by 40 dp button per toolbar entry to mVariableMenuLayout, each with a 20 dp right
     * margin. Home is added first and removed from the map, so it always leads whatever order the
     * ArrayMap iterates in; the caller's map is therefore modified.
     */
    private void createToolbarMenu(ArrayMap<String, SdeCntlMenuInfo> toolBarMenuList) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        if (mSecurityProfileParser.getDispf_navigation_menu() == 0) {
            mToolBarLayout.setVisibility(View.GONE);
        }

        if (mSecurityProfileParser.getDispf_prev_btn() == 0) {
            mImageBtnBack.setVisibility(View.GONE);
        }

        if (mSecurityProfileParser.getDispf_next_btn() == 0) {
            mImageBtnNext.setVisibility(View.GONE);
        }

        if (mSecurityProfileParser.getDispf_reload_btn() == 0) {
            mImageBtnReload.setVisibility(View.GONE);
        }

        if (mSecurityProfileParser.getDispf_addrbar() == 0) {
            mAddressBarLayout.setVisibility(View.GONE);
        }

        if (toolBarMenuList.containsKey(String.valueOf(MENU_GO_HOME))) {
            SdeCntlMenuInfo mi = toolBarMenuList.get(String.valueOf(MENU_GO_HOME));

            ImageView button = (ImageView) getLayoutInflater().inflate(R.layout.toolbar_item, null);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    this.scaleDipforPixel(40), this.scaleDipforPixel(40));
            params.setMargins(0, 0, this.scaleDipforPixel(20), 0);
            button.setLayoutParams(params);

            button.setImageResource(mi.getIcon());
            // The tag holds the menu number, not the view ID, so the click listener can pass it
            // straight to doMenu.
            button.setTag(mi.getNo());

            this.setViewID(mi, button);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doMenu(Integer.class.cast(v.getTag()));
                }
            });
            mVariableMenuLayout.addView(button);
            toolBarMenuList.remove(String.valueOf(MENU_GO_HOME));
        }

        // The tab-list entry gets a wrapper holding its button and the tab count text, and that
        // text becomes mTabCountView; every other entry gets a plain button with the same size and
        // margin.
        for (SdeCntlMenuInfo mi : toolBarMenuList.values()) {
            if (mi.getNo() == MENU_CHG_TAB) {
                ImageView button = (ImageView) getLayoutInflater().inflate(R.layout.toolbar_item, null);
                button.setImageResource(mi.getIcon());
                button.setTag(mi.getNo());
                // Set directly here because setViewID has no case for MENU_CHG_TAB.
                button.setId(ID_CHG_TAB);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doMenu(Integer.class.cast(v.getTag()));
                    }
                });

                RelativeLayout widgetLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.toolbar_item_tab_wrapper_layout, null);
                widgetLayout.addView(button);

                mTabCountView = (TextView) getLayoutInflater().inflate(R.layout.toolbar_item_tab_text, null);
                widgetLayout.addView(mTabCountView);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        this.scaleDipforPixel(40), this.scaleDipforPixel(40));
                params.setMargins(0, 0, this.scaleDipforPixel(20), 0);
                widgetLayout.setLayoutParams(params);
                mVariableMenuLayout.addView(widgetLayout);

            } else {
                ImageView button = (ImageView) getLayoutInflater().inflate(R.layout.toolbar_item, null);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        this.scaleDipforPixel(40), this.scaleDipforPixel(40));
                params.setMargins(0, 0, this.scaleDipforPixel(20), 0);
                button.setLayoutParams(params);

                button.setImageResource(mi.getIcon());
                button.setTag(mi.getNo());

                this.setViewID(mi, button);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doMenu(Integer.class.cast(v.getTag()));
                    }
                });
                mVariableMenuLayout.addView(button);
            }
        }

        // The address bar listeners are attached only here, so they exist only after the toolbar
        // has been built.
        initUrlEditText();
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Maps a menu number to its ID_ constant. The tab-list, app-info and secure-sketch numbers
     * fall to the default case and keep the inflated view's ID.
     */
    private void setViewID(SdeCntlMenuInfo mi, ImageView button) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        switch (mi.getNo()) {
            case MENU_ADD_TAB:
                button.setId(ID_ADD_TAB);
                SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
                break;
            case MENU_GO_HOME:
                button.setId(ID_GO_HOME);
                SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
                break;
            case MENU_ADD_BOOKMARK:
                button.setId(ID_ADD_BOOKMARK);
                SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
                break;
            case MENU_GO_BOOKMARK:
                button.setId(ID_GO_BOOKMARK);
                SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
                break;
            case MENU_DEL_TAB:
                button.setId(ID_DEL_TAB);
                SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
                break;
            case MENU_LOGOUT:
                button.setId(ID_LOGOUT);
                SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
                break;
            case MENU_FILE_LIST:
                button.setId(ID_FILE_LIST);
                SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
                break;
            case MENU_GO_CONTENTSLIST:
                button.setId(ID_GO_CONTENTSLIST);
                SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
                break;
            default:
                SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
                break;
        }
    }

    /*
     *  scaleDipforPixel
     *  dip値をピクセル値に変換する
     *  int scaleDipforPixel(dip)
     *  dip:変換する数値(Device Independent Pixel)
     */
    private int scaleDipforPixel(int dip){
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Multiplies by the display density and truncates toward zero; for example, 40 dip at
        // density 2.75 gives 110 px, and 7 dip gives 19 px from 19.25.
        int px = (int) (dip * displayMetrics.density);
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace(), "px = " + px);
        return px;
    }

    /**
     * Updates the toolbar counter and the side menu's tab-list label. Counts of 10 or more get a 7
     * dp left padding instead of 12 dp, so the wider text starts further left over the icon. The
     * label uses getTabCount() rather than the argument, and setAdapter is called again to redraw
     * the list.
     */
    private void updateTabCountView(int tabCount) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace(), "tabCount = " + tabCount);

        if( mTabCountView != null ){
            if( tabCount >= 10 ){
                mTabCountView.setPadding(scaleDipforPixel(7), scaleDipforPixel(9),0 ,0);
            }else{
                mTabCountView.setPadding(scaleDipforPixel(12), scaleDipforPixel(9),0 ,0);
            }
            mTabCountView.setText(String.valueOf(tabCount));
        }

        if (mMenuListView != null) {
            SdeCntlMenuAdapter adapter = (SdeCntlMenuAdapter) mMenuListView.getAdapter();
            if (adapter != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    SdeCntlMenuInfo mi = adapter.getItem(i);
                    if (mi.getNo() == MENU_CHG_TAB) {
                        mi.setName(getString(R.string.menu_change_tab) + "(" + String.valueOf(this.getTabCount()) + ")");
                    }
                }
                mMenuListView.setAdapter(adapter);
            }
        }
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Counts the tabs held in mWidgetManager; returns 0 while the manager is not set.
     */
    private int getTabCount() {
        if (mWidgetManager != null) {
            return mWidgetManager.getWidgetList().size();
        }
        return 0;
    }

    /**
     * Attaches the focus and editor listeners that control the address bar; the activity-level
     * onFocusChange and onEditorAction do nothing.
     */
    protected void initUrlEditText() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        mUriText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus, the bar always shows the full URL with all text selected, and
                // the delete button replaces reload and cancel. The current title is saved through
                // SdeUiCustomEditText.setTitle.
                if (hasFocus) {
                    if (mWidgetWebView != null) {
                        mImageBtnReload.setVisibility(View.INVISIBLE);
                        mImageBtnCancelLoad.setVisibility(View.INVISIBLE);

                        mImageBtnDeleteUrl.setVisibility(View.VISIBLE);

                        SdeUiCustomEditText url = (SdeUiCustomEditText) v;
                        SdeUiCustomEditText.setTitle(mWidgetWebView.getTitle());
                        url.setText(mWidgetWebView.getUrl());
                        url.setSelectAllOnFocus(true);
                        url.selectAll();
                    }
                } else {
                    // On losing focus, reload comes back if its flag is 1. The text follows the
                    // rule: TITLE shows the title, NONE hides the bar, and any other value shows
                    // the URL. The keyboard is then hidden.
                    mImageBtnDeleteUrl.setVisibility(View.INVISIBLE);
                    mImageBtnCancelLoad.setVisibility(View.INVISIBLE);

                    if (mSecurityProfileParser.getDispf_reload_btn() == 1) {
                        mImageBtnReload.setVisibility(View.VISIBLE);
                    }
                    if (mSecurityProfileParser.getAddrbar_rule().equals("TITLE")) {
                        SdeUiCustomEditText url = (SdeUiCustomEditText) v;
                        url.setText(mWidgetWebView.getTitle());
                    } else if (mSecurityProfileParser.getAddrbar_rule().equals("NONE")) {
                        mUriText.setVisibility(View.GONE);
                    } else {
                        SdeUiCustomEditText url = (SdeUiCustomEditText) v;
                        url.setText(mWidgetWebView.getUrl());
                    }
                    SdeUiCustomEditText url = (SdeUiCustomEditText) v;
                    url.hideKeybord();
                }
            }
        });


        final SdeCntlTopActivity activity = this;
        mUriText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String url = null;
                if ((v.getText().toString().split("//").length > 1) || (v.getText().toString().split("\\.").length > 1)) {
                    // An address opens only on Done from the keyboard with no key event, or on
                    // Enter; a search term is sent on any editor action.
                    if ((event == null && actionId == EditorInfo.IME_ACTION_DONE)
                            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        SdeUiCustomEditText url_text = (SdeUiCustomEditText) v;
                        url_text.hideKeybord();

                        url = url_text.complementUrl();
                    }
                } else {
                    // Empty text returns false, so the event is passed on and nothing loads.
                    if (v.getText().toString().length() == 0) {
                        return false;
                    }
                    SdeUiCustomEditText url_text = (SdeUiCustomEditText) v;
                    url = url_text.createGoogleSearchUrl();
                }

                // Every resulting URL goes through the white list, checked against the current
                // tab, before it loads; the method returns true so the editor action counts as
                // handled.
                if (SdeCmnWhiteList.execWhiteList(activity, url, mWidgetWebView)) {
                    mWidgetWebView.loadUrl(url);
                }
                return true;
            }
        });

        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Locks the drawer closed when the navigation-menu flag is 0, and fills the list with the side
     * entries separated by one-pixel black dividers. A tap runs doMenu with the entry's number,
     * then closes the drawer.
     */
    private void createSideMenu(List<SdeCntlMenuInfo> sideBarMenuList) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        if (mSecurityProfileParser.getDispf_navigation_menu() == 0) {
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        SdeCntlMenuAdapter adapter = new SdeCntlMenuAdapter(this, 0, sideBarMenuList);
        ColorDrawable divColor = new ColorDrawable(Color.BLACK);
        mMenuListView.setDivider(divColor);
        mMenuListView.setDividerHeight(1);
        mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                SdeCntlMenuInfo item = (SdeCntlMenuInfo) adapterView.getItemAtPosition(i);
                doMenu(item.getNo());
                mDrawer.closeDrawers();
            }
        });
        mMenuListView.setAdapter(adapter);
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * menuNo is a menu number (a MENU_ constant), not a view ID.
     */
    private void doMenu(int menuNo) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        switch (menuNo) {
            case MENU_ADD_TAB:
                SdeCmnLogOperation.tapBtn(this.getBaseContext(),"AddTabBtn");
                addTabWidget();
                SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
                break;

            case MENU_CHG_TAB:
                SdeCmnLogOperation.tapBtn(this.getBaseContext(),"TabListMenuBtn");
                changedTabWidget();
                SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
                break;

            case MENU_GO_HOME:
                SdeCmnLogOperation.tapBtn(this.getBaseContext(),"HomeBtn");
                // The home URL comes from the profile and goes through the white list like any
                // typed address.
                if (SdeCmnWhiteList.execWhiteList(this, mSecurityProfileParser.getHome_url(), mWidgetWebView)) {
                    mWidgetWebView.loadUrl(mSecurityProfileParser.getHome_url());
                }
                SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
                break;

            case MENU_ADD_BOOKMARK:
                SdeCmnLogOperation.tapBtn(this.getBaseContext(),"AddBookMarkBtn");
                addBookmark();
                SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
                break;

            case MENU_GO_BOOKMARK:
                SdeCmnLogOperation.tapBtn(this.getBaseContext(),"BookMarkBtn");
                dispBookmark();
                SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
                break;

            case MENU_DEL_TAB:
                SdeCmnLogOperation.tapBtn(this.getBaseContext(),"DelTabBtn");
                // With one tab or none left, closing is replaced by the finish prompt, or by
                // nothing at all in home-app mode; otherwise the current tab slides out through
                // closeTabWidget.
                if (1 >= this.getTabCount()) {
                    // アプリホーム管理の場合、アプリ終了メッセージを表示しない
                    if (isHomeApp == false) {
                        showFinishMessage();
                    }
                } else {
                    closeTabWidget(mWidgetWebView);
                }
                SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
                break;

            case MENU_LOGOUT:
                SdeCmnLogOperation.tapBtn(this.getBaseContext(),"CloseAppBtn");
                showFinishMessage();
                SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
                break;

            // Unlike the other entries, the file list logs no tap operation.
            case MENU_FILE_LIST:
                dispFileList();
                SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
                break;

            case MENU_APP_INFO:
                SdeCmnLogOperation.tapBtn(this.getBaseContext(),"AppInfoBtn");
                showAppInfo();
                SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
                break;

            case MENU_GO_CONTENTSLIST:
                SdeCmnLogOperation.tapBtn(this.getBaseContext(),"OfflineContentsBtn");
                dispContentslist();
                SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
                break;

            // セキュアスケッチ
            case MENU_SECURE_SKETCH:
                secureSketch();
                SdeCmnLogOperation.tapBtn(this.getBaseContext(),"WebNoteBtn");
                SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
                break;

            default:
                SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
                break;
        }
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    // セキュアスケッチ
    private void secureSketch() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        // The page capture runs first and stores its bitmap in SdeDataApplication; the sketch
        // activity is started afterwards.
        secureSketchScreenCapture();
        Intent intent = new Intent(this, SdeCntlSecureSketchActivityPub.class);
        startActivity(intent);
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Captures the current tab's whole page as one bitmap, at most 10000 px tall. It scrolls down
     * one view height at a time and stitches the drawing-cache slices together, then stores a copy
     * in SdeDataApplication. Overview mode, wide viewport and scale are changed for the capture
     * and restored afterwards, and the tab is left scrolled to the top.
     */
    public void secureSketchScreenCapture() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        try {
            mWidgetWebView.setDrawingCacheEnabled(true);
            mWidgetWebView.buildDrawingCache();
            mWidgetWebView.getSettings().setLoadWithOverviewMode(false);
            mWidgetWebView.getSettings().setUseWideViewPort(false);
            mWidgetWebView.setInitialScale(100);
            mWidgetWebView.zoomBy(0.1f);

            SdeCmnLogTrace.d(TAG, "secureSketchScreenCapture #getHeight:" + mWidgetWebView.getHeight());
            SdeCmnLogTrace.d(TAG, "secureSketchScreenCapture #getWidth:" + mWidgetWebView.getWidth());
            SdeCmnLogTrace.d(TAG, "secureSketchScreenCapture #getContentHeight:" + mWidgetWebView.getContentHeight());
            SdeCmnLogTrace.d(TAG, "secureSketchScreenCapture #getScale:" + mWidgetWebView.getScale());
            SdeCmnLogTrace.d(TAG, "secureSketchScreenCapture #getMeasuredHeight:" + mWidgetWebView.getMeasuredHeight());
            SdeCmnLogTrace.d(TAG, "secureSketchScreenCapture #getMeasuredHeightAndState:" + mWidgetWebView.getMeasuredHeightAndState());
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            ArrayList<Bitmap> arr = new ArrayList<Bitmap>();

            mWidgetWebView.scrollTo(0, 0);
            // The top screen is always the first slice, even when the page fits in one view.
            Bitmap firstSlice = Bitmap.createBitmap(mWidgetWebView.getDrawingCache());
            arr.add(firstSlice.copy(conf,false));
            int sumheight = mWidgetWebView.getHeight();
            // Stops when the view cannot scroll further down, or once the summed height passes the
            // scaled content height or 10000 px. Example: a view 1000 px tall over 2500 px of
            // scaled content gives sums of 1000, 2000 and 3000, and 3000 > 2500 ends the loop with
            // three slices.
            while(mWidgetWebView.canScrollVertically(1)){
                SdeCmnLogTrace.d(TAG, "secureSketchScreenCapture #sumheight:"+sumheight);
                mWidgetWebView.scrollBy(0, mWidgetWebView.getHeight());
                Bitmap bitmap =Bitmap.createBitmap(mWidgetWebView.getDrawingCache());
                arr.add(bitmap.copy(conf,false));
                sumheight += mWidgetWebView.getHeight();
                bitmap.recycle();
                if(sumheight > (float)mWidgetWebView.getContentHeight()*mWidgetWebView.getScale() || sumheight > 10000){
                    break;
                }
            }

            if(arr.size() > 1) {
                // The scaled content height modulo the view height is the new height the last
                // slice adds; in the example, 2500 % 1000 = 500. The cast truncates any fraction.
                int remainPx = (int) ((float)mWidgetWebView.getContentHeight()*(float)mWidgetWebView.getScale() % (float)mWidgetWebView.getHeight());
                // When remainPx is 0, the last slice is a whole screen of the page and is kept as
                // it is.
                if (remainPx > 0) {
                    // Only the bottom remainPx rows of the last slice are kept, and the total
                    // shrinks to match; in the example, rows 500 to 999 of the third slice remain
                    // and sumheight drops from 3000 to 2500.
                    sumheight -= (mWidgetWebView.getHeight() - remainPx);
                    Bitmap remainBitmap = Bitmap.createBitmap(
                            arr.get(arr.size() - 1)
                            , 0
                            , mWidgetWebView.getHeight() - remainPx
                            , mWidgetWebView.getWidth()
                            , remainPx
                            , null
                            , true);
                    arr.set(arr.size() - 1, remainBitmap);
                }
            }

            // Caps the output height at 10000 px, since the loop can stop on that limit with a
            // taller sum.
            if(sumheight >= 10000 ){
                sumheight = 10000;
            }
            Bitmap combined = Bitmap.createBitmap(arr.get(0).getWidth(), sumheight, conf);
            Canvas canvas = new Canvas(combined);
            int nowtop = 0 ;
            // Slices are drawn top to bottom at their running offset; any part below the 10000 px
            // canvas is clipped, and the loop stops once the offset passes that height.
            for(Bitmap tmp : arr){
                canvas.drawBitmap(tmp, 0f, nowtop, null);
                if(nowtop > 10000){
                    break;
                }
                nowtop += tmp.getHeight();
            }
            ((SdeDataApplication)getApplicationContext()).setbrowserCaptureData(combined.copy(conf, false));

            // The stored copy is separate from these bitmaps, so they can be recycled here; the
            // settings changed for the capture are put back below.
            firstSlice.recycle();
            combined.recycle();
            mWidgetWebView.destroyDrawingCache(); //キャッシュを解放する
            mWidgetWebView.setDrawingCacheEnabled(false); // デフォルトにする
            mWidgetWebView.scrollTo(0, 0);
            mWidgetWebView.getSettings().setLoadWithOverviewMode(true);
            mWidgetWebView.getSettings().setUseWideViewPort(true);
        }catch(Exception e){
            // On any exception the capture stops with only a log entry, and this call stores
            // nothing in SdeDataApplication.
            SdeCmnLogTrace.e(TAG, "secureSketchScreenCapture# Exception", e);
            SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
            return;
        }
    }


    /**
     * Starts the download list screen with the capture-ban flag. onActivityResult has no case for
     * this request code, so its return runs only the zero-tab and null-data checks.
     */
    protected void dispFileList() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        Intent intent = new Intent(this, SdeCntlDlFileListActivityPub.class);
        intent.putExtra("SCREEN_CAPTURE", mSecurityProfileParser.getScreen_capture());
        startActivityForResult(intent, SdeUiVarSpec.REQUEST_CODE_FILE_LIST_ACTIVITY);
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    // アプリ情報表示
    private static AlertDialog alertDialog;
    /**
     * Shows the profile version and the app version name in a non-cancelable dialog. Its OSS
     * credits button opens the credits screen and cancels the dialog, and the log upload button in
     * the custom title is hidden.
     */
    private void showAppInfo() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        // alertDialog is static, so a dialog still showing from any instance blocks a second one.
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }

        alertDialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.app_info_dialog, null);

        TextView spVerTextView = (TextView) dialogView.findViewById(R.id.spVerText);
        TextView appVerTextView = (TextView) dialogView.findViewById(R.id.appVerText);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo( getPackageName(), PackageManager.GET_RECEIVERS);

            spVerTextView.setText(mSecurityProfileParser.getSecurityProfileVersion());
            appVerTextView.setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            SdeCmnLogTrace.e(TAG, "showAppInfo# Exception", e);
            Toast.makeText(this, R.string.error_msg_unexpected, Toast.LENGTH_LONG).show();
            logout();
        }

        Button ossButton = (Button) dialogView.findViewById(R.id.ossCredits);
        ossButton.setOnClickListener(v -> {
            startActivity(new Intent(this, SdeCntlOssCreditsActivity.class));
            if (alertDialog != null) {
                alertDialog.cancel();
            }
        });

        View customTitleView = ((LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.app_info_custom_title,(ViewGroup)findViewById(R.id.root));
        Button button = (Button) customTitleView.findViewById(R.id.logUpload);
        button.setVisibility(Button.INVISIBLE);

        builder.setCustomTitle(customTitleView);
        builder.setView(dialogView);
        builder.setCancelable(false);

        builder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            // アプリ情報画面のOKボタンが押された場合
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog = builder.show();
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * These interface methods do nothing; the address bar gets its own listeners in
     * initUrlEditText.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }

    /**
     * Returning false leaves touch events to the view's own handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * ブックマーク画面を起動
     */
    protected void dispBookmark() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        Intent intent = new Intent(this, SdeCntlBookmarksListActivity.class);

        intent.putExtra("copy_paste", mSecurityProfileParser.getCopyPaste());

        // ブックマーク情報を取得
        mSideBarDataList = mSecurityProfileParser.getFavorite_List();

        ContentValues bookmarkCv = new ContentValues();
        Bundle bundle = new Bundle();
        int cnt = 0;
        // Builds one entry per profile favorite: the key is 10000 plus its position, then !!!,
        // then the title, and the value is the favorite's URL. Example: favorites A and B give the
        // keys 10000!!!A and 10001!!!B.
        for (String s : mSideBarDataList) {
            bookmarkCv.put(
                    Integer.toString(DEFAULT_BOOKMARK_NUM + cnt) + "!!!" + s,
                    mSecurityProfileParser.getUrl(mSideBarDataList.get(cnt)));
            cnt++;
        }

        // The table goes out as a Parcelable under XML, with the current tab's title and URL; the
        // choice comes back in onActivityResult under BOOKMARK_URL.
        bundle.putParcelable("XML", bookmarkCv);

        intent.putExtras(bundle);
        intent.putExtra("TITLE", mWidgetWebView.getTitle());
        intent.putExtra("URL", mWidgetWebView.getUrl());

        intent.putExtra("SCREEN_CAPTURE", mSecurityProfileParser.getScreen_capture());
        startActivityForResult(intent, SdeUiVarSpec.REQUEST_CODE_BOOKMARK_LIST_ACTIVITY);
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * ブックマーク登録を行う.
     */
    protected void addBookmark() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        // ダイアログ部品作成
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.bookmarklayout, null);

        // タイトル入力テキストを取得
        final EditText title = (EditText) view.findViewById(R.id.bookmark_title);

        // Copy&Paste禁止時はタイトル入力部分のロングタップを無効にする
        title.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false from onCreateActionMode prevents the selection menu, so with the
                // ban set to 1 a long press cannot copy the title, and a toast explains why.
                if(getmSecurityProfileParser().getCopyPaste() == 1){
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.error_longtap),
                            Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    return true;
                }
            }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
            public void onDestroyActionMode(ActionMode mode) {
            }
        });

        title.setText(mWidgetWebView.getTitle());

        // URL入力テキストを取得
        final EditText uri = (EditText) view.findViewById(R.id.bookmark_url);
        uri.setText(mWidgetWebView.getUrl());
        // The URL field is filled with the current page and made non-focusable, so only the title
        // can be edited.
        uri.setFocusable(false);

        // 説明情報を取得
        TextView msg = (TextView) view.findViewById(R.id.msg);
        msg.setText(R.string.add_msg_bookmark);

        // The input method manager is fetched here and used by both button listeners to close the
        // soft keyboard before the dialog is dismissed.
        mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.conf);
        builder.setView(view);
        builder.setCancelable(false);
        // Both buttons get null listeners here and their real listeners after show(). Listeners
        // attached through getButton replace the default dismiss, so the dialog stays open when
        // validation fails.
        builder.setPositiveButton(R.string.okay, null);
        builder.setNegativeButton(R.string.cancel, null);

        mAddBookmarkDialog = builder.show();
        mAddBookmarkDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 入力されたURLとタイトルを取得
                        String url = uri.getText().toString();
                        // Both fields must be non-empty; an empty one only shows a toast and
                        // leaves the dialog open.
                        String titleStr = title.getText().toString();

                        // URLまたはタイトルが未入力の場合、エラーメッセージを表示
                        if (url.equals("") || titleStr.equals("")) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    R.string.error_bookmark_empty,
                                    Toast.LENGTH_SHORT).show();

                        } else {
                            // 既存のブックマークと同じタイトルは登録しない
                            for (String s : mSecurityProfileParser.getFavorite_List()) {
                                String urlTmp = mSecurityProfileParser.getUrl(s);
                                if (titleStr.equals(s)) {
                                    Toast.makeText(
                                            getApplicationContext(),
                                            R.string.error_bookmark_title_exist,
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                            // Titles must be unique across profile favorites and stored bookmarks.
                            // Stored keys have the form timestamp!!!title, so part 1 after the
                            // split is the title, and a match stops the save with a toast.
                            Set<String> keySet = SdeUiSharedData.getBookmarkAllKey(
                                    getApplicationContext()).keySet();
                            for (String keyDate : keySet) {
                                String[] keyTmp = keyDate.split("!!!");
                                String urlTmp = SdeUiSharedData.getBookmarkUrl(
                                        getApplicationContext(), keyDate);
                                if (titleStr.equals(
                                        keyTmp[1])) {
                                    Toast.makeText(
                                            getApplicationContext(),
                                            R.string.error_bookmark_title_exist,
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                            // ブックマーク登録番号(タイムスタンプ)を作成し、Preferenceに保存
                            String bookmarkTime = String.valueOf(getTimeStamp())
                                    + "!!!" + title.getText().toString();
                            // Saves the URL under the key timestamp!!!title, where timestamp is
                            // the 14-digit number from getTimeStamp; the keyboard is closed before
                            // the dialog is dismissed.
                            SdeUiSharedData.addBookmark(
                                    getApplicationContext(),
                                    bookmarkTime, uri.getText().toString());
                            mImm.hideSoftInputFromWindow(view.getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                            mAddBookmarkDialog.dismiss();
                            Toast.makeText(
                                    getApplicationContext(),
                                    getResources().getString(R.string.addBookmark),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        mAddBookmarkDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SdeCmnLogTrace.d(TAG, "onClick#IN");
                        mImm.hideSoftInputFromWindow(view.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        mAddBookmarkDialog.dismiss();
                        SdeCmnLogTrace.d(TAG, "onClick#OUT");
                    }
                });
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * コンテンツ一覧画面を起動
     */
    protected void dispContentslist() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        // Sends the same favorite table and extras as dispBookmark to the contents list screen;
        // its choice returns under CONTENTS_URL.
        Intent intent = new Intent(this, SdeCntlContentslistActivity.class);

        // ブックマーク情報を取得
        mSideBarDataList = mSecurityProfileParser.getFavorite_List();

        ContentValues cv = new ContentValues();
        Bundle bundle = new Bundle();
        int cnt = 0;
        for (String s : mSideBarDataList) {
            cv.put(Integer.toString(DEFAULT_BOOKMARK_NUM + cnt) + "!!!" + s,
                    mSecurityProfileParser.getUrl(mSideBarDataList.get(cnt)));
            cnt++;
        }

        bundle.putParcelable("XML", cv);

        intent.putExtras(bundle);
        intent.putExtra("TITLE", mWidgetWebView.getTitle());
        intent.putExtra("URL", mWidgetWebView.getUrl());

        intent.putExtra("SCREEN_CAPTURE", mSecurityProfileParser.getScreen_capture());

        startActivityForResult(intent, SdeUiVarSpec.REQUEST_CODE_CONTENTS_LIST_ACTIVITY);
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Formats the current local time as yyyyMMddHHmmss and parses it as a 14-digit long, well
     * within long range; two calls in the same second return the same value.
     */
    private long getTimeStamp() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Long time = Long.parseLong(format.format(now));
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace(), "time = " + time);
        return time;
    }

    /**
     * Makes widgetWebView the visible tab. It hides the old tab, detaches the new one from its
     * parent, adds it to mWidgetLayout and makes that the only child of mBaseLayout. It then sets
     * the address bar by the rule and resumes the WebView and its timers. The parent must be a
     * RelativeLayout or null, and removeAllViews empties that whole parent.
     */
    public final void dispTabWidget(SdeUiWidgetWebView widgetWebView) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        mWidgetWebView.setVisibility(View.GONE);			// すでに存在している余計な表示を行わない様にする
        mWidgetWebView = widgetWebView;
        mWidgetWebView.setVisibility(View.VISIBLE);

        RelativeLayout parent = (RelativeLayout) mWidgetWebView.getParent();
        if (parent != null) {
            parent.removeAllViews();
        }

        mWidgetLayout.addView(mWidgetWebView);

        mBaseLayout.removeAllViews();
        mBaseLayout.addView(mWidgetLayout);

        //アドレスバーの表示
        if (mSecurityProfileParser.getAddrbar_rule().equals("TITLE")) {
            mUriText.setText(mWidgetWebView.getTitle());
        } else if (mSecurityProfileParser.getAddrbar_rule().equals("NONE")) {
            mUriText.setVisibility(View.GONE);
        } else {
            mUriText.setText(mWidgetWebView.getUrl());
        }
        mWidgetWebView.onResume();
        mWidgetWebView.resumeTimers();
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Closes a tab at once, with no animation; a tab the manager does not know is ignored. The
     * WebView's history is cleared, window.close is loaded, and the WebView is destroyed and
     * removed from the manager. Closing the last tab shows the end message. If the closed tab was
     * on screen, the previous tab is shown, or the new first tab. Example: with A, B, C, closing B
     * shows A, and closing A shows B.
     */
    public void closeTabWidgetQuietly(SdeUiWidgetWebView closeTargetWidgetWebView) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        if (closeTargetWidgetWebView == null) {
            return;
        }

        int index = mWidgetManager.getWidgetIndex(closeTargetWidgetWebView.getWidgetName());
        if (index == -1) {
            return;
        }

        closeTargetWidgetWebView.clearHistory();

        closeTargetWidgetWebView.loadUrl(JS_WINDOW_CLOSE);
        closeTargetWidgetWebView.destroy();

        mWidgetManager.deleteWidgetIndex(index);
        if (mWidgetManager.getWidgetList().size() == 0) {
            // アプリ終了
            showAppEndMessage();
            return;
        }
        // 表示中のタブを閉じた場合は隣のタブを表示する
        if( getmWidgetWebView().equals(closeTargetWidgetWebView) ){
            int showTargetIndex = index;
            if( index > 0 ){
                showTargetIndex = index - 1;
            }
            SdeUiWidgetWebView showTargetWidgetWebView = mWidgetManager.getWidgetIndex(showTargetIndex);
            dispTabWidget( showTargetWidgetWebView );
        }
        updateTabCountView(this.getTabCount());

        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Slides the tab out over ANIMATION_DURATION, then at the animation's end does the same
     * removal and neighbor choice as closeTabWidgetQuietly, resets isRemoving and saves the shown
     * tab's title. The index is taken before the animation and used at its end, so the tab list
     * must not change in between.
     */
    public void closeTabWidget(SdeUiWidgetWebView closeTargetWidgetWebView) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        if (closeTargetWidgetWebView == null) {
            return;
        }

        final int index = mWidgetManager.getWidgetIndex(closeTargetWidgetWebView.getWidgetName());
        // 現在のtop画面のwget_nameがwget_managerに存在しない場合の処理対応
        if (index== -1) return;

        Point point = getDipSize();
        Animation animation = new TranslateAnimation(0, point.x * -1, 0, point.y);
        animation.setDuration(ANIMATION_DURATION);
        final SdeUiWidgetWebView widgetWebView = closeTargetWidgetWebView;
        final SdeCntlTopActivity activity = this;

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                widgetWebView.clearHistory();

                widgetWebView.loadUrl(JS_WINDOW_CLOSE);

                widgetWebView.destroy();

                mWidgetManager.deleteWidgetIndex(index);
                if (mWidgetManager.getWidgetList().size() == 0) {
                    // アプリ終了
                    showAppEndMessage();
                    return;
                }

                SdeUiWidgetWebView nextWidgetWebView = null;
                // 現在のtop画面のwebViewViewがクローズ対象の場合、top画面の表示を切り替える必要なため
                if(activity.getmWidgetWebView().equals(widgetWebView) ){
                    int nextIndex= index;
                    if( index > 0){
                        nextIndex= index - 1;
                    }
                    nextWidgetWebView = mWidgetManager.getWidgetIndex(nextIndex);
                    dispTabWidget(nextWidgetWebView);
                }
                updateTabCountView(getTabCount());

                //アドレスバーにタイトルを設定
                if( nextWidgetWebView != null ){
                    SdeUiCustomEditText.setTitle(nextWidgetWebView.getTitle());
                }
                isRemoving = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        widgetWebView.startAnimation(animation);
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Works like closeTabWidget, but at the animation's end it always shows
     * showTargetWidgetWebView instead of picking a neighbor, so that tab must be non-null and
     * still in the manager; isRemoving is left unchanged.
     */
    public void closeTabWidget(SdeUiWidgetWebView closeTargetWidgetWebView, SdeUiWidgetWebView showTargetWidgetWebView) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        if (closeTargetWidgetWebView == null) {
            return;
        }
        final int index = mWidgetManager.getWidgetIndex(closeTargetWidgetWebView.getWidgetName());
        // 現在のtop画面のwget_nameがwget_managerに存在しない場合の処理対応
        if (index== -1) return;

        Point point = getDipSize();
        Animation animation = new TranslateAnimation(0, point.x * -1, 0, point.y);
        animation.setDuration(ANIMATION_DURATION);
        final SdeUiWidgetWebView widgetWebView = closeTargetWidgetWebView;
        final SdeUiWidgetWebView willShowWidgetWebView = showTargetWidgetWebView;

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                widgetWebView.clearHistory();

                widgetWebView.loadUrl(JS_WINDOW_CLOSE);
                widgetWebView.destroy();

                mWidgetManager.deleteWidgetIndex(index);
                if (mWidgetManager.getWidgetList().size() == 0) {
                    // アプリ終了
                    showAppEndMessage();
                    return;
                }

                dispTabWidget(willShowWidgetWebView);
                updateTabCountView(getTabCount());
                SdeUiCustomEditText.setTitle(willShowWidgetWebView.getTitle());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        widgetWebView.startAnimation(animation);
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Captures a thumbnail of the current tab if needed, then opens the tab list with the
     * capture-ban flag; the chosen index comes back in onActivityResult.
     */
    public void changedTabWidget() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        // キャプチャがされていない場合にキャプチャをする
        mWidgetWebView.updateShouldCaptureThumbnails();

        Intent intent = new Intent(this, SdeCntlTabActivityPub.class);
        // SELECT_TAB_POSITION goes out with the current tab's index and comes back with the chosen
        // one.
        intent.putExtra("SELECT_TAB_POSITION", mWidgetManager.getWidgetIndex(mWidgetWebView.getWidgetName()));
        intent.putExtra("SCREEN_CAPTURE", mSecurityProfileParser.getScreen_capture());

        // A static hand-off: the tab screen works on this same manager instance, not on a copy.
        SdeCntlTabActivity.TAB_WIDGET_MANAGER = mWidgetManager;
        startActivityForResult(intent, SdeUiVarSpec.REQUEST_CODE_TAB_ACTIVITY);
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * True while another tab may be opened; see checkMaxTabOver.
     */
    private boolean checkAddTabWidget() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        boolean isNotOver = checkMaxTabOver();
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
        return isNotOver;
    }

    /**
     * Opens a tab on addUrl as a child of the current tab, if the limit allows. The URL is not
     * checked against the white list here, so callers must check it, as onActivityResult does.
     */
    public void addTabWidget(String addUrl) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        if (!checkAddTabWidget()) {
            return;
        }

        String id = SdeUiWidgetWebView.getNewTabWidgetName(this);
        mWidgetWebView.onPause();
        SdeUiCustomEditText.setTitle(null);
        initializeWidget(id, addUrl, mWidgetWebView);

        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Opens a tab on the profile's tab_init_url. A URL outside the white list is replaced by the
     * white-list error URL, and if that is empty the new tab is passed to errorExec. Returns false
     * only when the tab limit has been reached.
     */
    public boolean addTabWidget() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        if (!checkAddTabWidget()) {
            SdeCmnLogTrace.d(new Throwable().getStackTrace());
            return false;
        }

        // 新規タブの初期URLがホワイトリスト外の場合の対処
        String addUrl = mSecurityProfileParser.getTab_init_url();
        if (!SdeCmnWhiteList.checkUrl(this,addUrl)){
            addUrl = mSecurityProfileParser.getWhitelistErrorUrl();

            String widgetName = SdeUiWidgetWebView.getNewTabWidgetName(this);
            mWidgetWebView.onPause();
            initializeWidget(widgetName, addUrl, mWidgetWebView);
            if (addUrl.equals("")) {
                SdeUiWidgetWebView aWidgetwebview = mWidgetManager.getWidget(widgetName);
                SdeCmnWhiteList.errorExec(this, addUrl, aWidgetwebview);
            }
        } else {
            String widgetName = SdeUiWidgetWebView.getNewTabWidgetName(this);
            mWidgetWebView.onPause();
            initializeWidget(widgetName, addUrl, mWidgetWebView);
        }
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
        return true;
    }

    /**
     * Opens a tab without loading any URL, so the caller decides what it shows; the previous tab
     * is paused and becomes its parent.
     */
    public boolean addTabWidgetNoLoadURL() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        if (!checkAddTabWidget()) {
            return false;
        }

        String widgetName = SdeUiWidgetWebView.getNewTabWidgetName(this);
        mWidgetWebView.onPause();
        initializeWidget(widgetName, mWidgetWebView);

        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
        return true;
    }

    /**
     * Opens a tab without clearing caches.
     */
    public final void initializeWidget(String targetWidgetName, String url, SdeUiWidgetWebView parentWidgetWebView) {
        initializeWidget(targetWidgetName, url, parentWidgetWebView, false);
    }

    /**
     * Captures a thumbnail of the outgoing tab before initializeWidgetBase makes the new tab
     * current. newTabFlag clears caches, which takes effect only when clear-cache is 1. The load
     * is posted twice: the first post sets the proxy on the new tab and the second loads the URL,
     * so loading always comes after proxy setup.
     */
    public final void initializeWidget(
            String targetWidgetName, String url, SdeUiWidgetWebView parentWidgetWebView, boolean newTabFlag) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        if (mWidgetWebView != null) {
            mWidgetWebView.updateShouldCaptureThumbnails();
        }
        SdeCmnLogOperation.transition(SdeCntlActivity.getContext(),url);
        initializeWidgetBase(targetWidgetName, parentWidgetWebView);

        if (newTabFlag) {
            clearAllCache(this); // Android APIで削除
        }

        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    SdeCmnProxySettings.setProxy(SdeCntlTopActivity.this, SdeCntlTopActivity.this.mWidgetWebView);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (SdeUiUtility.isCordovaPlugin()) {
                                SdeCntlTopActivity.this.loadUrlIntoView(cordovaViewController, url, true);
                            } else {
                                // 表示するWebSiteのURLを設定
                                SdeCntlTopActivity.this.mWidgetWebView.loadUrl(url);
                            }
                        }
                    });
                } catch (Exception e) {
                    SdeCmnLogTrace.d(new Throwable().getStackTrace(), "exception = " + e.getMessage());
                    SdeCmnLogTrace.e(TAG, "run# Exception", e);
                }
            }
        });

        // mWidgetWebView is now the new tab, so this shows it while the posted load is still
        // pending.
        mWidgetWebView.setVisibility(View.VISIBLE);
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Creates and shows a tab without loading a URL, and clears the saved title.
     */
    protected void initializeWidget(String targetWidgetName, SdeUiWidgetWebView parentWidgetWebView) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace(), "widgetName = " + targetWidgetName);

        if (mWidgetWebView != null) {
            mWidgetWebView.updateShouldCaptureThumbnails();
        }

        initializeWidgetBase(targetWidgetName, parentWidgetWebView);

        SdeUiCustomEditText.setTitle(null);
        mWidgetWebView.setVisibility(View.VISIBLE);
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Inflates a new widget layout and makes its WebView the current tab, or the controller's
     * WebView on the Cordova path. It slides the tab in and hides the parent tab when the slide
     * ends. It then adds the layout to mBaseLayout, registers the tab in mWidgetManager under its
     * name with its parent, and updates the counter.
     */
    private void initializeWidgetBase(String targetWidgetName, SdeUiWidgetWebView parentWidgetWebView) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace(), "widgetName = " + targetWidgetName);
        mWidgetLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.widget, null);
        SdeUiWidgetWebView layoutWebView = (SdeUiWidgetWebView) mWidgetLayout.findViewById(R.id.webview_widget);

        if (SdeUiUtility.isCordovaPlugin()) {
            // Cordova の WebView を使用し、レイアウト上の WebView は非表示にする
            cordovaViewController = new SdeUiCordovaViewControllerPub( this , mWidgetLayout , targetWidgetName, 10);
            mWidgetWebView = (SdeUiWidgetWebView) cordovaViewController.getWebView();
            // With no WebView from the controller the method returns early, leaving mWidgetWebView
            // null and the tab unregistered.
            if (mWidgetWebView == null) {
                return;
            }
            RelativeLayout.LayoutParams layoutParams = SdeUiViewManager.createParams(0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mWidgetWebView.setLayoutParams(layoutParams);
            mBaseLayout.addView(mWidgetWebView);
            layoutWebView.setVisibility(View.GONE);
        } else {
            mWidgetWebView = layoutWebView;
        }

        mWidgetWebView.initializeWidgetParam(this, mBaseLayout, targetWidgetName);
        mSdeUiWebViewJsHandler = new SdeUiWebViewJsHandler();

        Point point = getDipSize();
        // Starts offset by getDipSize() and slides back to 0,0, the reverse of the close slide.
        Animation animation = new TranslateAnimation(point.x, 0, point.y, 0);
        animation.setDuration(ANIMATION_DURATION);
        final SdeUiWidgetWebView widgetWebView = parentWidgetWebView;
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                if (widgetWebView != null) {
                    widgetWebView.setVisibility(View.GONE);
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        mWidgetWebView.startAnimation(animation);
        mBaseLayout.addView(mWidgetLayout);
        mWidgetManager.setWidget(targetWidgetName, mWidgetWebView, parentWidgetWebView);
        mWidgetWebView.setParentWebView(parentWidgetWebView);
        updateTabCountView(this.getTabCount());
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Returns true when the profile limit is negative, meaning no limit, or when the tab count is
     * below it. Example: a limit of 5 gives true at 4 tabs and false at 5; a limit of 0 refuses
     * every new tab.
     */
    public boolean checkMaxTabOver() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        int nowCnt = mWidgetManager.getWidgetList().size();

        boolean isNotOver;
        int maxTabSize = mSecurityProfileParser.getMax_tab_num();
        if( maxTabSize < 0
                || nowCnt < maxTabSize  ){
            // タブ数の上限が負値(無制限)、またはタブ数が上限に達していない場合
            isNotOver = true;
        } else{
            // タブ数が上限に達している場合
            isNotOver = false;
        }
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
        return isNotOver;
    }

    public SdeUiWidgetWebView getmWidgetWebView() {
        return mWidgetWebView;
    }

    public void setmWidgetWebView(SdeUiWidgetWebView mWidgetWebView) {
        this.mWidgetWebView = mWidgetWebView;
    }

    /**
     * Holds one name and value pair for mAuthList; both fields start as null.
     */
    public static class BasicAuthInfo {
        private String name;
        private String value;

        public final String getName() {
            return name;
        }

        public final void setName(String name) {
            this.name = name;
        }

        public final String getValue() {
            return value;
        }

        public final void setValue(String value) {
            this.value = value;
        }

    }

    /**
     * Shared UI data is cleared before the base class logs out.
     */
    @Override
    public void logout() {

        SdeUiSharedData.clearSP(this);
        super.logout();
    }

    /**
     * Every click except the delete button moves focus to the WebView, which ends address-bar
     * editing through the focus listener; the delete button keeps the focus so a new address can
     * be typed.
     */
    @Override
    public void onClick(View v) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        if(v != mImageBtnDeleteUrl){
            // URLアドレス削除以外のメニューをクリックした場合に、アドレスバーのフォーカスを破棄
            mWidgetWebView.requestFocus();
        }

        // 戻る
        if (v == mImageBtnBack) {
            SdeCmnLogOperation.tapBtn(this.getBaseContext(),"BackBtn");
            if (mWidgetWebView.canGoBack()) {
                mWidgetWebView.goBack();
                refreshDispStatusToolBar();
            }
        }
        // 進む
        else if (v == mImageBtnNext) {
            SdeCmnLogOperation.tapBtn(this.getBaseContext(),"NextBtn");
            if (mWidgetWebView.canGoForward()) {
                mWidgetWebView.goForward();
                refreshDispStatusToolBar();
            }
        }
        // 再読み込み
        else if (v == mImageBtnReload) {
            SdeCmnLogOperation.tapBtn(this.getBaseContext(),"ReloadBtn");
            mWidgetWebView.reload();
        }
        // URL削除
        else if (v == mImageBtnDeleteUrl) {
            mUriText.setText("");
        }
        // 読み込み中止
        else if (v == mImageBtnCancelLoad)
        {
            SdeCmnLogOperation.tapBtn(this.getBaseContext(),"StopBtn");
            // Stop is sent only while the progress bar is visible.
            if(mProgressBar.getVisibility() == View.VISIBLE ){
                mWidgetWebView.stopLoading();
            }
        }
        else if(v == mImageBtnMenu){
            SdeCmnLogOperation.tapBtn(this.getBaseContext(),"HamburgerMenuBtn");
            dispSideBarMenu();
        }
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        // A back key with no manager or no tab goes straight to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && (mWidgetManager == null || mWidgetWebView == null)) {
            SdeCmnLogTrace.e(TAG, "dispatchKeyEvent#back key");
            return super.dispatchKeyEvent(event);
        }

        int widgetListSize = mWidgetManager.getWidgetList().size();

        // バックキーでページ側の処理を呼び出す画面
        List<String> backKeyEventList = Arrays.asList(
                new String[] {"LSS0001.html","LSS0016.html","LSS0017.html","LSS0101.html"
                        ,"LSS0205.html"});

        // バックキーを無視する画面
        List<String> ignoreBackKeyEventList = Arrays.asList(
                new String[] {"LSS0003.html","LSS0004.html","LSS0007.html","LSS0011.html"
                        ,"LSS0015.html","LSS0018.html","LSS0109.html","LSS0111.html","LSS0204.html","LSS0206.html"});

        // Pages whose back key runs a local QR back request and then steps back one history entry.
        List<String> historyBackKeyEventList = Arrays.asList(
                new String[] {"LSS0108.html","LSS0021.html"});

        // On key down, the page's file name decides how back is handled. Listed pages call their
        // own back handler, ignore the key, or run the QR back script; other pages go back in
        // history when they can. These cases return false without calling super, while key-up
        // events and other keys reach super.
        String fileName = SdeUiWidgetWebView.getFileName(mWidgetWebView.getUrl());					// 現在表示しているファイル名取得
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){	// BackKey
            if(backKeyEventList.contains(fileName)){
                mWidgetWebView.loadUrl("javascript:onBackBtn()");	// サイト別バックボタン設定
                return false;
            }else if(ignoreBackKeyEventList.contains(fileName)){
                return false;
            }else if(historyBackKeyEventList.contains(fileName)){
                mWidgetWebView.loadUrl("javascript:sde.smt.local.LocalRequest('QRBackButton');history.go(-1);");	// サイト別バックボタン設定
                return false;
            }else if(mWidgetWebView.canGoBack() == true){
                mWidgetWebView.goBack();
                return false;
            }
        }

        // A back key not handled above returns focus to the WebView before the default handling
        // runs.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            mWidgetWebView.requestFocus();
        }
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace(), "requestCode = " + requestCode + " resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Checked before anything else: whichever screen returns, having no tabs left means
        // logout.
        if (mWidgetManager.getWidgetList().size() == 0) {
            logout();
            return;
        }

        // A screen that returns no data changes nothing beyond the tab check above.
        if (data == null) {
            return;
        }

        Bundle bundle = data.getExtras();
        switch (requestCode) {
            // タブ切り替え画面終了時
            case SdeUiVarSpec.REQUEST_CODE_TAB_ACTIVITY: {
                // A negative index from the tab list logs out; otherwise the chosen tab is shown.
                int index = bundle.getInt("SELECT_TAB_POSITION");
                if (-1 >= index) {
                    logout();
                    return;
                }
                dispTabWidget(mWidgetManager.getWidgetIndex(index));
                break;
            }
            case SdeUiVarSpec.REQUEST_CODE_BOOKMARK_LIST_ACTIVITY:		//ブックマーク起動
            case SdeUiVarSpec.REQUEST_CODE_CONTENTS_LIST_ACTIVITY: {		//コンテンツ一覧起動

                // Bookmark and contents results share this path and differ only in the extras key.
                // An empty URL opens about:blank, and a URL refused by the white list stops here.
                String urlKey = null;
                if (requestCode == SdeUiVarSpec.REQUEST_CODE_BOOKMARK_LIST_ACTIVITY) {
                    urlKey = "BOOKMARK_URL";
                } else {
                    urlKey = "CONTENTS_URL";
                }

                String url = "";
                if (bundle.getString(urlKey).length() == 0) {
                    url = "about:blank";

                } else {
                    url = bundle.getString(urlKey);
                }

                if (!SdeCmnWhiteList.execWhiteList(this, url, mWidgetWebView)) {
                    break;
                }

                switch (resultCode) {
                    // ブックマークを選択した場合（カレントタブに表示）
                    case SdeUiVarSpec.RESULT_CODE_BOOKMARK_LIST_ACTIVITY_OPEN:		//ブックマーク現ウィンドウに表示
                    case SdeUiVarSpec.RESULT_CODE_CONTENTS_LIST_ACTIVITY_OPEN: {		//コンテンツ一覧現ウィンドウ表示
                        // Opening in the current tab is posted, so proxy setup and the WebView
                        // resume come before the load, as in onResume.
                        final String gotoURL = url;
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            public void run() {
                                try {
                                    if (SdeCntlTopActivity.this.mWidgetWebView != null) {
                                        SdeCmnProxySettings.setProxy(SdeCntlTopActivity.this, SdeCntlTopActivity.this.mWidgetWebView);
                                        SdeCntlTopActivity.this.mWidgetWebView.onResume();
                                        SdeCntlTopActivity.this.mWidgetWebView.resumeTimers();
                                        SdeCntlTopActivity.this.mWidgetWebView.loadUrl(gotoURL);
                                    }
                                } catch (Exception e) {
                                    SdeCmnLogTrace.d(new Throwable().getStackTrace(), "exception = " + e.getMessage());
                                    SdeCmnLogTrace.e(TAG, "run# Exception", e);
                                }
                            }
                        });
                        break;
                    }
                    // ブックマークを選択した場合（新しいタブに表示）
                    case SdeUiVarSpec.RESULT_CODE_BOOKMARK_LST_ACTIVITY_NEW_TAB:		//ブックマーク新規タブで開く
                    case SdeUiVarSpec.RESULT_CODE_CONTENTS_LST_ACTIVITY_NEW_TAB: {		//コンテンツ一覧新規タブで開く
                        // Opening in a new tab respects the tab limit and does nothing when the
                        // limit is reached.
                        if (checkAddTabWidget()) {
                            addTabWidget(url);
                        }
                        break;
                    }
                }
                break;
            }
            // 生体認証画面終了時
            case SdeUiVarSpec.REQUEST_CODE_DB_BIOMETRIC_AUTH: {
                // Completes getEncryptedSharedPreferences after the prompt: the preferences held
                // by the application go to the stored consumer, and then both are cleared.
                SdeDataApplication application = (SdeDataApplication) getApplication();
                SharedPreferences sqlitePasswordPreference = application.getSqlitePasswordPreference();
                mConsumer.accept(sqlitePasswordPreference);
                application.setSqlitePasswordPreference(null);
                mConsumer = null;
                break;
            }

        }
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /**
     * Runs script in the current tab by loading it as a javascript: URL; for example, f() becomes
     * javascript:f().
     */
    public void runJavaScript(String javascript) {
        SdeCmnLogTrace.d(TAG, "runJavaScript#IN");
        String url = "javascript:" + javascript;
        mWidgetWebView.loadUrl(url);
        SdeCmnLogTrace.d(TAG, "runJavaScript#OUT");
    }

    public FrameLayout getMainToolBarLayout() {
        return mMainToolBarLayout;
    }

    /**
     * Hands the caller the database preferences through consumer, either at once or after a prompt
     * screen; see getEncryptedSharedPreferences.
     */
    public void biometricAuth(Consumer<SharedPreferences> consumer) {
        getEncryptedSharedPreferences(consumer);
    }

    /**
     * Reads passwordtype (default secure) and duration (default 2) from databaseInformation. For
     * the biometric type without usable strong biometrics, the consumer gets null. If
     * getPreferences succeeds, the finally block passes the result to the consumer synchronously
     * and clears it. A GeneralSecurityException instead stores the consumer and starts the prompt,
     * and onActivityResult completes the call later. Other exceptions propagate without calling
     * the consumer.
     */
    private void getEncryptedSharedPreferences(Consumer<SharedPreferences> consumer) {
        SharedPreferences preferences = null;
        SharedPreferences databaseInfoPreferences =
                getApplicationContext().getSharedPreferences("databaseInformation", MODE_PRIVATE);
        // セキュア、バイオメトリクス、または手動の認証を選択するためのプリファレンス
        String passwordtype = databaseInfoPreferences.getString("passwordtype","secure");
        int duration = databaseInfoPreferences.getInt("duration", 2);
        boolean biometric;
        if (passwordtype.equals("biometric")) {
            biometric = true;
            boolean biometricAuthIsAvailable = checkBiometricAuthAvailable();
            if (!biometricAuthIsAvailable) {
                SdeCmnLogTrace.w(TAG, "biometric can not use");
                // ダイアログの結果SharedPreferencesの生成をせず、キャンセルとして返す
                consumer.accept(null);
                return;
            }
        } else {
            biometric = false;
        }

        try {
            preferences = SdeExecSqlBiometricPromptActivity.getPreferences(this, biometric, duration);
            // プリファレンスをアプリケーションに受け渡し保持させる
            ((SdeDataApplication)getApplication()).setSqlitePasswordPreference(preferences);
            return;
        } catch (GeneralSecurityException e) {
            SdeCmnLogTrace.e(TAG, e.getClass().getSimpleName());
            SdeCmnLogTrace.e(TAG, e.getMessage());

            Intent intent = new Intent(this, SdeExecSqlBiometricPromptActivity.class);
            mConsumer = consumer;
            this.startActivityForResult(intent, SdeUiVarSpec.REQUEST_CODE_DB_BIOMETRIC_AUTH);
            this.overridePendingTransition(0, 0);

        } finally {
            if (preferences != null) {
                SdeDataApplication sdeDataApplication = (SdeDataApplication) getApplication();
                SharedPreferences sqlitePasswordPreferences = sdeDataApplication.getSqlitePasswordPreference();
                consumer.accept(sqlitePasswordPreferences);
                sdeDataApplication.setSqlitePasswordPreference(null);
            }
        }
    }

    /**
     * Only BIOMETRIC_SUCCESS for strong biometrics counts; any other answer, such as no hardware
     * or nothing enrolled, shows an explanatory dialog and returns false.
     */
    private boolean checkBiometricAuthAvailable() {
        BiometricManager biometricManager = BiometricManager.from(this);
        // 生体認証が使用できるか/設定ができるかの判別
        switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                SdeCmnLogTrace.d(TAG, "BIOMETRIC_SUCCESS");
                return true;
            default:
                SdeCmnLogTrace.d(TAG, "BIOMETRIC_ERROR");
        }

        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.biometricAuth_can_not_authenticate_title))
                .setMessage(getResources().getString(R.string.biometricAuth_can_not_authenticate_text))
                .setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                }
                ).show();
        return false;
    }

    // クリアキャッシュ
    protected void clearAllCache(Context context) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        // Does nothing unless the profile is loaded and its clear-cache value is exactly 1; then
        // every tab's cache is cleared through mWidgetManager using the given context.
        if (getmSecurityProfileParser() != null) {
            if (getmSecurityProfileParser().getClearCache() == 1) {
                mWidgetManager.clearAllWidgetCache(context);
            }
        }
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }
}
