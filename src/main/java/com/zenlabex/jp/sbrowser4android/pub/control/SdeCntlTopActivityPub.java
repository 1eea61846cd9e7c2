/*
 * Runs the top browser screen: it checks whether launch is allowed, optionally wipes cookies and
 * downloads, builds the toolbar, address bar and first widget, and ensures a persistent
 * "indelible" directory. Incoming VIEW intents arrive through onResume or onNewIntent. Each URI is
 * both opened as a deep link, through parseAppLinks and the white list, and matched by its host
 * against moveList. A matching host loads a bundled LS_JS page when the encrypted database already
 * holds login data. The host is also stored in the static gMoveInf, which getMoveInf hands out
 * once. onDestroy may end the whole process depending on reason_, which canLaunchBrowser sets when
 * launch is refused.
 */
package com.zenlabex.jp.sbrowser4android.pub.control;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLaunchMonitor;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnSecurityProfileParser;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnWhiteList;
import com.zenlabex.jp.sbrowser4android.control.SdeCntlActivity;
import com.zenlabex.jp.sbrowser4android.control.SdeCntlTopActivity;
import com.zenlabex.jp.sbrowser4android.layout.SdeLayoutParser;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiSharedData;
import com.zenlabex.jp.sbrowser4android.ui.parts.SdeUiCustomEditText;
import com.zenlabex.jp.sbrowser4android.ui.parts.SdeUiDownloadFileView;
import com.zenlabex.jp.sde4sd.commons.database.sqlcipher.SdeExecSql;
import com.zenlabex.jp.sde4sd.commons.database.sqlcipher.SdeExecSqlManager;
import com.zenlabex.jp.sde4sd.commons.deeplink.DeepLinkParam;

import java.io.File;

/**
 * <b>SdeCntlTopActivityPub</b><br>
 * android.intent.action.VIEWの呼び出し箇所<br>
 */
public class SdeCntlTopActivityPub extends SdeCntlTopActivity {
    /** データベース名 */
    private static final String DATABASE_NAME = "sdesqlcipher.db";
    /** データベースのバージョン */
    private static final int DATABASE_VERSION = 1;
    /** コンテキスト */
    private static final Context mContext = getContext();
    /*ファイル名のリスト*/
    private static final String[] moveList = {"LSS0117.html"};
    /*移動先*/
    private static String gMoveInf = "";

    /** ログ出力用タグ */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * AppLinksからのアクセス時にURLと任意パラメータを解析する
     *
     * @param uri    AppLinks URI
     * @param is_top true（TOP画面）、false（それ以外）
     * @return アクセス先URL
     */

    private String parseAppLinks(Uri uri, boolean is_top) {
        // "about:blank" is what the caller reads as "nothing to open": it is returned for paths
        // without "/deeplink" and kept if parsing throws early.
        String ret_url = "about:blank";
        String path = uri.getPath();
        if (path != null && uri.getPath().contains("/deeplink")) {
            try {
                String target = uri.getQueryParameter("target");
                // Only targets "blank" and "top" look at content and url; any other or missing
                // target opens the profile's initial URL.
                if (null != target && (target.equals("blank") || target.equals("top"))) {
                    String content_path = uri.getQueryParameter("content");
                    String url = uri.getQueryParameter("url");
                    if (null != content_path && 0 < content_path.length()) {
                        // /content/xxx/xxx.htmlで本体ファイルを参照
                        ret_url = "file:///android_asset" + content_path;
                    } else if (null != url && 0 < url.length()) {
                        // 指定URLを参照
                        ret_url = url;
                    } else {
                        // With neither parameter, the TOP screen opens the initial URL and other
                        // callers open the tab's initial URL.
                        if (is_top) {
                            ret_url = mSecurityProfileParser.getInit_url();
                        } else {
                            ret_url = mSecurityProfileParser.getTab_init_url();
                        }
                    }
                } else {
                    ret_url = mSecurityProfileParser.getInit_url();
                }

                // 任意パラメータの抽出
                String param = uri.getQueryParameter("param");
                // AppLinks 遷移用に保持
                DeepLinkParam.setUrl(uri.toString());
                // The full URI and its optional "param" value are stored statically in
                // DeepLinkParam; a URI without "param" stores null.
                DeepLinkParam.setParam(param);
            } catch (Exception e) {
                SdeCmnLogTrace.e(TAG, "AppLinks Parse Error", e);
            }
            SdeCmnLogTrace.i(TAG, "URL = " + ret_url);
        }
        return ret_url;
    }

    /**
     * Opens the page a deep link names in the current tab, through the white list as the other
     * loads go. Two message turns later, so it follows the first tab's own load (initializeWidget).
     */
    private void openAppLink(Uri uri) {
        // The URL is resolved now; the nested posts only delay the load. Handler() binds to the
        // calling thread's looper, here the main thread.
        String url = parseAppLinks(uri, true);
        Handler handler = new Handler();
        handler.post(() -> handler.post(() -> {
            // The URL must also pass the white list check against the current web view before it
            // is loaded.
            if (!"about:blank".equals(url) && SdeCmnWhiteList.execWhiteList(this, url, mWidgetWebView)) {
                mWidgetWebView.loadUrl(url);
            }
        }));
    }

    /** onCreate イベント(アクティビティ起動時) */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SdeCmnLogTrace.setTAG(getString(R.string.app_name));
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        super.onCreate(savedInstanceState);
        SdeCmnLogTrace.d(new Throwable().getStackTrace(),
                "SdeCntlActivity.reason_ = " + SdeCntlActivity.reason_);

        // アプリ起動可否判定
        if (!canLaunchBrowser()) {
            // When launch is refused, canLaunchBrowser has already shown the reason and called
            // finish (unless the profile is missing), so no layout or widget is built.
            return;
        }

        Intent intent = getIntent();
        if (null != intent) {
            // スキーム呼び出し対応
            if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
                // アプリ起動時のイベント送出
                sendAppLaunchedIntent(intent);
            }
        } else {
            SdeCmnLogTrace.d(TAG, "skip sendAppLaunchedIntent");
        }

        // Cookie／ダウンロードファイルの削除
        deleteAllData(this);

        //レイアウトの生成
        createLayout();

        //メニューの生成
        super.createMenu();

        // 永続用ディレクトリの生成
        createIndelibleDir();

        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    @Override
    public void onResume() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        super.onResume();
        /**
         * インテント情報を取得する。
         */
        Intent recieveintent = getIntent();
        if(recieveintent != null) {
            // getIntent keeps returning the same intent on every resume. Clearing its data after
            // use stops one URI from being opened again on the next resume.
            Uri uri = recieveintent.getData();
            String filename = null;
            if(uri != null) {
                if (Intent.ACTION_VIEW.equals(recieveintent.getAction())) openAppLink(uri);
                filename = uri.getHost();
                recieveintent.setData(null);
            }
            SdeCmnLogTrace.d(TAG, filename);
            // Reset on every resume, so a resume without a URI leaves no stale move target; any
            // non-empty host is then stored, whether or not it is in moveList.
            gMoveInf = "";
            if((filename != null) && (filename.isEmpty()==false)) {
                gMoveInf = filename;
                if(containPath(filename) == true) {
                    String path = "file:///android_asset/" + "LS_JS/" + filename;
                    SdeCmnLogTrace.d(TAG, path);
                    // The bundled page under LS_JS is loaded only when stored login data exists.
                    if(loginCheck(recieveintent) == true) {
                        mWidgetWebView.loadUrl(path);
                    }
                }                  
            }
        }
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /** onNewIntent イベント(アクティビティの再利用時) */
    @Override
    protected void onNewIntent(Intent intent) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        super.onNewIntent(intent);
        /**
         * インテント情報を取得する。
         */
        Uri uri = intent.getData();
        String filename = null;
        if(uri != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) openAppLink(uri);
            filename = uri.getHost();
            intent.setData(null);
        }
        SdeCmnLogTrace.d(TAG, filename);
        gMoveInf = "";
        if((filename != null) && (filename.isEmpty()==false)) {
            gMoveInf = filename;
            if(containPath(filename) == true) {
                String path = "file:///android_asset/" + "LS_JS/" + filename;
                SdeCmnLogTrace.d(TAG, path);
                if(loginCheck(intent) == true) {
                    mWidgetWebView.loadUrl(path);
                }
            }                  
        }
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }
    
    /** ログインチェック */
    private boolean loginCheck(Intent intent) {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        boolean ret = false;
        
        // Login data can only exist if the database file is already present; a null intent also
        // yields false.
        Context context = getContext();
        // データベースがなければログイン情報もない (開くと既定パスワードで作られてしまう)
        if(intent != null && context.getDatabasePath(DATABASE_NAME).exists()) {
            //データベースの操作
            try {
                
                // Uses the stored password without generating a new one, and falls back to the
                // default password when none is stored.
                String password = SdeExecSql.getDBPasswordNotGenerate();
                if ( password == null || password.isEmpty() ) {
                    password = SdeExecSql.getDefaultPassword(context);
                }
                SdeExecSqlManager dbManager =
                        new SdeExecSqlManager(context, DATABASE_NAME, DATABASE_VERSION, password);
                
                String query = "SELECT mailAddress, password FROM LOGIN_INFO;";
                dbManager.execute(query, null);
                // True when LOGIN_INFO holds at least one row. Any exception is logged and the
                // method returns false.
                return 0 < dbManager.getResultSet().size();
                
            } catch ( Exception e ) {
                SdeCmnLogTrace.e(TAG, e.getMessage());
            }
        }
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
        
        return ret;
    }    

    /**
     * moveListにfilenameがあるかどうかチェック
     *
     * @param filename チェックファイル
     * @return true：ファイルあり、false：ファイルなし
     */
    private boolean containPath(String filename) {
        for (String str : moveList){
            // An exact, case-sensitive match against the fixed list.
            if (str.equals(filename) == true) return true;
        }
        return false;
    }

    /**
     * 移動先取得
     *
     * @return gMoveInfの値
     */
    public static String getMoveInf() {
        // Read-and-clear: the first call returns the stored host and any later call returns ""
        // until a new intent sets it again.
        String rnt = gMoveInf;
        gMoveInf = "";
        return rnt;
    }
    
    /** 画面の表示 */
    @Override
    public void onStart() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        super.onStart();
        loadStartUrl();
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }

    /** 任意のページを表示 */
    private boolean loadStartUrl()
    {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
        return false;
    }

    /** 画面のレイアウトを生成する。 */
    private void createLayout(){
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        setContentView(R.layout.browser);
        mToolBarLayout = (LinearLayout)findViewById(R.id.linearlayout_toolbar);
        mUriText = (SdeUiCustomEditText)findViewById(R.id.edit_uritext);
        mUriText.setOnFocusChangeListener(this);
        mUriText.setOnTouchListener(this);
        mUriText.setOnEditorActionListener(this);
        // CopyPaste対応
        mUriText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
            public void onDestroyActionMode(ActionMode mode) {
            }
            // Returning false here stops the selection menu from appearing. With copyPaste set to
            // 1, long-press copy and paste on the address bar only shows an error toast.
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // クリップボード対策
                if(SdeCntlTopActivityPub.this.mSecurityProfileParser.getCopyPaste() == 1){
                    Toast.makeText(SdeCntlTopActivityPub.this.getApplicationContext() , 
                            getResources().getString(R.string.error_longtap), Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });
        mImageBtnBack = (ImageView)findViewById(R.id.imgbtn_back);
        mImageBtnBack.setOnClickListener(this);
        mImageBtnMenu = (ImageView)findViewById(R.id.current_tab_close);
        mImageBtnMenu.setOnClickListener(this);
        mImageBtnNext = (ImageView)findViewById(R.id.imgbtn_next);
        mImageBtnNext.setOnClickListener(this);
        mImageBtnReload = (ImageView)findViewById(R.id.imgbtn_reload);
        mImageBtnReload.setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.webview_progress);
        mProgressBar.setMax(100);
        mMainLayout = (LinearLayout)findViewById(R.id.main_layout);
        mMainLayout.setOnClickListener(this);
        mImageBtnDeleteUrl = (ImageView)findViewById(R.id.imgbtn_delete_url);
        mImageBtnDeleteUrl.setOnClickListener(this);
        mImageBtnCancelLoad = (ImageView) findViewById(R.id.imgbtn_cancel_load);
        mImageBtnCancelLoad.setOnClickListener(this);

        mBaseLayout = (RelativeLayout)findViewById(R.id.relativelayout_widget);
        // The background colour comes from the parsed layout settings.
        mBaseLayout.setBackgroundColor(SdeLayoutParser.getBackgroundColor());

        mDrawer           = (DrawerLayout)           findViewById(R.id.drawer_layout);
        mMenuListView     = (ListView)               findViewById(R.id.menu_list);
        mVariableMenuLayout = (LinearLayout)         findViewById(R.id.variable_menu);
        mAddressBarLayout = (SdeUiCustomEditText)    findViewById(R.id.edit_uritext);

        // ウィジェット生成
        String url = mSecurityProfileParser.getInit_url();
        // An initial URL rejected by the white list is replaced by the profile's white list error
        // URL. If that URL is empty, the error page is shown for the first widget instead.
        if(SdeCmnWhiteList.checkUrl(this, url) == false) {
            url = mSecurityProfileParser.getWhitelistErrorUrl();
            // "defalt_widget" is the id later used to fetch this widget from mWidgetManager, so
            // both spellings must match.
            initializeWidget("defalt_widget", url, null, true);
            if (url.equals("")) {
                // ホワイトリストエラー表示を実施
                SdeCmnWhiteList.errorExec(this, url, mWidgetManager.getWidget("defalt_widget"));
            }
        } else {
            initializeWidget("defalt_widget", url, null, true);
        }
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());

    }

    /**
     * Cookie、ダウンロードファイルを削除
     *
     * @param appContext コンテキスト
     */
    private void deleteAllData( Context appContext ){
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());

        SdeCmnSecurityProfileParser dataParser = getmSecurityProfileParser();
        // Cookies and downloaded files are deleted only when the profile's clearCache value is 1.
        if(dataParser.getClearCache() == 1){
            // Cookieの削除
            CookieManager cookieManager = CookieManager.getInstance();
            // CookieSyncManagerのインスタンスを生成
            CookieSyncManager.createInstance(appContext);
            // すべてのCookieを削除
            cookieManager.removeAllCookie();
            // CookieSyncManager is created before use and synced after removal, so the deletion is
            // flushed to storage.
            CookieSyncManager.getInstance().sync();

            // ダウンロードファイルの削除
            SdeUiDownloadFileView.deleteAllDownloadFile(appContext);
        }
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }
    
    /** 永続用ディレクトリの生成 */
    private void createIndelibleDir() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        
        String dataDirPath = getFilesDir().getParent();
        // Builds <app data dir>/files/indelible from the parent of getFilesDir().
        String indelibleDirPath = new StringBuilder().append(dataDirPath).append(File.separatorChar).append("files").append(File.separatorChar).toString();
        indelibleDirPath += "indelible";
        File dir = new File(indelibleDirPath);
        if(dir.exists() == false){
            if(dir.isDirectory() == false){
                if(dir.delete() == false) {
                    SdeCmnLogTrace.w(TAG, "dir.delete() == false");
                }
                SdeCmnLogTrace.d(new Throwable().getStackTrace());
            }
            boolean retVal = false;
            // mkdirs also creates missing parents; its result is only logged, and a failure does
            // not stop startup.
            retVal = dir.mkdirs();
            SdeCmnLogTrace.d(new Throwable().getStackTrace(), "retVal = " + retVal);
        }
        
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }
    @Override
    public void logout() {
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        //共有領域クリア
        SdeUiSharedData.clearSP(this);
        super.logout();
        SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }
    
    @Override
    protected void onStop(){
        super.onStop();
    }
    
    /**
     * onDestroy イベント(アプリケーション終了時)<br>
     */
    @Override
    public final void onDestroy(){
        SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
        super.onDestroy();
        // A null reason_ always ends the process after a 250 ms pause. If the sleep is
        // interrupted, the interrupt flag is restored and exit still happens.
        if(reason_ == null) {
            //launchMonitor_からのreason取得不可時
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                SdeCmnLogTrace.e(TAG,"outputOperation# InterruptedException", e);
                Thread.currentThread().interrupt() ;
            }
            System.exit(1);
        }else if((SdeUiSharedData.getSecurityInfo(this,
                SdeUiSharedData.SECURITY_PARAMS.REMOVABLE_STORAGE_MONITOR)) == 0) {
            // With a non-null reason, the process is ended only when the removable storage monitor
            // setting is 0 and the refusal came from external storage being mounted or a USB
            // device being connected.
            if(reason_ ==
                SdeCmnLaunchMonitor.DisableLaunchReason.MSG_REASON_MOUNT_EXTERNAL_STORAGE ||
                reason_ ==
                    SdeCmnLaunchMonitor.DisableLaunchReason.MSG_REASON_USB_DEVICE_CONNECTED) {
                //SDカードの抜き差しでのアプリ終了抑制が無効かつアプリ起動禁止時のみアプリをkillする
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    SdeCmnLogTrace.e(TAG,"outputOperation# InterruptedException", e);
                    Thread.currentThread().interrupt() ;
                }
                System.exit(1);
            }
            SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
        }
    }

    /**
     * アプリ起動可否判定
     *
     * @return true:起動可、false:起動不可
     */
    private boolean canLaunchBrowser() {
    	SdeCmnSecurityProfileParser parser = getmSecurityProfileParser();
        // A missing profile refuses launch without showing a toast or calling finish.
        if (parser == null) {
            return false;
        }
        boolean rntVal = false;
        SdeCmnLaunchMonitor launchMonitor = new SdeCmnLaunchMonitor(this);
        if (!launchMonitor.isEnableLaunch(
                getmSecurityProfileParser().getUsb_debug_mode(),
                getmSecurityProfileParser().getRemovable_storage_monitor(),
                getmSecurityProfileParser().getEssential_process_name())) {
            SdeCmnLogTrace.d(new Throwable().getStackTrace());
            // The toast text is the refusal reason's message followed by the fixed "cannot launch"
            // message.
            StringBuffer str = new StringBuffer().append(
                    getResources().getString(launchMonitor.getDisableLaunchReason().toStringResId())).append(
                    getResources().getString(R.string.msg_notlaunch));
            // The reason is saved in reason_ and later decides in onDestroy whether the process is
            // ended.
            reason_ = launchMonitor.getDisableLaunchReason();
            Toast.makeText(this, str.toString(), Toast.LENGTH_LONG).show();
            finish();

            SdeCmnLogTrace.d(new Throwable().getStackTrace());
        } else {
            rntVal = true;
        }
        return rntVal;
    }

	/**
	 * 外部アプリから呼ばれた時にアプリ起動のイベントを送出する
	 * 
	 * @param intent 呼び出し元のIntent
	 */
	private void sendAppLaunchedIntent( Intent intent ) {
		SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
		SdeCmnLogTrace.d(TAG, intent.toString());
	}

}
